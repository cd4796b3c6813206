/*
 * Carries the reply to one server request: the result value, its description and extra value,
 * error text, optional nested objects, a count and the raw XML string.
 */
package com.dradeza.sdx.obj;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 结果集
 */
public class Result_str {

	public String resultNum="";//服务器返回结果值
	public String resultNumDesc="";//服务器返回结果值描述
	public String resultNumOther="";//服务器返回结果值其他补充值
	public String error="";//返回错误
	public Get_userinfo get_userinfo;
	public LinkedList<HashMap<String,String>> Get_list_pl;

	public String updatetime;
	/**
	 * Static, so all instances share the same four slots, and each slot is null until something
	 * sets it.
	 */
	public static String[] refreshICO=new String[4];
	public Get_home_img get_home_img;
	public String countnum="0";
	public String loadxmlString="";//请求返回的主要xml，字符串

	public Home_Ad home_ad;
	
	@Override
	public String toString(){
		
		// Only the result value and description, the error, the user info and the list appear
		// here; the other fields are left out.
		return "Result_str [resultNum=" + resultNum + ", resultNumDesc="
				+ resultNumDesc + ", error=" + error + ", get_userinfo="
				+ get_userinfo + ", Get_list_pl=" + Get_list_pl + "]";
	}
}
