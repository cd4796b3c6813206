/*
 * Click handler for list rows. A click on the view with id usericoimg opens the user info screen
 * for the row's "usercode". A click on any other view opens the image list screen with the stored
 * URL.
 */
package com.dradeza.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dradeza.sdx.R;
import com.dradeza.sdx.ui.List_images;
import com.dradeza.sdx.ui.List_user_info;

import java.util.Map;

public class setViewImageViewOnClick implements View.OnClickListener {
	private String listurl;
	private Context context;
	private Map dataSet;
	public setViewImageViewOnClick(Context context,String listurl,Map dataSet) {
		this.listurl=listurl;
		this.context=context;
		this.dataSet=dataSet;
	}
	public void onClick(View v) {
		if (v.getId()==R.id.usericoimg) {
			Intent i = new Intent();
			i.setClass(context, List_user_info.class);
			// Concatenating with "" turns a missing usercode into the string "null" instead of a
			// null extra.
			i.putExtra("usercode", dataSet.get("usercode")+"");
			context.startActivity(i);
		}else{
			Intent intent = new Intent();
			intent.setClass(context, List_images.class);
			intent.putExtra("url", listurl);
			context.startActivity(intent);
		}
	}

}
