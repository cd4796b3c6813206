/*
 * Holds a news title's identifiers, filled either from an Intent's extras or directly, and joins
 * three of them into one key.
 */
package com.dradeza.sdx.obj;

import android.content.Intent;
import android.os.Bundle;

/**
 * 新闻标题与ID等参数
 *
 */
public class Title_string {

	private String title="";
	private String ssid="";
	private String tab="";
	private String id="";
	private String utype="";
	private Bundle louzhustr;
	/**
	 * Any extra missing from the Intent sets its field to null, replacing the empty-string
	 * default.
	 */
	public Title_string(Intent myintent){
		title=myintent.getStringExtra("title");//标题
		ssid=myintent.getStringExtra("ssid");//栏目ID
		tab=myintent.getStringExtra("tab");//数据库表
		id=myintent.getStringExtra("id");//数据ID
		utype=myintent.getStringExtra("utype");//类型
		louzhustr=myintent.getBundleExtra("louzhustr");//楼主
	}
	
	/**
	 * This constructor leaves louzhustr null until setLouzhustr is called.
	 */
	public Title_string(String id,String ztitle,String ssid,String tab,String ptype){
		this.id=id;
		this.title=ztitle;
		this.ssid=ssid;
		this.tab=tab;
		this.utype=ptype;
	}

	
	public String getId(){
		return this.id;
	}
	/**
	 * Joins table, column ID and data ID with no separator; for example tab "news", ssid "3" and
	 * id "12" give "news312".
	 */
	public String getSQLtype(){
		return tab+ssid+id;
	}
	public Bundle getLouzhustr() {
		return louzhustr;
	}
	public void setLouzhustr(Bundle louzhustr) {
		this.louzhustr = louzhustr;
	}
	public String getTitle() {
		return title;
	}
	public String getSsid() {
		return ssid;
	}
	public String getTab() {
		return tab;
	}
	public String getUtype() {
		return utype;
	}
	
	
	
}
