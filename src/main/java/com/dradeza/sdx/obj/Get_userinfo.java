/*
 * Holds one user's profile strings, each starting empty, plus a static user code shared by all
 * instances and read lazily from the local SQLite store.
 */
package com.dradeza.sdx.obj;

import android.content.Context;

import com.dradeza.sdx.sqlite.SQLiteEngine;

public class Get_userinfo {

	static public String usercode="";//用户标识
	
	public String usercode_other="";//他人标识
	public String userid="";//用户ID
	public String username="";//用户名
	public String usersex="";//性别
	public String school="";//报考院校
	public String specialty="";//报考专业
	public String birthday="";//生日
	public String userimg="";//图象路径
	public String email="";//邮件
	
	public Get_userinfo(){
		
	}
	
	/**
	 * Queries the store only while the cached code is empty, and keeps a result only if it is
	 * non-blank, so a blank result means the next call queries again; the returned code is
	 * trimmed.
	 */
	static public String Getusercode(Context mcontext){
		if(usercode.equals("")){
			SQLiteEngine.GetSQLiteEnglie(mcontext);
			String usercodestr=SQLiteEngine.RefreshTimeDataAction("usercode", "", "get");
			if(!usercodestr.trim().equals("")){
				usercode=usercodestr;
			}
		}
		
		return usercode.trim();
	}
}
