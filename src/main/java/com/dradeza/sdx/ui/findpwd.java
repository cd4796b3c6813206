/*
 * Runs password recovery: the button validates usercode and email, then a worker thread posts them
 * with action findpwd to apiurl.reguser through HttpDownloader. The XML reply is parsed by
 * DomPaserXML into resultstr, and message 0 hands it to mHandler on the main thread, which shows
 * the reply text.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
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
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.tools.HttpDownloader;
import com.dradeza.sdx.xml.DomPaserXML;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class findpwd extends Activity {

	EditText usercode;
	Button loginbutton;

	EditText email;
	String Tusercode;
	String Temail;
	Result_str resultstr;
	String gotoclass;
	TextView findpassword;
	Button regbutton;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title is requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_findpwd);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);

		usercode    = (EditText)findViewById(R.id.User_Login_Usercode);
		email       = (EditText)findViewById(R.id.User_Login_email);		
		loginbutton = (Button)findViewById(R.id.User_Login_Submit);
		
		loginbutton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Submit_Findpwd runs only when Checkinfo passes, since it reads the fields
				// Checkinfo fills.
				if(Checkinfo()) Submit_Findpwd();
			}
		});
		
		toptitle = (TextView)findViewById(R.id.titlebarview);
		toptitle.setText("找回密码");
		final ImageView btn_back = (ImageView)findViewById(R.id.topbar_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	 /**
	  * Declared after onCreate; Java field order does not matter for its use there.
	  */
	 TextView toptitle;
	private void Submit_Findpwd() {
		fun.Show(this,"登录中...");
		new Thread(){
			public void run() {
				Map<String,String> params = new HashMap<String,String>();
				params.put("action", "findpwd");
				try {
					// Both values are URL-encoded as UTF-8, a charset every Java platform must
					// support, so the catch is not expected to run.
					params.put("usercode",URLEncoder.encode(Tusercode,"utf-8"));
					params.put("email", URLEncoder.encode(Temail,"utf-8") );
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				HttpDownloader down = new HttpDownloader();
				String Result = down.download(findpwd.this, apiurl.reguser, params);
				resultstr = DomPaserXML.getInstance().getResult(Result, "utf-8");
				// resultstr is written before the message is sent, so the handler reads this
				// request's reply.
				mHandler.sendEmptyMessage(0);
			};
		}.start();		
	}

	  private Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
				case 0:
					// checkdomxml gets false here; s[1] is the text shown, and any s[0] other than
					// '0' passes true to showMsg.
					String[] s = fun.checkdomxml(findpwd.this, resultstr, false);
					fun.showMsg(findpwd.this, s[1],!s[0].equals("0"));
				         break;
				}
	        }
	    };
	
	/**
	 * Usercode is trimmed but email is not, so an email of one space passes; only the first empty
	 * field is focused and reported.
	 */
	private boolean Checkinfo() {
		boolean b = false;
		Tusercode  = usercode.getText().toString().trim();
		Temail     = email.getText().toString();
		if(Tusercode.equals("")){
			usercode.setFocusableInTouchMode(true);
			usercode.requestFocus();
			fun.showMsg(this,"帐号不能为空",false);
		}else if(Temail.equals("")){
			email.setFocusableInTouchMode(true);
			email.requestFocus();
			fun.showMsg(this,"邮箱不能为空",false);
		}else{
			b = true;
		}
		return b;
	}
}
