package com.dradeza.sdx.config;

/**
 * 服务器接口地址，全部由 host 一个设置拼成；host 指向本机上的服务器（stubs/ 中的替身）
 */
public class apiurl {
	//服务器地址
	public static String host = "http://localhost:8765/";

	//登录、注册、找回密码、修改头像
	public static String reguser = host + "reguser";
	//用户资料
	public static String Getuserinfourl = host + "getuserinfo";
	//我的贴子
	public static String GetuserPosturl = host + "getuserpost";
	//回复列表与发表
	public static String ReplySubmiturl = host + "replysubmit";
	//栏目信息列表
	public static String getlistclassurl = host + "getlistclass";
	//子栏目
	public static String getnewsclassurl = host + "getnewsclass";
	//信息页面 ?id=..&ssid=..
	public static String pagelisturl = host + "pagelist";
	//检查更新时间
	public static String CheckRefreshTimeurl = host + "checkrefreshtime";
	//天气
	public static String Weatherinfourl = host + "weatherinfo";
	//意见反馈
	public static String postFeedbackurl = host + "postfeedback";
	//版本更新
	public static String updateurl = host + "update";
	//图片上传 ?filename=..
	public static String uploadimgurl = host + "uploadimg";
	//欢迎页图片
	public static String homeimgurl = host + "homeimg";
}
