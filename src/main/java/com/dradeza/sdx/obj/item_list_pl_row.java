/*
 * Holds one comment row's fields as private strings, all starting null.
 */
package com.dradeza.sdx.obj;

public class item_list_pl_row {
	
	private String id;
	private String pltime;
	private String usercode;
	private String userimg;
	private String username;
	private String count;
	private String pltxt;
	
	private String img;//保留用
	
	public item_list_pl_row(){
		
	}
}
