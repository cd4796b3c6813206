/*
 * Collects feedback text, a name and a contact field. The top-right button runs Checkinfo, and if
 * it passes, SubmitInfo posts the values on a background thread. mHandler then hands the parsed
 * reply to fun.checkdomxml on the UI thread. resultstr is shared: the worker writes it before
 * sending message 1000, and the handler reads it.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Result_str;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends Activity implements OnClickListener{
	EditText editText1,feedback_text,feedback_phone;
	Button Post_button;
	ImageView topbar_back;
	String Tfeedback_text,Tfeedback_phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.feedbackactivity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
		
		TextView aTextView=(TextView)findViewById(R.id.titlebarview);
		aTextView.setText("反馈");
		aTextView.setOnClickListener(this);
		
		topbar_back=(ImageView)findViewById(R.id.topbar_back);
		topbar_back.setVisibility(View.VISIBLE);
		topbar_back.setOnClickListener(this);
			
		editText1=(EditText)findViewById(R.id.editText1);
		
		Post_button=(Button)findViewById(R.id.topbar_button);
		Post_button.setVisibility(View.VISIBLE);
		Post_button.setOnClickListener(this);
		
		feedback_text=(EditText)findViewById(R.id.feedback_text);
		feedback_phone=(EditText)findViewById(R.id.feedback_phone);

	}
	
	 /**
	  * Each submission overwrites this. The handler reads whatever the latest worker stored.
	  */
	 Result_str resultstr;
		private Handler mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1000:
					   fun.checkdomxml(FeedbackActivity.this, resultstr, true);
					break;
				}
			}
		};
	
	/**
	 * Fields are checked in order: text, then contact. Only the first empty one gets focus and a
	 * message. The result is true only when both are non-empty; whitespace-only input passes.
	 */
	private boolean Checkinfo() {
		boolean isCheckinfo = false;
		Tfeedback_text = feedback_text.getText().toString();
		Tfeedback_phone = feedback_phone.getText().toString();
		
		if (Tfeedback_text.equals("")) {
			feedback_text.setFocusableInTouchMode(true);
			feedback_text.requestFocus();
			fun.showMsg(FeedbackActivity.this, "反馈内容不能为空！", false);
		} else {
			// The text is reread from its field on each call, so repeated taps never stack the
			// appended name. An empty name still gets the label appended.
			Tfeedback_text=Tfeedback_text+"反馈人:"+editText1.getText().toString();
			if (Tfeedback_phone.equals("")) {
				feedback_phone.setFocusableInTouchMode(true);
				feedback_phone.requestFocus();
				fun.showMsg(FeedbackActivity.this, "联系方式不能为空！", false);
			} else {
				isCheckinfo = true;
			}
		}
		return isCheckinfo;
	}

	@Override
	public void onClick(View view) {
		if(view==topbar_back){
			this.finish();
		}else if(view==Post_button){
			if (Checkinfo()) {
				SubmitInfo();
			}
		}
	}
	
	private void SubmitInfo() {
		// Each submission sends its own copy of the checked fields.
		final String Tfeedback_text = this.Tfeedback_text, Tfeedback_phone = this.Tfeedback_phone;
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "save");
				params.put("phoneIMEM", fun.GetPhone(FeedbackActivity.this));
				try {
					// UTF-8 is always supported by Java, so this catch is not reached in practice.
					params.put("feedback_text", URLEncoder.encode(Tfeedback_text, "utf-8"));
					params.put("feedback_phone", URLEncoder.encode(Tfeedback_phone, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				resultstr = fun.PullParserXmlString(FeedbackActivity.this, apiurl.postFeedbackurl, params);
				// Message 1000 only signals that resultstr has been assigned.
				mHandler.sendEmptyMessage(1000);
			};
		}.start();
	}
	
	

}
