/*
 * Plain holder for two home-image strings, both starting empty rather than null.
 */
package com.dradeza.sdx.obj;

public class Get_home_img {

	
	public String islist="";
	public String homeimgurl="";
	public Get_home_img(){
		
	}
}
