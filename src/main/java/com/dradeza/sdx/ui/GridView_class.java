/*
 * Shows the classes under the title passed in the launching Intent as a grid. loadDate fetches on
 * a background thread, falls back to the cached XML when the fetch returns empty, and parses
 * either one into a Result_str. mHandler caches a fresh download and fills the grid. Tapping a
 * cell opens Page_list or List_Index_Class, depending on the cell's "webpage" value.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeza.adapter.SearchAdapter;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.Title_string;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class GridView_class extends Activity implements OnClickListener{
	private GridView gridView;  
	Title_string title_string;
	SearchAdapter adapter;
	LinkedList<HashMap<String, String>> data;
	ImageView imageView;
	String load_urlxmlString;
	ImageView btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.gridiew);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
        
        Intent miIntent=this.getIntent();
        // title, ssid, tab and the cache's SQL type all come from the launching intent's extras.
        title_string=new Title_string(miIntent);
        
        TextView textview = (TextView) findViewById(R.id.titlebarview);
        textview.setText(title_string.getTitle());
        btn_back = (ImageView) findViewById(R.id.topbar_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
        
		// The progress dialog is dismissed by fun.Cancel in SetListViewDate.
		fun.Show(this, "加载中...");
		loadDate();

	}
	
	private void loadDate() {
		gridView = (GridView) findViewById(R.id.gridView1);
		// The cache is read on the UI thread before the worker starts, to serve as the fallback.
		load_urlxmlString= SQLiteEngine.ReadSQLiteLog(this, title_string.getSQLtype());
		new Thread() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("ssid", title_string.getSsid() + "");
				map.put("tab", title_string.getTab());
				Message msg = new Message();
				
				String string = fun.LoadXmlString(GridView_class.this, apiurl.getnewsclassurl, map);
				// A non-empty download replaces the cached string and gives 10000. An empty one
				// gives 10001, and the cached copy is parsed instead.
				if (!string.equals("")) {
					load_urlxmlString = string;
					msg.what = 10000;
				} else {
					msg.what = 10001;
				}

				// Parsing happens on the worker thread in both cases, so only a ready Result_str
				// reaches the UI.
				msg.obj = fun.PullParserXmlString(load_urlxmlString, "newsclass");
				mHandler.sendMessage(msg);
			}

		}.start();
	}
	
	   private Handler mHandler = new Handler() {
			// dispatchMessage is overridden, so every message reaches SetListViewDate whatever its
			// what value.
			public void dispatchMessage(android.os.Message msg) {
				switch (msg.what) {
				case 10000:
					SQLiteEngine.GetSQLiteEnglie(GridView_class.this);
					// Only fresh downloads are written back, so the cache keeps the last
					// successful fetch.
					SQLiteEngine.RefreshTimeDataAction(title_string.getSQLtype(), load_urlxmlString, "add");
					break;
				}
				SetListViewDate(msg.obj);
			}
		};
		
		@SuppressWarnings("unchecked")
		private void SetListViewDate(Object obj) {
			Result_str result_str = (Result_str) obj;
			fun.Cancel();
			// 加载数据
			if (result_str.Get_list_pl != null&&result_str.resultNum.equals("")) {
				data = result_str.Get_list_pl;
				adapter = new SearchAdapter(this, data, R.layout.item_class, new String[] { "classname" }, new int[] { R.id.Gridview_textView1 }, 15);
				gridView.setAdapter(adapter);
			}else if(!result_str.resultNumDesc.equals("")){
				Toast.makeText(this, result_str.resultNumDesc, Toast.LENGTH_SHORT).show();
			}
			// The click listener is set after every load, even when no adapter was attached.
			gridView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					GridView clickedGrid = (GridView) parent;
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) clickedGrid.getItemAtPosition(position);
					Intent i=new Intent();
					// "page" opens Page_list; any other value opens List_Index_Class. Each cell's
					// map must contain "webpage".
					if(map.get("webpage").equals("page")){
						i.setClass(GridView_class.this, Page_list.class);	
					}else {
						i.setClass(GridView_class.this, List_Index_Class.class);
					}
					i.putExtra("title",map.get("classname") );
					// The tapped class's nclassid becomes the child screen's ssid.
					i.putExtra("ssid",map.get("nclassid"));
					i.putExtra("tab", title_string.getTab());
					startActivity(i);
				}
			});
		}

	@Override
	public void onClick(View v) {
	 if(v==btn_back){
		 this.finish();
	 }
		
	}

	
}
