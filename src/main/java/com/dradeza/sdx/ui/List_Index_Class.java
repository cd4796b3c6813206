/*
 * Shows the news list for one column, chosen by ssid and tab from the launching Intent, and keeps
 * it up to date. The first load reads the cached XML for the column from SQLite and passes it,
 * with the request map, to fun.GetLoad_urlxmlString on a worker thread. The resulting Result_str
 * goes to mHandler, which stores fresh XML and binds the list on the main thread. Pull-to-refresh
 * puts newer rows at the top, and footer loading adds the next page at the bottom. Both run as
 * AsyncTasks that change the shared loadmap, page, datetime and data fields. A row tap opens
 * Page_list, and a finished publish (request code 213) reloads the list from page one.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeza.adapter.SearchAdapter;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.CustomListView;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.Title_string;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

public class List_Index_Class extends Activity implements View.OnClickListener{

	CustomListView listview;
	LinkedList<HashMap<String,String>> data;
	SearchAdapter adapter;
	Title_string title_string;
	LinearLayout nofind;
	ImageView btn_back;
	Button toprightbutton;
	HashMap<String,String> loadmap;
	/**
	 * Server updatetime from the last successful load, sent back on refresh to ask for newer rows;
	 * it starts empty, so a refresh before any load sends an empty time.
	 */
	String datetime="";
	String load_urlxmlString;
	/**
	 * Number of the last page added to the list; footer loading raises it before each request.
	 */
	int page=1;
	/**
	 * Key under which the refresh time is stored; it stays empty for columns other than 9, 2 and
	 * 6.
	 */
	String utypeString="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_view_mode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.topbar);
		
		title_string=new Title_string(getIntent());
		nofind=(LinearLayout)findViewById(R.id.nofind);
		// The refresh and footer tasks share this request map: a refresh sends only "datetime",
		// a footer load only "page", and the reload after publishing neither.
		loadmap=new HashMap<String,String>();
		loadmap.put("action", "listpl");
		loadmap.put("ssid", title_string.getSsid()+"");
    	loadmap.put("tab", title_string.getTab());
		
		//顶部
		loadtitlebar();
		//加载列表
		loadpltab();
		//添加下刷新帮助函数
		listviewadd();
		//根据栏目确定刷新时间的类型
		if(title_string.getSsid().equals("9")){
			utypeString="xyxw";
		}else if(title_string.getSsid().equals("2")){
			utypeString="xyzp";
		}else if(title_string.getSsid().equals("6")){
			utypeString="esjy";
			
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// 213 is the request code that onClick uses for the publish screen, so results from
			// any other activity are ignored.
			if(requestCode==213 ){
				//发布完成 刷新列表
				loadmap.remove("datetime");
				loadmap.remove("page");
				page=1;
				loadpltab();
			}
	}
	
	
	
	private void loadpltab(){//利用线程
		fun.Show(List_Index_Class.this, "加载中...");
		//从本地读取缓存的列表数据
		load_urlxmlString=SQLiteEngine.ReadSQLiteLog(this, title_string.getSQLtype());
		listview=(CustomListView)findViewById(R.id.listView1);
		new Thread(){
			public void run() {
				// The request blocks, so it runs off the UI thread, and only the Message comes
				// back to touch views.
				Message msg=fun.GetLoad_urlxmlString(List_Index_Class.this, apiurl.getlistclassurl, loadmap,load_urlxmlString,"news");
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	Result_str result_str =(Result_str)msg.obj;
        	switch (msg.what) {
			// Only a 10000 result carries XML to cache; an empty string is skipped so a good cache
			// is not overwritten. Other codes, such as the 10001 sent by refresh, go straight to
			// binding.
			case 10000:
				load_urlxmlString=result_str.loadxmlString;
				if(!load_urlxmlString.equals("")){
						SQLiteEngine sqLiteEngine=SQLiteEngine.GetSQLiteEnglie(List_Index_Class.this);
				    	sqLiteEngine.RefreshTimeDataAction(title_string.getSQLtype(),load_urlxmlString,"add");
				}
				break;
			}
        	SetListViewDate(result_str);
        }
    };
	
    private void SetListViewDate(Result_str resultstr){
    	// Paired with the fun.Show call in loadpltab, so it runs for every result, including
    	// errors.
    	fun.Cancel();
		// There are three outcomes: success, which requires an empty resultNum and a list,
		// replaces data with a new adapter; a server description shows as a toast and leaves the
		// list as it is; anything else shows the nofind panel.
		if(resultstr!=null&&resultstr.resultNum.equals("")  && resultstr.Get_list_pl!=null  ){
				nofind.setVisibility(View.GONE);
				data=resultstr.Get_list_pl;
				datetime=resultstr.updatetime;
				SQLiteEngine sqLiteEngine=SQLiteEngine.GetSQLiteEnglie(List_Index_Class.this);
	    		sqLiteEngine.UpdateSQLRefreshTime(datetime,utypeString);
				// The key array and the view-id array are matched by position (imgurl to image,
				// title to title, and so on), so the two must change together.
				adapter=new SearchAdapter(List_Index_Class.this, data, R.layout.item_index_class,
						new String[]{"imgurl","title","newsdate","newstj","about","clicknum","renum"},
						new int[]{R.id.index_class_image,R.id.index_class_title
						,R.id.index_class_newsdate ,R.id.newstj,R.id.index_class_about,R.id.clicknum,R.id.renum},15);
		    	listview.setAdapter(adapter);
			}else if(resultstr!=null && !resultstr.resultNumDesc.equals("")) {
				Toast.makeText(this, resultstr.resultNumDesc, Toast.LENGTH_SHORT).show();
			}else{
				showNofind();
			}
			
    }
    //如果没有数据 或者 出错 需要显示空白提示
    private void showNofind(){
    	nofind.setVisibility(View.VISIBLE);
	}
    
    
    

	@Override
	public void onClick(View v) {
		
		// toprightbutton is only set for columns 6 and 7, so elsewhere this branch never matches.
		if(v==toprightbutton){
			Intent intent = new Intent();
			intent.setClass(this, Reply_Post.class);
			intent.putExtra("id", title_string.getId());
			intent.putExtra("ssid", title_string.getSsid());
			intent.putExtra("tab", title_string.getTab());
			intent.putExtra("utype", "sendnews");
			startActivityForResult(intent, 213);
		}else if(v==btn_back){
			finish();
		}
		
	}
	private void loadtitlebar(){
		title_string=new Title_string(getIntent());
		TextView textView=(TextView)findViewById(R.id.titlebarview);
		textView.setText(title_string.getTitle());
		
		ImageView img=(ImageView)findViewById(R.id.topbar_back);
		img.setVisibility(View.VISIBLE);
		img.setOnClickListener(this);
		
		btn_back=(ImageView)findViewById(R.id.topbar_back);
		btn_back.setOnClickListener(this);
		if(title_string.getSsid().equals("6") || title_string.getSsid().equals("7")){//这两个栏目需要显示我要发布
			toprightbutton=(Button)findViewById(R.id.topbar_button);
			toprightbutton.setVisibility(View.VISIBLE);
			toprightbutton.setText("我要发布");
			toprightbutton.setOnClickListener(this);
		}
	}
	private void listviewadd(){

		//刷新监听下拉刷新
		listview.setOnRefreshListner(new CustomListView.OnRefreshListner() {
			
			
			@Override
			public void onRefresh() {
				AsyncTask<Void, Void, LinkedList<HashMap<String,String>>> task = new AsyncTask<Void, Void, LinkedList<HashMap<String,String>>>() {
					
					@Override
					protected LinkedList<HashMap<String,String>> doInBackground(
							Void... params) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// The last known update time is sent UTF-8 URL-encoded, without a page.
							loadmap.remove("page");
							loadmap.put("datetime",URLEncoder.encode(datetime,"utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					
						// Runs synchronously on the AsyncTask's background thread.
						Result_str result_str=fun.PullParserXmlString(List_Index_Class.this, apiurl.getlistclassurl,loadmap,"news");
						//更新最后下刷新时间
						if(result_str!=null&&result_str.resultNumDesc.equals("") ){
							datetime=result_str.updatetime;
							SQLiteEngine sqLiteEngine=SQLiteEngine.GetSQLiteEnglie(List_Index_Class.this);
								sqLiteEngine.UpdateSQLRefreshTime(datetime,utypeString);
					    	}
						if(result_str==null){
							return null;
						}
						// 还没有列表时（首次加载失败），这次结果按首次加载显示
						if(data==null){
							// Sends 10001 so mHandler skips caching and SetListViewDate builds the
							// first adapter; returning null keeps onPostExecute away from the
							// still-null data and adapter.
							mHandler.obtainMessage(10001, result_str).sendToTarget();
							return null;
						}
						return result_str.Get_list_pl;
					}
					@Override
					protected void onPostExecute(
							LinkedList<HashMap<String, String>> result) {
						
						if(result!=null){
							// Inserting at index 0 keeps the returned order above the existing
							// rows.
							data.addAll(0,result);
							adapter.notifyDataSetChanged();
						}
						// This runs even on a null result so the pull header always resets.
						listview.onRefreshComplete();
						super.onPostExecute(result);
					}
					
				};
				task.execute();
			}
		});
		
		  // A single footer view is reused for every load: addFoot attaches it and onPostExecute
		  // removes it.
		  final  View footer = View.inflate(this, R.layout.footer, null);  
		listview.setOnAddFootListener(new CustomListView.OnAddFootListener() {
			
			@Override
			public void addFoot() {
				listview.addFooterView(footer);
			}
		});
		
		listview.setOnFootLoadingListener(new CustomListView.OnFootLoadingListener() {
			
			@Override
			public void onFootLoading() {
				AsyncTask<Void, Void, LinkedList<HashMap<String,String>>> task = new AsyncTask<Void, Void, LinkedList<HashMap<String,String>>>() {
					
					@Override
					protected LinkedList<HashMap<String,String>> doInBackground(
							Void... params) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						//加载下一页
						page++;
						// Dropping datetime keeps a refresh's time out of a page request, because
						// the two tasks share loadmap.
						loadmap.remove("datetime");
						loadmap.put("page", page+"");
						//得到的结果默认也是传回新闻list结果
						Result_str result_str=fun.PullParserXmlString(List_Index_Class.this, apiurl.getlistclassurl,loadmap, "news");
						// 没有应答时页码退回，下次还加载这一页
						if(result_str==null){
							page--;
							return null;
						}
						return result_str.Get_list_pl;
					}
					@Override
					protected void onPostExecute(
							LinkedList<HashMap<String, String>> result) {
						// An empty page changes nothing, but the footer is still cleared below.
						if (result != null && result.size() > 0) {
							data.addAll(result);
							adapter.notifyDataSetChanged();
						}
						// Loading is marked complete and the footer removed whatever came back.
						listview.onFootLoadingComplete();
						//结束后移除脚布局
						listview.removeFooterView(footer);
						super.onPostExecute(result);
					}
					
				};
				task.execute();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView listView = (ListView) parent; 
				HashMap<String,String> map=(HashMap<String, String>) listView.getItemAtPosition(position);
				// 下拉头和加载中的页脚不是记录
				if(map==null){
					return;
				}
				Intent intent=new Intent();
				intent.setClass(List_Index_Class.this, Page_list.class);
				intent.putExtra("title",title_string.getTitle());
				// Concatenating with "" turns a missing id into the text "null" instead of null.
				intent.putExtra("id",map.get("id")+"");
				intent.putExtra("ssid",title_string.getSsid());
				intent.putExtra("tab",title_string.getTab());
				startActivity(intent);
			}
			
		});
	}
	


}
