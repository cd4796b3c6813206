/*
 * Logs a user in. Checkinfo validates the two fields, Submit_Login posts them on a worker thread
 * and parses the XML reply into resultstr, and mHandler's message 0 passes it through checkdomxml
 * to showMsg on the main thread. On success the usercode is kept in Get_userinfo and SQLite, and
 * the gotoclass extra decides whether to finish back to the caller, open List_user_info or open
 * User_Main. The top bar leads to User_Reguser and the findpassword text to findpwd.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.sqlite.SQLiteEngine;
import com.dradeza.sdx.tools.HttpDownloader;
import com.dradeza.sdx.xml.DomPaserXML;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class User_Login extends Activity implements View.OnClickListener {
	Button regbutton;
	EditText usercode, userpwd;
	Button loginbutton;
	/**
	 * Tusercode and Tuserpwd are set by Checkinfo and read later by the worker thread and showMsg;
	 * gotoclass comes from the starting intent and may be null.
	 */
	String Tusercode, Tuserpwd, gotoclass;
	Result_str resultstr;
	TextView findpassword,toptitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.topbar);
		gotoclass = getIntent().getStringExtra("gotoclass");
		usercode = (EditText) findViewById(R.id.User_Login_Usercode);
		userpwd = (EditText) findViewById(R.id.User_Login_Userpwd);

		loginbutton = (Button) findViewById(R.id.User_Login_Submit);
		findpassword = (TextView) findViewById(R.id.findpassword);
		findpassword.setOnClickListener(User_Login.this);
		loginbutton.setOnClickListener(User_Login.this);
		toptitle  = (TextView) findViewById(R.id.titlebarview);
		toptitle.setText("会员登录");

		// 顶部条注册按钮
		regbutton = (Button) findViewById(R.id.topbar_button);
		regbutton.setVisibility(View.VISIBLE);
		regbutton.setText("注册");
		regbutton.setOnClickListener(this);

		ImageView btn_back = (ImageView) findViewById(R.id.topbar_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v == regbutton) {
			Intent intent = new Intent();
			intent.setClass(User_Login.this, User_Reguser.class);
			startActivity(intent);
		} else if (v == loginbutton) {
			// Submit_Login runs only after Checkinfo succeeds, because it reads the Tusercode and
			// Tuserpwd that Checkinfo fills.
			if (Checkinfo())
				Submit_Login();
		}else if (v == findpassword) {
			Intent intent = new Intent();
			intent.setClass(User_Login.this, findpwd.class);
			startActivity(intent);
		} 
	}

	// 提交
	private void Submit_Login() {
		fun.Show(User_Login.this, "登录中...");
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "login");
				try {
					params.put("usercode",
							URLEncoder.encode(Tusercode, "utf-8"));
					params.put("userpwd", URLEncoder.encode(Tuserpwd, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// 下载dom解析xml
				HttpDownloader down = new HttpDownloader();
				// The login goes to apiurl.reguser with action login. The reply is parsed as UTF-8
				// and stored in resultstr before message 0 is sent.
				String result = down.download(User_Login.this, apiurl.reguser, params);
				// 按utf-8编码解析
				resultstr = DomPaserXML.getInstance().getResult(result, "utf-8");
				mHandler.sendEmptyMessage(0);// 返回主线程更新数据
			}
		}.start();
	}

	// 主线程更新数据
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String[] resultMsg =fun.checkdomxml(User_Login.this,resultstr,false);
				showMsg(resultMsg[0],resultMsg[1]);
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {//返回键点击
		finish();
	};

	private void showMsg(String resultcode, final String msg) {
		fun.Cancel();
		// Code 1 is success: Tusercode goes into Get_userinfo.usercode and into SQLite under
		// usercode.
		if (resultcode.equals("1")) {
			Get_userinfo.usercode = Tusercode;
			SQLiteEngine.GetSQLiteEnglie(User_Login.this).UpdateSQLRefreshTime(
					Tusercode, "usercode");
			// close is what Reply_Post sends, so finishing returns the user to the form they were
			// filling.
			if (gotoclass != null && gotoclass.equals("close")) {//回到上一级页面
				finish();
			}else {
				Class<? extends Activity> gotoClass = User_Main.class;
				Map<String, String> paramemap = new HashMap<String, String>();
				// For List_user_info this page finishes and the target opens with usercode. For
				// any other or null gotoclass, User_Main opens with an empty map without a finish
				// call here.
				if (gotoclass != null && gotoclass.equals("List_user_info")) {
					gotoClass = List_user_info.class;
					paramemap.put("usercode", Tusercode);
					finish();
				}
				fun.gotoIntent(User_Login.this, gotoClass, paramemap);
			}
		} else {
			// Failure shows msg and keeps both fields for another try.
			fun.showMsg(this, msg, false);
		}
	}

	private boolean Checkinfo() {
		Tusercode = usercode.getText().toString().trim();
		Tuserpwd = userpwd.getText().toString();
		// Checks stop at the first failure, account before password. The account is trimmed but
		// the password is not, so e.g. an account of only spaces is rejected while a password of
		// only spaces is sent.
		if (Tusercode.equals("")) {
			usercode.setFocusableInTouchMode(true);
			usercode.requestFocus();
			fun.showMsg(User_Login.this, "帐号不能为空",false);
		} else if (Tuserpwd.equals("")) {
			userpwd.setFocusableInTouchMode(true);
			userpwd.requestFocus();
			fun.showMsg(User_Login.this, "密码不能为空", false);
		} else {
			return true;
		}
		return false;
	}
}
