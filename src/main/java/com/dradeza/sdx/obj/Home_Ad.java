/*
 * Plain holder for one home advertisement's fields, each starting as an empty string.
 */
package com.dradeza.sdx.obj;

public class Home_Ad {

	public String imgurl="";
	public String nclassid="";
	public String id="";
	public String title="";
	public String about="";
	public String datetime="";
	public Home_Ad(){
		
	}
}
