/*
 * Shows one user's profile, whose code arrives as the "usercode" intent extra, and opens that
 * user's post lists. onCreate wires the views, then LoadEditUserinfo fetches the profile on a
 * worker thread and hands the result to mHandler, which calls SetListViewDate on the UI thread.
 * When the fetched profile belongs to the logged-in user, the screen turns on the edit button, the
 * back-to-login button and the new-info icons. Otherwise each row label gets a pronoun prefix
 * based on the profile's sex. SetNewico runs again on every resume and after the edit screen
 * returns, so the icons follow the shared refreshtimeTAB state.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.BitmapManager;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * List_user_info 用户资料
 * 
 */
public class List_user_info extends Activity implements View.OnClickListener {

	/**
	 * Base of the title text, which loadtitlebar joins to the user code with a dash.
	 */
	String titlebar="用户资料";
	String usercode; //用户代码
	
	TextView text_userbutton1;
	TextView text_userbutton2;
	TextView text_userbutton3;
	TextView text_userbutton4;
	TextView text_userbutton5;
	TextView text_userbutton6;
	Button relogin; //返回登陆页

	Button button; //编辑
	ImageView userimgico; //图标
	RelativeLayout Layout_userbutton1,Layout_userbutton2,Layout_userbutton3,Layout_userbutton4,Layout_userbutton5,Layout_userbutton6;
	ImageView imageView;
	/**
	 * Pronoun put before each row label: "我" for the logged-in user's own profile, "他" or "她" for
	 * others. It stays empty if no profile loads.
	 */
	String usersex="";
	/**
	 * Profile fields passed to the edit screen. It is null until SetListViewDate runs, which is
	 * also when the edit button first becomes visible.
	 */
	Bundle userinfo_bundle; //用户资料包
	
	ImageView text_userbutton_1_newico,text_userbutton_2_newico,text_userbutton_3_newico,text_userbutton_4_newico,text_userbutton_5_newico; //新信息图标
	
	TextView user_info_username,user_info_School,user_info_Specialty; //用户名、学校、专业
	
	/**
	 * Set only when the profile has a non-empty image address; the avatar tap opens the viewer
	 * only while this holds a value.
	 */
	String userimgurl; //用户图像url
	
	@Override
	public void onClick(View v) {
		// A new intent is built for each click; the branches below fill it according to which view
		// was tapped.
		Intent intent=new Intent();
		// imageView is the title bar back arrow set up in loadtitlebar. button stays null until an
		// own-profile load, so that branch cannot match before then.
		if(v==imageView)
		{
			finish();
		}else if(v==button) //编辑
		{
			// The edit screen gets the logged-in user's code from Get_userinfo, not the code of
			// the profile shown.
			intent.setClass(this, User_Reguser.class);
			intent.putExtra("usercode",  Get_userinfo.Getusercode(this));//用户代号
			intent.putExtras(userinfo_bundle);
			// Request code 100 leads back to onActivityResult, which refreshes the icons and may
			// swap in a new avatar.
			startActivityForResult(intent,100);
			
		}else if(v==relogin)//返回登陆页
		{
			// Deletes the stored "usercode" row and also clears the static copy, so nothing still
			// treats the user as logged in after the login screen opens.
			SQLiteEngine.RefreshTimeDataAction("usercode","","del"); //清空代码
			Get_userinfo.usercode="";
			intent.setClass(this, User_Login.class);
			startActivity(intent);
			finish();
		}else if(v==userimgico && userimgurl!=null && !userimgurl.equals("")) //查看图像
		{
			intent.setClass(this, List_images.class);
			intent.putExtra("url", userimgurl); //传入参数
			startActivity(intent);	
		}else if(v==Layout_userbutton1)//我发表的商品
		{
			// Each row opens List_user_post with the same user code and a different action string;
			// the action picks the kind of list.
			intent.putExtra("action","repost"); //我的商品
			intent.putExtra("usercode",usercode);//用户代号
			intent.setClass(this, List_user_post.class);
			startActivity(intent);	
		}else if(v==Layout_userbutton2)//我的回帖
		{
			intent.putExtra("action","allxhb"); //我的回帖
			intent.putExtra("usercode",usercode);//用户代号
			intent.setClass(this, List_user_post.class);
			startActivity(intent);	
		}else if(v==Layout_userbutton3)//我发表的贴子
		{
			intent.putExtra("action","alltieba"); //我的贴子
			intent.putExtra("usercode",usercode);//用户代号
			intent.setClass(this, List_user_post.class);
			startActivity(intent);	
		}else if(v==Layout_userbutton4)//二手交易
		{
			intent.putExtra("usercode",usercode);//用户代号
			intent.putExtra("action","allesjy"); //二手交易
			intent.setClass(this, List_user_post.class);
			startActivity(intent);	
		}else if(v==Layout_userbutton5)//闲置置料
		{
			intent.putExtra("usercode",usercode);//用户代号
			intent.putExtra("action","allswzl"); //闲置置料
			intent.setClass(this, List_user_post.class);
			startActivity(intent);	
		}else if(v==Layout_userbutton6)//我的回帖
		{
			intent.putExtra("usercode",usercode);//用户代号
			intent.putExtra("action","retieba"); //我的回帖
			intent.setClass(this, List_user_post.class);
			startActivity(intent);	
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_user_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);//设置标题栏
		//获取用户代码
		usercode=this.getIntent().getStringExtra("usercode");
		// With no code there is nothing to show, so login opens, with this class named in
		// "gotoclass".
		if(usercode==null || usercode.equals(""))
		{
			Intent intent=new Intent();
			intent.setClass(this,User_Login.class); //设置要调转的目标类
			intent.putExtra("gotoclass", "List_user_info");
			startActivity(intent);
			finish();
		}
		// finish() does not return, so setup continues; LoadEditUserinfo then skips the network
		// load because the code is empty.
		loadtitlebar();
		
		loaduserinfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * 加载用户信息
	 */
	private void loaduserinfo()
	{
		userimgico=(ImageView)findViewById(R.id.usericoimg);
		userimgico.setOnClickListener(this); //查看图像
		
		user_info_username=(TextView)findViewById(R.id.user_info_username);
		user_info_School=(TextView)findViewById(R.id.user_info_School);
		user_info_Specialty=(TextView)findViewById(R.id.user_info_Specialty);
		Layout_userbutton1=(RelativeLayout)findViewById(R.id.Layout_userbutton_1);
		Layout_userbutton2=(RelativeLayout)findViewById(R.id.Layout_userbutton_2);
		Layout_userbutton3=(RelativeLayout)findViewById(R.id.Layout_userbutton_3);
		Layout_userbutton4=(RelativeLayout)findViewById(R.id.Layout_userbutton_4);
		Layout_userbutton5=(RelativeLayout)findViewById(R.id.Layout_userbutton_5);
		Layout_userbutton6=(RelativeLayout)findViewById(R.id.Layout_userbutton_6);
		Layout_userbutton1.setOnClickListener(this);
		Layout_userbutton2.setOnClickListener(this);
		Layout_userbutton3.setOnClickListener(this);
		Layout_userbutton4.setOnClickListener(this);
		Layout_userbutton5.setOnClickListener(this);
		Layout_userbutton6.setOnClickListener(this);
		
		text_userbutton_1_newico= (ImageView)findViewById(R.id.text_userbutton_1_newico); //新信息图片
		text_userbutton_2_newico= (ImageView)findViewById(R.id.text_userbutton_2_newico); //新信息图片
		text_userbutton_3_newico= (ImageView)findViewById(R.id.text_userbutton_3_newico); //新信息图片
		text_userbutton_4_newico= (ImageView)findViewById(R.id.text_userbutton_4_newico); //新信息图片
		text_userbutton_5_newico= (ImageView)findViewById(R.id.text_userbutton_5_newico); //新信息图片

		relogin=(Button)findViewById(R.id.relogin);
		relogin.setOnClickListener(this); //返回登陆页

		LoadEditUserinfo(); //加载修改用户信息页
		
	}
	
	/**
	 * 加载修改用户信息页
	 * 有传入的用户代码时才加载
	 */
	private void LoadEditUserinfo()
	{
		// The load runs only for a non-empty code, matching the redirect check in onCreate.
		if(usercode!=null && !usercode.equals("")) //有传入参数
		{
			fun.Show(this,"加载中...");
			// The XML request runs off the UI thread. Its result goes back through mHandler
			// because views may only be touched on the UI thread.
			new Thread() { //使用子线程加载
				public void run() {
					Map<String, String> loadmap = new HashMap<String, String>();
					loadmap.put("usercode", usercode); //用户代号
					Message msg=new Message();
					msg.what=1; //加载用户信息
					// The parsed result travels as msg.obj; SetListViewDate casts it back to
					// Result_str.
					msg.obj=fun.PullParserXmlString(List_user_info.this,apiurl.Getuserinfourl,loadmap,"userinfo");
					mHandler.sendMessage(msg);	
				}
			}.start();
		}
	}
	
	/**
	 * Created while the activity is being built, so messages are handled on that thread's looper.
	 * Only what == 1 is handled; any other message is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: //加载用户信息
					fun.Cancel();
					SetListViewDate(msg.obj); //加载数据
					break;
			}
		}
	};
	
	/**
	 * 加载数据
	 * 
	 * @param obj
	 */
	private void SetListViewDate(Object obj) {
		// A result whose get_userinfo is null leaves the views blank but still runs setUserSelect.
		// With usersex still empty, the labels come out unchanged.
		Result_str resultstr = (Result_str) obj; //数据
		if(resultstr.get_userinfo!=null)
		{				
			if(resultstr.get_userinfo.userimg!=null && !resultstr.get_userinfo.userimg.equals("")) //用户图像
			{
				userimgurl=resultstr.get_userinfo.userimg; //图像地址
			}
			// Own profile only when the returned code is non-empty and equals the logged-in code.
			// For example, other "u1" against logged-in "u1" gives edit mode, and "u2" gives the
			// viewer's mode.
			if(!resultstr.get_userinfo.usercode_other.equals("") && resultstr.get_userinfo.usercode_other.equals(Get_userinfo.Getusercode(this)))
			{
				// The empty check keeps any pronoun that is already set.
				if(usersex.equals("")) usersex="我";
				button=(Button)findViewById(R.id.topbar_button); //编辑资料
				button.setVisibility(View.VISIBLE);
				button.setText("编辑");
				button.setOnClickListener(this);
				relogin.setVisibility(View.VISIBLE); //设置返回登陆页可见
				
				SetNewico(); //设置新信息图标
				
			}else
			{
				// Only the exact value "男" gives "他"; any other value, empty included, gives "她".
				if(resultstr.get_userinfo.usersex.equals("男")) usersex="他"; else	usersex="她";
			}
			user_info_username.setText(resultstr.get_userinfo.username);
			
			user_info_School.setText(resultstr.get_userinfo.school);
			
			user_info_Specialty.setText(resultstr.get_userinfo.specialty);
			
			
			// 用户资料包
			userinfo_bundle = new Bundle();
			// Keys here are the names the edit screen reads back from its extras.
			userinfo_bundle.putString("userid", resultstr.get_userinfo.userid);
			userinfo_bundle.putString("username", resultstr.get_userinfo.username);
			userinfo_bundle.putString("email", resultstr.get_userinfo.email);
			userinfo_bundle.putString("usersex", resultstr.get_userinfo.usersex);
			userinfo_bundle.putString("school", resultstr.get_userinfo.school);
			userinfo_bundle.putString("specialty",
					resultstr.get_userinfo.specialty);
			userinfo_bundle.putString("birthday",
					resultstr.get_userinfo.birthday);
			userinfo_bundle.putString("userimg", resultstr.get_userinfo.userimg);
			
			//为图像加载图片
			BitmapManager.INSTANCE.loadBitmap(resultstr.get_userinfo.userimg,userimgico,0,0,15);
		}
		
		// Runs after usersex is decided, so the labels use the final pronoun.
		setUserSelect(); //设置用户还是男生还是女生资料
		// Closes the loading indicator again; the handler has already called Cancel once before
		// this method.
		fun.Cancel();
	}
	
	/**
	 * 设置新信息图标
	 */
	private void SetNewico()
	{
		////设置新商品信息图标
		if(refreshtimeTAB.grnewspl!=null && usercode.equals(Get_userinfo.usercode))
		{
			// Each icon shows only when its refreshtimeTAB field is non-null and the shown code
			// equals the static logged-in code; otherwise it is hidden with GONE.
			text_userbutton_1_newico.setVisibility(View.VISIBLE);
		}else
		{
			text_userbutton_1_newico.setVisibility(View.GONE);
		}
		
		//设置新回帖信息提示
		if(refreshtimeTAB.grxhb!=null && usercode.equals(Get_userinfo.usercode))
		{
			text_userbutton_2_newico.setVisibility(View.VISIBLE);
		}else
		{
			text_userbutton_2_newico.setVisibility(View.GONE);
		}
		
		//设置新贴子信息提示
		if(refreshtimeTAB.grtieba!=null && usercode.equals(Get_userinfo.usercode))
		{
			text_userbutton_3_newico.setVisibility(View.VISIBLE);
		}else
		{
			text_userbutton_3_newico.setVisibility(View.GONE);
		}
		
		//设置二手交易信息提示
		if(refreshtimeTAB.gresjy!=null && usercode.equals(Get_userinfo.usercode))
		{
			text_userbutton_4_newico.setVisibility(View.VISIBLE);
		}else
		{
			text_userbutton_4_newico.setVisibility(View.GONE);
		}
		
		//设置闲置置料信息提示
		if(refreshtimeTAB.grswzl!=null && usercode.equals(Get_userinfo.usercode))
		{
			text_userbutton_5_newico.setVisibility(View.VISIBLE);
		}else
		{
			text_userbutton_5_newico.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * 设置用户还是男生还是女生资料
	 */
	private void setUserSelect()
	{
		// Each label is rewritten from its current text, so the pronoun is added to whatever the
		// layout holds.
		text_userbutton1=(TextView)findViewById(R.id.text_userbutton_1);
		text_userbutton1.setText(getSex(usersex, text_userbutton1.getText().toString()));
		
		text_userbutton2=(TextView)findViewById(R.id.text_userbutton_2);
		text_userbutton2.setText(getSex(usersex, text_userbutton2.getText().toString()));
		
		text_userbutton3=(TextView)findViewById(R.id.text_userbutton_3);
		text_userbutton3.setText(getSex(usersex, text_userbutton3.getText().toString()));
		
		text_userbutton4=(TextView)findViewById(R.id.text_userbutton_4);
		text_userbutton4.setText(getSex(usersex, text_userbutton4.getText().toString()));

		text_userbutton5=(TextView)findViewById(R.id.text_userbutton_5);
		text_userbutton5.setText(getSex(usersex, text_userbutton5.getText().toString()));
		
		text_userbutton6=(TextView)findViewById(R.id.text_userbutton_6);
		text_userbutton6.setText(getSex(usersex, text_userbutton6.getText().toString()));
		
	}
	
	/**
	 * 设置性别
	 * @param usersextemp
	 * @param textstr
	 */
	private CharSequence getSex(String usersextemp,String textstr)
	{
		//如果不存在(我、他、她)则添上性别
		if(textstr.indexOf("我")==-1 && textstr.indexOf("他")==-1 && textstr.indexOf("她")==-1)
		{
			// For example, pronoun "她" and label "发表的贴子" give "她发表的贴子". A label that already has
			// 我, 他 or 她 is returned as is, so a second pass adds no second prefix.
			return usersextemp+textstr;
		}
		return textstr;
	}
	
	private void loadtitlebar()
	{
		TextView textView = (TextView) findViewById(R.id.titlebarview);
		// For code "abc" the title reads "用户资料-abc"; a null code is joined as the text "null".
		textView.setText(titlebar+"-"+usercode); //用户代码
		
		imageView = (ImageView) findViewById(R.id.topbar_back);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(this);
	}
	
	 @Override    
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)    
	    {    
		 super.onActivityResult(requestCode, resultCode, data);    
		 // Icons refresh whatever the request code and result, since the child screen may have
		 // changed the shared refresh state.
		 SetNewico();//设置新信息参数
		 
		 // Only a successful result with data replaces the avatar, using the "data" extra as a
		 // Bitmap.
		 if (resultCode == RESULT_OK && data!=null)    
	     {    
	            Bitmap bp = (Bitmap) data.getExtras().get("data");    
	            userimgico.setImageBitmap(bp);  
	     }   
	    }

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on each resume picks up refreshtimeTAB changes made while other screens were
		// in front.
		SetNewico();//每次显示界面设置新信息参数
	}

}
