/*
 * Runs the home screen: a grid of sections with new-content badges, a home ad that can be closed,
 * a weather line and pull-to-refresh. onCreate looks up the views, starts Service_welcome, checks
 * for updates, registers a close receiver, and starts background threads for the ad and the
 * refresh-time check. Worker threads pass their results to mHandler on the UI thread. Message 1
 * shows the ad. Message 2 records updatetime and then sends message 3 (grid and blackboard badges)
 * or saves refresh times, and after that it sends message 4 (personal badge and weather). Pulling
 * down reruns both fetches, and the back key sends the task to the background.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradeza.adapter.User_Main_adpter_New;
import com.dradeza.dialog.Utils;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.ConfigAll;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.BitmapManager;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.MyGridView;
import com.dradeza.sdx.obj.PullToRefreshView;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.service.Service_welcome;
import com.dradeza.sdx.sqlite.SQLiteEngine;
import com.dradeza.sdx.tools.HttpDownloader;
import com.dradeza.sdx.update.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User_Main extends Activity implements View.OnClickListener ,PullToRefreshView.OnHeaderRefreshListener{
	
	private boolean ListMenu=false;
	
	Intent intent=new Intent();
	Result_str resultstr;
	User_Main_adpter_New adapter;
	/**
	 * Badge strings, one per grid entry, handed to the adapter in loadGridview. Message 3 reads
	 * index 3 for the blackboard badge.
	 */
	String[] refreshICO=Result_str.refreshICO;
	String usercode="";
	
	
	LinearLayout menu_box1;
	LinearLayout menu_box2;
	LinearLayout menu_box3;
	LinearLayout menu_box4;
	RelativeLayout list_ad_imageview;
	ImageView imageView_adClose_button;
	ImageView imageView_adList_box;
	ImageView weatherimageView;
	TextView weatherload;
	TextView weatherwd;
	
	ImageView xhb_button_ico;
	ImageView grzx_button_ico;
	
	SQLiteEngine sqLiteEngine;
	private MyGridView gridView;
	String updatetime="";
	PullToRefreshView mPullToRefreshView;
	BroadcastReceiver closeReceiver;
	/**
	 * Built while the activity is constructed on the main thread, so each message below runs on
	 * the UI thread and can touch views.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes only from the loadmainad thread and always carries an ad with a
			// non-empty image URL.
			if(msg.what==1){
				resultstr=(Result_str) msg.obj;
				loadmenuUI();
			}else if(msg.what==2){
				// Message 2 comes from checkRefreshTime. Its obj is whatever the listrefresh parse
				// returned, so it can be null.
				Result_str newstr=(Result_str) msg.obj;
				// 没有应答：只收起下拉头
				if(newstr==null){
					mPullToRefreshView.onHeaderRefreshComplete();
					return;
				}
				updatetime=newstr.updatetime;
				// If the static badge array has entries, badges are shown through message 3. If
				// not, nothing is new, so updatetime is saved as the refresh time for the three
				// news keys.
				if(Result_str.refreshICO.length>0){
					refreshICO=Result_str.refreshICO;
					mHandler.sendEmptyMessage(3);
				}else{
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(newstr.updatetime,"xyxw");
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(newstr.updatetime,"xyzp");
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(newstr.updatetime,"esjy");
				}
				//看是否有新的信息 就是用户
				mHandler.sendEmptyMessage(4);
				
			}else if(msg.what==3){
					//refreshICO 会被刷新
				if(refreshICO[3]!=null&&!refreshICO[3].equals(""))
					xhb_button_ico.setVisibility(View.VISIBLE);
				else
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(updatetime,"xhb");
				// Before this, a non-empty fourth badge shows the blackboard icon; otherwise its
				// xhb refresh time is set to updatetime. Completing the header here ends the pull
				// animation that message 2 started.
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onHeaderRefreshComplete();
			}else if(msg.what==4){
				// All five refreshtimeTAB fields being null counts as no new personal items. The
				// badge is hidden and updatetime is saved for the five personal-center keys. Any
				// non-null field shows the badge. onActivityResult also resends this message.
				if( refreshtimeTAB.gresjy==null&&
					refreshtimeTAB.grnewspl==null&&
					refreshtimeTAB.grswzl==null&&
					refreshtimeTAB.grtieba==null&&
					refreshtimeTAB.grxhb==null
						){
					grzx_button_ico.setVisibility(View.GONE);
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(updatetime,"repost");
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(updatetime,"allxhb");
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(updatetime,"alltieba");
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(updatetime,"allesjy");
					SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(updatetime,"allswzl");
				}else
					grzx_button_ico.setVisibility(View.VISIBLE);
				// Redraws the weather from the cache that checkRefreshTime fills, so it runs after
				// each message 4.
				updateWeatherUI();
			}
		}

	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature has to be requested before setContentView, and the title layout
        // can be set only after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.topbarhome);
        weatherimageView=(ImageView) findViewById(R.id.weatherimageView);
        weatherload=(TextView) findViewById(R.id.weatherload);
		weatherwd=(TextView) findViewById(R.id.weatherwd);
        
        
        // This instance is used only by checkRefreshTime for ReadAllRefreshTime. The other
        // database calls go through GetSQLiteEnglie.
        sqLiteEngine=new SQLiteEngine(getBaseContext());
        
        usercode=Get_userinfo.Getusercode(this);

        // These must run before any handler message arrives, because messages 1, 3 and 4 use the
        // ad views, badge icons and adapter set up here.
        loadmainad();
        loadmenubutton();
        loadGridview();
        
        Intent serviceIntent=new Intent(this,Service_welcome.class);
        startService(serviceIntent);
        UpdateManager updateManager =new UpdateManager(this);
        updateManager.checkUpdate(false);
        // Assigned before checkRefreshTime is called below, because messages 2 and 3 call
        // onHeaderRefreshComplete on it.
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        // Any broadcast with this action exits the app through fun.Exit. It is unregistered in onDestroy.
        registerReceiver(closeReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent receivedIntent) {
				fun.Exit(context, User_Main.this);
			}
        	
        },new IntentFilter("com.dradeza.sdx.close"));
        
		checkRefreshTime();
		
		fun.runAlarm(this, Service_welcome.class,5);
		
  
         }
    
    /**
     * Reads the cached weather JSON. It expects a weatherinfo object with temp1, temp2 and
     * weather. For example, temp2 "10" and temp1 "18" display as "10~18". An empty cache or a
     * parse error leaves the views as they were.
     */
    private void updateWeatherUI() {
    	SQLiteEngine.GetSQLiteEnglie(this);
    	String wendu=SQLiteEngine.ReadSQLiteLog(this, "weather");
    	if(wendu!=null&&!wendu.equals("")){
    		try {
				JSONObject jsonObject=new JSONObject(wendu).getJSONObject("weatherinfo");
				weatherwd.setText(jsonObject.getString("temp2")+"~"+jsonObject.getString("temp1"));
				weatherimageView.setImageResource(fun.getWeatherIco(jsonObject.getString("weather")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}
    
    //刷新时检测网络的刷新次数
	private void checkRefreshTime() {
		// Runs on the calling thread before the worker starts. The worker then reads
		// ConfigAll.refreshtimeStrings, indices 0 to 8.
		sqLiteEngine.ReadAllRefreshTime();
		new Thread(){
			@Override
			public void run() {
				// Maps the nine keys to refreshtimeStrings indices 0 to 8, each URL-encoded as
				// UTF-8. If encoding failed partway, the map would hold only the keys put before
				// the failure.
				Map<String, String> nmap=new HashMap<String, String>();
				try {
					nmap.put("xyxw", URLEncoder.encode(ConfigAll.refreshtimeStrings[0], "utf-8"));
					nmap.put("xyzp", URLEncoder.encode(ConfigAll.refreshtimeStrings[1], "utf-8"));
					nmap.put("esjy", URLEncoder.encode(ConfigAll.refreshtimeStrings[2], "utf-8"));
					nmap.put("xhb", URLEncoder.encode(ConfigAll.refreshtimeStrings[3], "utf-8"));
					
					nmap.put("repost", URLEncoder.encode(ConfigAll.refreshtimeStrings[4], "utf-8"));
					
					nmap.put("allxhb", URLEncoder.encode(ConfigAll.refreshtimeStrings[5], "utf-8"));
					nmap.put("alltieba", URLEncoder.encode(ConfigAll.refreshtimeStrings[6], "utf-8"));
					nmap.put("allesjy", URLEncoder.encode(ConfigAll.refreshtimeStrings[7], "utf-8"));
					nmap.put("allswzl", URLEncoder.encode(ConfigAll.refreshtimeStrings[8], "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				HttpDownloader downloader = new HttpDownloader();
				// The weather answer is stored under the weather key only when it is non-empty, so
				// a failed download keeps the previous cache for updateWeatherUI.
				String wendu=downloader.download(User_Main.this, apiurl.Weatherinfourl,null);
				if(!wendu.equals(""))
				SQLiteEngine.GetSQLiteEnglie(User_Main.this).UpdateSQLRefreshTime(wendu,"weather");
				
				Message msg=new Message();
				// This becomes message 2's payload, and the handler copes with a null result.
				msg.obj=fun.PullParserXmlString(getBaseContext(),apiurl.CheckRefreshTimeurl, nmap,"listrefresh");
				
				// Only when a user code is stored. refreshtimeTAB.result() runs, then a second
				// request adds action and usercode to the same map. Its return is not kept, and
				// message 4 reads the refreshtimeTAB fields instead.
				if(!Get_userinfo.Getusercode(getBaseContext()).equals("")){
					refreshtimeTAB.result();
					nmap.put("action", "grzx");
					nmap.put("usercode", Get_userinfo.Getusercode(getBaseContext()));
					fun.PullParserXmlString(getBaseContext(),apiurl.CheckRefreshTimeurl, nmap,"grzx");
				}
				// Sent only after both requests finish, so message 4, chained from message 2, sees
				// the personal results.
				msg.what=2;
				User_Main.this.mHandler.sendMessage(msg);
			}
			
		}.start();
	}

	/**
	 * Wires the ad image and close button, then fetches the ad only when fun.checkNet reports a
	 * connection. Without a connection no thread starts and no message 1 arrives.
	 */
	private void loadmainad(){
		list_ad_imageview=(RelativeLayout) findViewById(R.id.list_ad_imageview);
		imageView_adList_box=(ImageView) findViewById(R.id.imageView_adList_box);
		imageView_adList_box.setOnClickListener(this);
		imageView_adClose_button=(ImageView) findViewById(R.id.imageView_adClose_button);
		imageView_adClose_button.setOnClickListener(this);		
		if(fun.checkNet(this)){
			new Thread(){
				@Override
				public void run() {
					// Each thread keeps its own request and answer; the answer reaches the UI thread
					// with message 1, which sets resultstr for loadmenuUI and onClick.
					HashMap<String, String> loadmap=new HashMap<String, String>();
					loadmap.put("ssid","51");
					loadmap.put("tab","page");
					loadmap.put("c","1");
					Result_str adstr=fun.PullParserXmlString(User_Main.this,apiurl.getlistclassurl, loadmap,"homead");
					
					// Message 1 is sent only when the ad exists with a non-empty image URL.
					// Otherwise the ad area stays as the layout left it.
					if(adstr!=null&&adstr.home_ad!=null&&!adstr.home_ad.imgurl.equals("")){
						mHandler.obtainMessage(1, adstr).sendToTarget();
					}
						
				}


			}.start();

		}
	}

    /**
     * Runs on message 1 after resultstr has been set, and loads the ad image sized to the screen
     * width through BitmapManager.
     */
    private void loadmenuUI() {
    	list_ad_imageview.setVisibility(View.VISIBLE);
		BitmapManager.INSTANCE.loadBitmapMatrix(resultstr.home_ad.imgurl, imageView_adList_box, Utils.getScreenWidth(this), 80, 0);
	}


	/**
	 * The two badge icons found here are what messages 3 and 4 show or hide.
	 */
	private void loadmenubutton(){
		menu_box1=(LinearLayout) findViewById(R.id.menu_box1);
		menu_box2=(LinearLayout) findViewById(R.id.menu_box2);
		menu_box3=(LinearLayout) findViewById(R.id.menu_box3);
		menu_box4=(LinearLayout) findViewById(R.id.menu_box4);
		xhb_button_ico=(ImageView) findViewById(R.id.xhb_button_ico);
		grzx_button_ico=(ImageView) findViewById(R.id.grzx_button_ico);
		menu_box1.setOnClickListener(this);
		menu_box2.setOnClickListener(this);
		menu_box3.setOnClickListener(this);
		menu_box4.setOnClickListener(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Set_menu opens on every call, once per press of the menu key. Returning false keeps
		// the system options menu from showing.
		Intent intent=new Intent(this,Set_menu.class);
		startActivity(intent);
		return false;
	}

	/**
	 * The adapter keeps the refreshICO array it gets here. Message 3 calls notifyDataSetChanged to
	 * redraw the grid from it.
	 */
	private void loadGridview() {
		gridView=(MyGridView) this.findViewById(R.id.gridView1);
		adapter=new User_Main_adpter_New(this, refreshICO);
		gridView.setAdapter(adapter);
	}

	public void onClick(View v) {
		
		Intent intent=new Intent();
		// The blackboard badge is cleared as soon as that section opens.
		if(v==menu_box2){
			xhb_button_ico.setVisibility(View.GONE);
			intent.setClass(this,Black_board.class);
			startActivity(intent);
		}
		else if(v==menu_box3){
			intent.setClass(this, Tieba_main.class);
			startActivity(intent);
		}else if(v==menu_box4){
			intent.setClass(this, List_user_info.class);
			intent.putExtra("usercode",Get_userinfo.Getusercode(this));
			// Started for result under 101010, so on return onActivityResult resends message 4 to
			// recheck the personal badge.
			startActivityForResult(intent,101010);
		}else if(v==imageView_adClose_button){
			list_ad_imageview.setVisibility(View.GONE);
		}else if(v==imageView_adList_box){
			// Opens the ad's page using the nclassid and id from the ad that message 1 delivered.
			if(resultstr.home_ad!=null){
				intent.setClass(this, Page_list.class);
				intent.putExtra("ssid",resultstr.home_ad.nclassid);
				intent.putExtra("id",resultstr.home_ad.id);
				intent.putExtra("tab","page");
				intent.putExtra("title","校园广告");
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code used for List_user_info in onClick.
		if(requestCode==101010){
			mHandler.sendEmptyMessage(4);
		}
	}

	
	@Override
	public void onBackPressed() {
		//后台执行
		this.moveTaskToBack(true);			
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A zero delay still posts the refresh to the UI queue, so it runs after the pull callback
		// returns. Both fetches then do their network work on their own threads.
		mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	checkRefreshTime();
            	loadmainad();
            }
        }, 0);
	}

   @Override
    protected void onPause() {
        // The analytics pause and resume calls are paired in onPause and onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }
	@Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

	
	
}
