/*
 * Converts an XML string into a Result_str in a single XmlPull pass, with utype selecting which
 * elements are read. resultNum, resultNumDesc, resultNumOther, updatetime and countnum are read
 * for every utype. The list modes pl, userpost, news and newsclass open a HashMap at each record's
 * start tag, fill it from child tags named in their key arrays, and append it to Get_list_pl when
 * the record's end tag arrives. homead, adinfo, homeimg and userinfo fill a single nested object
 * of result_str instead, while listrefresh and grzx write static fields of Result_str and
 * refreshtimeTAB that outlive the call.
 */
package com.dradeza.sdx.xml;

import android.util.Log;
import android.util.Xml;

import com.dradeza.sdx.obj.Get_home_img;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Home_Ad;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.tools.FormatTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 通过pull解析器解析XML
 */
public class PullParserXml {
	/**
	 * Created on the first getInstance call; parserList_class itself is static.
	 */
	private static PullParserXml pullParserXml = null;

	/** 创建PullParserXml对象 */
	public static PullParserXml getInstance() {
	// 判断实例是否为空
	if (pullParserXml == null) {
	// 为空则new
		pullParserXml = new PullParserXml();
	}
	// 返回实例
	return pullParserXml;
	}

	/**
	 * utype is dereferenced at the first start tag, so it must not be null.
	 */
	@SuppressWarnings("unchecked")
	public static Result_str parserList_class(String s,String utype) {

		// Null or empty input returns null instead of an empty Result_str, so callers must check
		// the result.
		if((s==null)||s.equals("")){
			return null;
		}
		// 创建返回对象
		Result_str result_str=new Result_str();
		// 定义一个XmlPullParser，来解析xml
		XmlPullParser parser = Xml.newPullParser();
		String temp;//存储临时数据
		// Row currently being filled; it is set at a record start tag and reset to null at that
		// record's end tag.
		HashMap<String, String> map = null;
		// A fresh list is assigned on every call, so rows never carry over from an earlier parse.
		result_str.Get_list_pl=new LinkedList<HashMap<String, String>>();
		//评论列表字段
		String[] strings_pl = new String[] { "id","ssid", "pltxt","fromtxt", "img",
				"userimg", "pltime", "usercode", "username","renum" };
		// Each key array lists the child tags of one list mode; a start tag whose name is in the
		// active array becomes a map key with the element's text as its value.
		String[] strings_news = new String[] { "id", "title", "about",
				"imgurl", "newsdate", "clicknum", "newstj", "nclassid", "tel",
				"classid","renum" };
		String[] strings_newsclass = new String[] { "nclassid", "classname",
				"imgurl","webpage" };
		//个人主页 我的贴子
		String[] strings_user_post =new String[] {"id","tab","ssid","pltxt",
				"imgurl","pltime","title","userimg","usercode","username"};
		// /定义一个输入流读取要解析的字符串
		ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(s
				.getBytes());
		try {
			parser.setInput(tInputStringStream, "UTF-8");

			// /获得事件类型
			int eventType = parser.getEventType();
			// /如果事件类型不是文档结束，则会继续执行。
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for events without a tag, such as START_DOCUMENT; the branches
				// therefore call equals on the constant, except listrefresh and grzx, which only
				// run at START_TAG, where a name is always present.
				String name = parser.getName();

				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
				
					// nextText returns the element's text and leaves the parser on its END_TAG;
					// the next() at the loop's end then steps past it, so these tags never reach
					// the END_TAG case.
					if ("resultNum".equals(name)) {//// 如果xml标签名称为resultNum
						result_str.resultNum=parser.nextText();
					}
					if ("resultNumDesc".equals(name)) {//// 如果xml标签名称为resultNumDesc
						result_str.resultNumDesc=parser.nextText();
					}
					if ("resultNumOther".equals(name)) {//// 如果xml标签名称为resultNumOther
						result_str.resultNumOther=parser.nextText();
					}
					// Read here for every mode, before the mode branches run; the grzx branch
					// copies this stored value because the parser has already moved past the text.
					if ("updatetime".equals(name)) {//// 如果xml标签名称为updatetime
						result_str.updatetime=parser.nextText();
					}
					if ("countnum".equals(name)) {//// 如果xml标签名称为countnum
						result_str.countnum=parser.nextText();
					}
					if(utype.equals("pl")){
						if ("pltab".equals(name)) {// 如果xml标签名称为pltab
							// A pltab start tag opens a new row map for the fields that follow.
							map = new HashMap<String, String>();
						}
						// pltime values go through FormatTools.compareDate before storage; every
						// other key stores the raw text.
						for (int i = 0; i < strings_pl.length; i++) {
							
							if (strings_pl[i].equals(name)) {
								//当标签为"pltime"时
								if ("pltime".equals(name)) {
									//判断近时间
									temp=FormatTools.compareDate(parser.nextText());
								}
								else{
									temp=parser.nextText();
								}
								// Appending "" turns a null temp into the text "null"; a key
								// repeated within one row overwrites its earlier value.
								map.put(strings_pl[i],temp+"");
							}
						}
					}
					//当xml 为我的贴子时
					else if(utype.equals("userpost")){
						// 如果xml标签名称为infotab
						if ("infotab".equals(name)) {
							// In userpost mode each infotab element is one row.
							map = new HashMap<String, String>();
						}
						for (int i = 0; i < strings_user_post.length; i++) {
							
							if (strings_user_post[i].equals(name)) {
								//当标签为"pltime"时
								if ("pltime".equals(name)) {
									//判断近时间
									temp=FormatTools.compareDate(parser.nextText());
								}
								else{
									temp=parser.nextText();
								}
								map.put(strings_user_post[i],temp+"");
							}
						}
					}
					else if(utype.equals("homead")){
						// 如果xml标签名称为news 初始化广告对象
						if ("news".equals(name)) {
							// Every news start tag replaces home_ad, so with several news elements
							// only the last one's fields remain.
							result_str.home_ad=new Home_Ad();
						}
						
						//当xml标签为"id"时
						if ("id".equals(name)) {
							// Writes to the Home_Ad created by the preceding news tag.
							result_str.home_ad.id=parser.nextText();
						}
						//当xml标签为"nclassid"时
						if ("nclassid".equals(name)) {
							result_str.home_ad.nclassid=parser.nextText();
						}
						// 如果xml标签名称为imgurl
						if ("imgurl".equals(name)) {
							result_str.home_ad.imgurl=parser.nextText();
						}
					}
					else if(utype.equals("adinfo")){
						
						// 如果xml标签名称为adinfo 初始化广告对象
						if ("adinfo".equals(name)) {
							// adinfo mode fills the same home_ad field, adding datetime, title and
							// about.
							result_str.home_ad=new Home_Ad();
						}
						//当xml标签为"id"时
						if ("id".equals(name)) {
							result_str.home_ad.id=parser.nextText();
						}
						//当xml标签为"nclassid"时
						if ("nclassid".equals(name)) {
							result_str.home_ad.nclassid=parser.nextText();
						}
						// 如果xml标签名称为datetime
						if ("datetime".equals(name)) {
							result_str.home_ad.datetime=parser.nextText();
						}
						// 如果xml标签名称为title
						if ("title".equals(name)) {
							result_str.home_ad.title=parser.nextText();
						}
						// 如果xml标签名称为about
						if ("about".equals(name)) {
							result_str.home_ad.about=parser.nextText();
						}
						
					}
					else if(utype.equals("news")){
						// 如果xml标签名称为news
						if ("news".equals(name)) {
							// The news element both opens this row and closes it in the END_TAG
							// case.
							map = new HashMap<String, String>();
						}
						for (int i = 0; i < strings_news.length; i++) {
							if (strings_news[i].equals(name)) {
								map.put(strings_news[i], parser.nextText()+"");
							}
						}
					}
					else if(utype.equals("newsclass")){
						// 如果xml标签名称为newstab
						if ("newstab".equals(name)) {
							map = new HashMap<String, String>();
						}
						for (int i = 0; i < strings_newsclass.length; i++) {
							if (strings_newsclass[i].equals(name)) {
								map.put(strings_newsclass[i],parser.nextText()+"");
							}
						}
					}
					else if(utype.equals("homeimg")){
						// 如果xml标签名称为homeimg
						if ("homeimg".equals(name)) {
							// Each homeimg tag replaces get_home_img; islist and homeimgurl fill
							// the current object.
							result_str.get_home_img=new Get_home_img();
						}
						//islist
						if ("islist".equals(name)) {
							result_str.get_home_img.islist=parser.nextText()+"";
						}
						//主页Banner 图片
						if ("homeimgurl".equals(name)) {
							result_str.get_home_img.homeimgurl=parser.nextText()+"";
						}
					}
					else if(utype.equals("listrefresh")){
						// xyxw
						if (name.equals("xyxw")) {
							// refreshICO is static on Result_str, so these values persist across
							// calls; the slots in order are xyxw, xyzp, esjy, xhb.
							Result_str.refreshICO[0]=parser.nextText()+"";
						}
						// xyzp
						if (name.equals("xyzp")) {
							Result_str.refreshICO[1]=parser.nextText()+"";
						}
						// esjy
						if (name.equals("esjy")) {
							Result_str.refreshICO[2]=parser.nextText()+"";
						}
						// xhb
						if (name.equals("xhb")) {
							Result_str.refreshICO[3]=parser.nextText()+"";
						}
					}
					else if(utype.equals("grzx")){
						// Each comma-separated value becomes one list entry, e.g. "3,5,9" gives
						// [3, 5, 9]; empty text leaves the previous static list untouched.
						if (name.equals("allnewspl")) {
							//读取信息评论更新数据
							String TEMPallnewspl=parser.nextText();
							if(!TEMPallnewspl.equals("")){
								refreshtimeTAB.grnewspl=new ArrayList<String>();
								// String.split drops trailing empty strings, so "3,5," gives two
								// entries.
								for(int i=0;i<TEMPallnewspl.split(",").length;i++){
									refreshtimeTAB.grnewspl.add(TEMPallnewspl.split(",")[i]);
								}
							}
						}
						if (name.equals("allesjy")) {
							//读取二手交易评论更新数据
							String TEMPallesjy=parser.nextText();
							if(!TEMPallesjy.equals("")){
								refreshtimeTAB.gresjy =new ArrayList<String>();
								for(int i=0;i<TEMPallesjy.split(",").length;i++){
									refreshtimeTAB.gresjy.add(TEMPallesjy.split(",")[i]);
								}
							}
						}
						if (name.equals("allswzl")) {
							//读取allswzl更新数据
							String TEMPallswzl=parser.nextText();
							if(!TEMPallswzl.equals("")){
								refreshtimeTAB.grswzl =new ArrayList<String>();
								for(int i=0;i<TEMPallswzl.split(",").length;i++){
									refreshtimeTAB.grswzl.add(TEMPallswzl.split(",")[i]);
								}
							}
						}
						if (name.equals("alltieba")) {
							//读取alltieba更新数据
							String TEMPalltieba=parser.nextText();
							if(!TEMPalltieba.equals("")){
								refreshtimeTAB.grtieba=new ArrayList<String>();
								for(int i=0;i<TEMPalltieba.split(",").length;i++){
									refreshtimeTAB.grtieba.add(TEMPalltieba.split(",")[i]);
								}
							}
						}
						if (name.equals("allxhb")) {
							//读取allxhb更新数据
							String TEMPallxhb=parser.nextText();
							if(!TEMPallxhb.equals("")){
								refreshtimeTAB.grxhb = new ArrayList<String>();
								for(int i=0;i<TEMPallxhb.split(",").length;i++){
									refreshtimeTAB.grxhb.add(TEMPallxhb.split(",")[i]);
								}
							}
						}
						if (name.equals("updatetime")) {
							//读取更新时间（通用分支已读出该值）
							String TEMPnextText=result_str.updatetime;
							// An empty updatetime leaves refreshtimeTAB.updatetime as it was.
							if(!TEMPnextText.equals("")){
								refreshtimeTAB.updatetime=TEMPnextText;
							}
						}
					}
					else if(utype.equals("userinfo")){
						//初始化登录用户
						if(name.equals("userinfo")){
							// Each userinfo tag replaces get_userinfo; the child tags below fill
							// the current object, and usercode goes into usercode_other.
							result_str.get_userinfo=new Get_userinfo();									
						}
						//ID
						if(name.equals("id")){
							result_str.get_userinfo.userid=parser.nextText();
						}
						//usercode
						if(name.equals("usercode")){
							result_str.get_userinfo.usercode_other=parser.nextText();
						}
						//username
						if(name.equals("username")){
							result_str.get_userinfo.username=parser.nextText();
						}
						//usersex
						if(name.equals("usersex")){
							result_str.get_userinfo.usersex=parser.nextText();
						}
						//school
						if(name.equals("school")){
							result_str.get_userinfo.school=parser.nextText();
						}
						//specialty
						if(name.equals("specialty")){
							result_str.get_userinfo.specialty=parser.nextText();
						}
						//birthday
						if(name.equals("birthday")){
							result_str.get_userinfo.birthday=parser.nextText();
						}
						//userimg
						if(name.equals("userimg")){
							result_str.get_userinfo.userimg=parser.nextText();
						}
						//email
						if(name.equals("email")){
							result_str.get_userinfo.email=parser.nextText();
						}
					}
					break;

				// Closing any of the four record tags appends the current map to Get_list_pl and
				// clears map, so the next row starts fresh.
				case XmlPullParser.END_TAG:
					if ("pltab".equals(parser.getName())) {
						result_str.Get_list_pl.add(map);
						map = null;
					}
					if ("news".equals(parser.getName())) {
						result_str.Get_list_pl.add(map);
						map = null;
					}
					if ("newstab".equals(parser.getName())) {
						result_str.Get_list_pl.add(map);
						map = null;
					}
					if ("infotab".equals(parser.getName())) {
						result_str.Get_list_pl.add(map);
						map = null;
					}
					break;
				}

				// next() moves past text events and past the end tag that nextText stopped on.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Malformed XML ends the loop, and the partly filled result_str is still returned.
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("TAG", "io-e" + e.toString());
			e.printStackTrace();
		}
		return result_str;
	}

}
