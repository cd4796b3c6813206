/*
 * Keeps static per-section lists and an update time shared across the app, which result() resets.
 */
package com.dradeza.sdx.obj;

import java.util.ArrayList;

public class refreshtimeTAB {
	//收藏是否最新接口
	public static ArrayList<String> grnewspl=null;
	//消化吧是否最新接口
	public static ArrayList<String> grxhb=null;
	//贴吧是否最新接口
	public static ArrayList<String> grtieba=null;
	//是否最新接口
	public static ArrayList<String> grswzl=null;
	//字典是否需要
	public static ArrayList<String> gresjy=null;
	//是否是最新的
	public static String updatetime;
	
	/**
	 * Sets every list back to null but sets updatetime to an empty string, so updatetime is null
	 * before the first call and empty after it.
	 */
	public static void result(){
		//收藏是否最新接口
		grnewspl=null;
		//消化吧是否最新接口
		grxhb=null;
		//贴吧是否最新接口
		grtieba=null;
		//是否最新接口
		grswzl=null;
		//字典是否需要
		gresjy=null;
		updatetime="";
	}
}
