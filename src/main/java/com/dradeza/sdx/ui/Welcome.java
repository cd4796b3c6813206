/*
 * Shows a six-page swipeable intro with a row of indicator images that marks the current page and
 * disappears on the last page. The back key is swallowed, so leaving goes through ks. ks opens
 * User_Main, records a loginimages entry with the current time in the SQLite store and finishes
 * this screen.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.w.song.widget.scroll.SlidePageView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.sqlite.SQLiteEngine;

public class Welcome extends Activity {

	LinearLayout select_box;
	/**
	 * img and imgViews must both have six entries, one indicator per page.
	 */
	int[] img = new int[]{R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5,R.id.imageView6};	
	ImageView[] imgViews = new ImageView[6];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		SlidePageView spv = (SlidePageView)findViewById(R.id.slidepageviewtest_ui_SlidePageView);
		select_box = (LinearLayout)findViewById(R.id.select_box);
		for(int i=0;i<img.length;i++){
			imgViews[i] = (ImageView)findViewById(img[i]);
		}
		
		// Resets every indicator, then marks the current one; on page 5, the last, the whole row
		// is hidden instead. Example: page 2 shows the third image as selected.
		spv.setOnPageViewChangedListener(new SlidePageView.OnPageViewChangedListener() {
			
			@Override
			public void OnPageViewChanged(int currPagePosition, View currPageView) {
				// 最后一页隐藏页码指示
				if(currPagePosition!=5){
					select_box.setVisibility(View.VISIBLE);
					for(int i=0;i<img.length;i++){
						imgViews[i].setImageResource(R.drawable.select_home_false);
					}
					imgViews[currPagePosition].setImageResource(R.drawable.select_home_true);
				}else{
					select_box.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// 屏蔽返回键
	}
	/**
	 * Its View parameter fits an XML onClick handler. GetSQLiteEnglie is called with this context
	 * before RefreshTimeDataAction, and finishing keeps Welcome off the back stack.
	 */
	public void ks(View v) {
		Intent intent = new Intent();
		intent.setClass(Welcome.this,User_Main.class);
		startActivity(intent);
		SQLiteEngine.GetSQLiteEnglie(this);
		SQLiteEngine.RefreshTimeDataAction("loginimages",fun.getDateTime(),"add");
		Welcome.this.finish();
	}
}
