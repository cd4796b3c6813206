/*
 * Splash screen. Its background is a locally saved welcome image path if one is stored, otherwise
 * the bundled drawable. After five seconds the handler opens User_Main if the cached "loginimages"
 * entry is non-empty, otherwise Welcome, and then finishes.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

import com.dradeza.sdx.R;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.sqlite.SQLiteEngine;
import com.dradeza.sdx.tools.FormatTools;

public class IsdxActivity extends Activity {
	String string = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStart() {
		// This runs in onStart, so each start rebuilds the view and schedules the navigation anew,
		// dropping one still pending from an earlier start.
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(linearLayout);
		// The bundled image is set first so a background shows before the saved path is checked.
		linearLayout.setBackgroundResource(R.drawable.welcomeimg);
		// The engine is constructed before the static RefreshTimeDataAction call on the next line.
		new SQLiteEngine(this);
		string = SQLiteEngine.RefreshTimeDataAction("loginimages", "", "get");
		Log.i("TAG", "string:" + string);
		String welcomeimg = fun.readlocal(this, "welcomeimg", "homeimg");
		Log.i("TAG", "welcomeimg:" + welcomeimg);
		if (!welcomeimg.equals("")) {
			// The stored value is a file path, which is decoded into a Bitmap.
			Bitmap bitmap = BitmapFactory.decodeFile(welcomeimg);
			linearLayout.setBackgroundDrawable(FormatTools.bitmap2Drawable(bitmap));
		} else {
			linearLayout.setBackgroundResource(R.drawable.welcomeimg);
		}

		mHandler.removeMessages(1);
		// The navigation fires 5000 ms after the latest start.
		mHandler.sendEmptyMessageDelayed(1, 5000);

		super.onStart();
	}

	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			Intent intent = new Intent();
			Log.i("TAG", "dispatchMessage");
			// string was set in onStart, and at that moment it decides the next screen.
			if (string.equals("")) {
				intent.setClass(IsdxActivity.this, Welcome.class);
			} else {
				intent.setClass(IsdxActivity.this, User_Main.class);
			}
			startActivity(intent);
			// Finishing removes the splash, so going back from the next screen does not return to
			// it.
			finish();
		}

	};

}
