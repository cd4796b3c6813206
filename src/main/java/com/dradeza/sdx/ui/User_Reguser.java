/*
 * Serves both new-account registration and editing an existing profile. When the launching intent
 * carries extras, init fills the form from them, locks the account field and shows the avatar
 * controls. Checkinfo copies the widgets into the T-prefixed fields and validates them.
 * Submit_Reguser then posts those fields from a worker thread and hands the reply to mHandler on
 * the main thread as message 1000. The avatar path runs from the album/camera dialog through
 * onActivityResult, which saves the returned Bitmap on a worker thread, to mHandler codes 1, 2 and
 * 0.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.ConfigAll;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.AsyncImageLoader;
import com.dradeza.sdx.obj.BitmapManager;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户注册/填写资料
 *
 */
public class User_Reguser extends Activity implements View.OnClickListener{

	EditText usercode;
	EditText username;
	EditText userpwd1;
	EditText userpwd2;
	RadioGroup usersex;
	EditText email;
	EditText school;
	EditText specialty;
	TextView birthdayView;
	Button regbutton;
	/**
	 * Written by whichever worker thread last called the server and read by mHandler after that
	 * thread's message, so registration and avatar update share it.
	 */
	Result_str resultstr;
	ImageView topbar_back;
	/**
	 * Bitmap returned by the photo activity; when it is non-null an avatar was picked, and
	 * onBackPressed also hands it back to the caller.
	 */
	private Bitmap bps = null;
	String filename = ConfigAll.DEFAULT_PATH_FILENAME;

	/**
	 * Filled by the usersex branch of onClick and indexed by result_usersex, so both must use the
	 * same list.
	 */
	private String[] menu = null;
	/**
	 * Birthday as year-month-day text; date_control splits it on '-' to seed the picker, and
	 * onDateSet rewrites it.
	 */
	private String sdate = "1990-1-1";
	private String 	Tusercode;
	private String 	Tusername;
	private String 	Tuserpwd1;
	private String 	Tuserpwd2;
	/**
	 * Starts at the value the radio0 branch writes; the checked-change listener and the edit-mode
	 * prefill keep it in step with the radio buttons.
	 */
	private String 	Tusersex = "男";
	private String 	Temail;
	private String 	Tschool;
	private String 	Tspecialty;
	/**
	 * Initialized from sdate, which is declared above it, so it starts as the same default text.
	 */
	private String 	Tbirthday = sdate;
	String Getusercode;
	Bundle  userinfo_bundle;
	private Calendar c;
	private int year;
	private int month;
	private int day;
	/**
	 * Empty for a new registration and sent as is; edit mode takes it from the extras.
	 */
	String userid = "";
	ImageView usericoimg;
	Button update_userimg_button;
	/**
	 * Name chosen when a photo source is picked; the save thread, updateuserimg and the refreshed
	 * avatar all use this same name.
	 */
	String ServiceSaveFilename;
	LinearLayout edit_info_userimg;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-empty usercode extra is what relaxes the password rule in Checkinfo.
		Getusercode = getIntent().getStringExtra("usercode");
		userinfo_bundle = getIntent().getExtras();
		// The custom title must be requested before setContentView,
		// and the title layout is set right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_reguser);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
		// init runs once, so coming back from the camera or album keeps edits not yet submitted.
		init();
	}
	
	private void init() {

		((TextView)findViewById(R.id.titlebarview)).setText("填写资料");
		topbar_back = (ImageView)findViewById(R.id.topbar_back);
		topbar_back.setVisibility(View.VISIBLE);
		topbar_back.setOnClickListener(this);	
		
		edit_info_userimg = (LinearLayout)findViewById(R.id.edit_info_userimg);
		usercode    = (EditText)findViewById(R.id.User_reguser_usercode);
		username    = (EditText)findViewById(R.id.User_reguser_username);
		userpwd1    = (EditText)findViewById(R.id.User_reguser_userpwd1);
		userpwd2    = (EditText)findViewById(R.id.User_reguser_userpwd2);
		usersex     = (RadioGroup)findViewById(R.id.User_reguser_usersex);
		email       = (EditText)findViewById(R.id.User_reguser_email);
		usericoimg  = (ImageView)findViewById(R.id.usericoimg);
		
		// Also fires when init checks a radio button in edit mode, so Tusersex follows those
		// programmatic checks too.
		usersex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {					
				if(checkedId == R.id.radio0){
					Tusersex = "男";
				}else{
					Tusersex = "女";
				}
			}
		});		
		school      = (EditText)findViewById(R.id.User_reguser_School);
		specialty   = (EditText)findViewById(R.id.User_reguser_Specialty);
		birthdayView= (TextView)findViewById(R.id.User_reguser_Birthday1);
		birthdayView.setOnClickListener(this);
		regbutton   = (Button)findViewById(R.id.User_reguser_regbutton);
		regbutton.setOnClickListener(this);
		birthdayView.setText(sdate);
		
		
		
		// Any extras at all switch the form into edit mode; the code below reads the keys userimg,
		// usersex, userid, username, school, email, specialty and birthday.
		if(userinfo_bundle!=null && !userinfo_bundle.equals("")){
			edit_info_userimg.setVisibility(View.VISIBLE);
			update_userimg_button = (Button)findViewById(R.id.update_userimg_button);
			update_userimg_button.setOnClickListener(this);
			BitmapManager.INSTANCE.loadBitmap(userinfo_bundle.getString("userimg"), usericoimg, 0, 0, 15);
			usercode.setText(Getusercode);
			// The account cannot be changed while editing, but Checkinfo still reads it and
			// Submit_Reguser still sends it.
			usercode.setEnabled(false);
			RadioButton radioButton = (RadioButton)findViewById(R.id.radio0);
			RadioButton radioButton1 = (RadioButton)findViewById(R.id.radio1);
			if(userinfo_bundle.getString("usersex").equals("男")){
				Tusersex = "男";
				radioButton.setChecked(true);
			}else{
				radioButton1.setChecked(true);
				Tusersex = "女";
			}
			userid = userinfo_bundle.getString("userid");
			// Checkinfo lets both passwords stay blank when a usercode extra is present, so a blank
			// password means no change.
			userpwd1.setHint("不改请保留空!");
			username.setText(userinfo_bundle.getString("username"));
			school.setText(userinfo_bundle.getString("school"));
			email.setText(userinfo_bundle.getString("email"));
			specialty.setText(userinfo_bundle.getString("specialty"));
			// Setting sdate too makes the date picker open on the stored birthday instead of the
			// default.
			birthdayView.setText(Tbirthday = sdate = userinfo_bundle.getString("birthday"));
			regbutton.setText("修改资料");
		}	
	}

	@Override
	public void onClick(View v) {
		if(v == birthdayView){
			date_control();
		}
		
		// update_userimg_button is only looked up in edit mode; during registration it stays null,
		// and the clicked view is never null, so this branch cannot run.
		if(v==update_userimg_button){
			// An empty stored login code sends the user to User_Login with gotoclass set to close
			// instead of opening the photo menu.
			if(!Get_userinfo.Getusercode(this).equals("")){
		        // The order matters: listener_dialog passes the chosen index unchanged to
		        // fun.setPhotoSource, so 0 is the album and 1 the camera.
		        String[] menu = {"相册上传","拍照上传"};
		        new AlertDialog.Builder(this)
		        .setItems(menu, listener_dialog)
		        .show();		
			}else{
				Map<String,String> map = new HashMap<String,String>();
				map.put("gotoclass", "close");
				fun.gotoIntent(this, User_Login.class, map);
			}
		}
		if(v==topbar_back){
			finish();
		}
		if(v==usersex){
			List<Map<String, String>> list = fun.getusersex();
			int size = list.size();
			menu    = new String[size];
			for(int i=0;i<size;i++){
				menu[i] = list.get(i).get("value");
			}
	        new AlertDialog.Builder(this).setItems(menu, result_usersex).show();
		}
		if(v==regbutton){
	        // Checkinfo must run first because it fills the T-prefixed fields that the submit
	        // thread reads.
	        if(Checkinfo()){
	        	Submit_Reguser();
	        }
		}
	}

	/**
	 * Shows a progress dialog, then builds and sends the request off the main thread; mHandler
	 * cancels that dialog for every message it handles.
	 */
	private void Submit_Reguser() {
		fun.Show(this,"连接中...");
		new Thread(){
			public void run() {
				Map<String,String> params = new HashMap<String,String>();
				try {
					params.put("action", "reguser");
					// Free-text fields are URL-encoded as UTF-8, a charset every Java platform
					// must support, so the catch is not expected to run; userid and Birthday go in
					// unencoded.
					params.put("usercode", URLEncoder.encode(Tusercode,"utf-8"));
					params.put("username", URLEncoder.encode(Tusername,"utf-8"));
					params.put("userid", userid);
					// In edit mode with both passwords blank this sends an empty string.
					params.put("userpwd", URLEncoder.encode(Tuserpwd1,"utf-8"));
					params.put("usersex", URLEncoder.encode(Tusersex,"utf-8"));
					params.put("School", URLEncoder.encode(Tschool,"utf-8"));
					params.put("email", URLEncoder.encode(Temail,"utf-8"));
					params.put("Specialty", URLEncoder.encode(Tspecialty,"utf-8"));
					params.put("Birthday", Tbirthday);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				resultstr = fun.PullParserXmlString(User_Reguser.this, apiurl.reguser, params);
				// Code 1000 tells mHandler to show the server reply through fun.checkdomxml.
				mHandler.sendEmptyMessage(1000);
			};
		}.start();		
	}
	

	  /**
	   * Created with the activity on the main thread, so handleMessage runs there and may touch
	   * views; fun.Cancel runs first for every code.
	   */
	  private Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	        	fun.Cancel();
	            switch (msg.what) {
	            case 1000:
	            	fun.checkdomxml(User_Reguser.this,resultstr, true);
	            	break;
				// No line in this class sends 1 or 0; mHandler is handed to fun.saveFile, and code
				// 1 continues to updateuserimg with the new name.
				case 1://修改头像资料
					updateuserimg(Getusercode,ServiceSaveFilename);
					break;
				case 2://修改头像反馈
					// Shows the local Bitmap with corners rounded by 15 at once, then asks
					// BitmapManager to load the file named by ServiceSaveFilename.
					if(bps!=null){
						usericoimg.setImageBitmap(AsyncImageLoader.toRoundCorner(bps, 15));
						BitmapManager.INSTANCE.loadBitmap(ServiceSaveFilename, usericoimg, 0, 0, 15);
					}
					break;
					case 0://头像上传失败
						Toast.makeText(User_Reguser.this,"头像上传失败！",Toast.LENGTH_SHORT).show();
						break;					
				}
	        }
	    };
	    /**
	     * 修改头像资料
	     */
		protected void updateuserimg(String login_usercode,String serviceSaveFilename) {
			// Runs off the main thread; the request uses the ServiceSaveFilename field, and code 2
			// is sent whatever the reply says.
			new Thread(){
				@Override
				public void run() {
					HashMap<String, String> params =  new HashMap<String, String>(); 
					params.put("action","updateuserimg");//提交
					params.put("usercode",login_usercode);//验证账号
					try {
						params.put("userimg", URLEncoder.encode(ServiceSaveFilename,"utf-8"));//图片地址
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					resultstr = fun.PullParserXmlString(User_Reguser.this, apiurl.reguser, params);//解析返回的Xml
					mHandler.sendEmptyMessage(2);
				}
			}.start();			
		}	    
	
	/**
	 * Copies each widget into its T-prefixed field, then checks them in a fixed order, focusing
	 * and reporting only the first failure. Only email is trimmed: a usercode of 'ab' fails the
	 * length check, 'abc' passes, and a username of one space passes.
	 */
	private boolean Checkinfo() {
		boolean b = false;
		Tusercode    = usercode.getText().toString();
		Tusername    = username.getText().toString();
		Tuserpwd1    = userpwd1.getText().toString();
		Tuserpwd2    = userpwd2.getText().toString();		
		Tschool      = school.getText().toString();
		Tspecialty   = specialty.getText().toString();
		Temail       = email.getText().toString().trim();
		
		if(Tusercode.equals("")||Tusercode.length()<3){
			usercode.setFocusableInTouchMode(true);
			usercode.requestFocus();
			showMsg("帐号长度应该大于3个字符",false);
			return b;
		}
		
		if(Temail.equals("")){
			email.setFocusableInTouchMode(true);
			email.requestFocus();
			showMsg("邮箱不能为空",false);
			return b;
		}
		if(Tusername.equals("")){
			username.setFocusableInTouchMode(true);
			username.requestFocus();
			showMsg("昵称不能为空",false);
			return b;
		}
		
		if(Tschool.equals("")){
			school.setFocusableInTouchMode(true);
			school.requestFocus();
			showMsg("所在学院不能为空",false);
			return b;
		}
		if(Tspecialty.equals("")){
			specialty.setFocusableInTouchMode(true);
			specialty.requestFocus();
			showMsg("所学专业不能为空",false);
			return b;
		}

		// 注册时密码不能为空，修改资料时可留空；填了的两次须一致
		if(Getusercode==null||Getusercode.equals("")){
			// Registration mode: two blank passwords fail. Edit mode skips this, so blanks pass.
			if(Tuserpwd1.equals("")&&Tuserpwd2.equals("")){
				userpwd1.setFocusableInTouchMode(true);
				userpwd1.requestFocus();
				showMsg("密码不能为空",false);
				return b;
			}
		}
		// Runs in both modes: 'abc' against an empty second field fails here even when editing.
		if(!Tuserpwd1.equals(Tuserpwd2)){
			userpwd1.setFocusableInTouchMode(true);
			userpwd1.requestFocus();
			showMsg("两次输入的密码不一致",false);
			return b;
		}
		b = true;
		return b;
	}
	/**
	 * 日期控制
	 */
	private void date_control() {
		// The current date is the fallback when sdate has no '-'.
		c = Calendar.getInstance();
        year  = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day   = c.get(Calendar.DAY_OF_MONTH);
        
        if(sdate.trim().indexOf("-")!=-1){
        	// Example: '1990-1-1' gives year 1990, month 1, day 1; the picker gets month-1, which
        	// is 0, because DatePickerDialog counts months from 0.
        	String[] date = sdate.split("-");
        	year   = Integer.parseInt(date[0]);
        	month  = Integer.parseInt(date[1]);
        	day    = Integer.parseInt(date[2]);
        }
		new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
				    	@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				    		// monthOfYear+1 turns the picker's 0-based month back into the 1-based
				    		// form that the parse above expects.
				    		sdate  = year +"-"+fun.formatDate(Integer.toString(monthOfYear+1))+"-"+fun.formatDate(Integer.toString(dayOfMonth));
				    		Tbirthday = sdate;
				    	   	birthdayView.setText(sdate);
						}
				    }, year, month-1, day).show();
	}
	
	@Override
	public void onBackPressed() {
		// The picked Bitmap goes back to the caller as the data extra with RESULT_OK; the top-bar
		// back arrow finishes without setting a result.
		if(bps!=null){
			Intent intent = new Intent();
			intent.putExtra("data", bps);
			setResult(RESULT_OK,intent);
		}
		finish();
	}	
	private void showMsg(String string, boolean b) {
		fun.showMsg(this,string,b);
	}	
	/**
     * 性别选择
     */
    DialogInterface.OnClickListener result_usersex = new DialogInterface.OnClickListener() {
    	@Override
		public void onClick(DialogInterface dialog, int which) {
    		Tusersex = menu[which];
		}
	};
	DialogInterface.OnClickListener listener_dialog =new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Named with the current time in milliseconds, so each pick gets its own server file
			// name.
			ServiceSaveFilename = "ico_"+System.currentTimeMillis()+".png";
	        fun.setPhotoSource(User_Reguser.this , which);		
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照或相册返回，先处理图片路径
		if(requestCode == 567010||requestCode == 567011){
			Log.i("TAG", "user_reguser_onactiviutyresult_filename:"+filename);
			fun.ResultImagesPath(this,data,requestCode);
			return;
		}
		if(data!=null){
			Bundle extras = data.getExtras();
			bps = extras.getParcelable("data");
			if(bps!=null){
				fun.Show(this,"上传图片..");
				// Saving runs off the main thread; the progress dialog shown just before is
				// cancelled by mHandler on its next message.
				new Thread(){
					@Override
					public void run() {
						fun.saveFile(bps,ServiceSaveFilename,mHandler);							
					}
				}.start();				
			}
		}	
	}	
}
