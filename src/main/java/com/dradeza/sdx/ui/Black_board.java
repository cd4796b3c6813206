/*
 * Lists posts for one fixed board in a pull-to-refresh CustomListView. A background thread sends
 * the shared request map together with the cached XML from SQLite, and mHandler passes the result
 * to SetListViewDate on the UI thread, which builds the adapter. Pull-to-refresh puts newer posts
 * at the top using datetime, and footer loading adds further pages at the bottom using page. The
 * top-right button opens Reply_Post for a result; RESULT_OK resets paging and reloads. Tapping a
 * row opens List_pl with that post's fields.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeza.adapter.SearchAdapter;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.CustomListView;
import com.dradeza.sdx.obj.CustomListView.OnAddFootListener;
import com.dradeza.sdx.obj.CustomListView.OnFootLoadingListener;
import com.dradeza.sdx.obj.CustomListView.OnRefreshListner;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.Title_string;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

public class Black_board extends Activity implements OnClickListener {
	/**
	 * The board's fixed identity. Its id, ssid and tab go into every request, its SQL type keys
	 * the cache, and its title goes into the intents for List_pl and Reply_Post.
	 */
	Title_string title_string = new Title_string("38", "小黑板", "47", "news", "");

	Button toprightbutton;
	ImageView btn_back;
	HashMap<String, String> loadmap;
	String load_urlxmlString;

	CustomListView listview;
	SearchAdapter adapter;
	LinkedList<HashMap<String, String>> data;

	
	/**
	 * The server's updatetime from the last load, or from the last refresh whose resultNumDesc was
	 * empty; a refresh asks only for posts newer than it.
	 */
	String datetime = "";
	/**
	 * Footer loading asks for page + 1. A reload from onActivityResult resets this to 1.
	 */
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_view_mode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
		// loadmap is shared by the initial load, refresh and footer loading. A refresh sends only
		// "datetime", a footer load only "page", and a reload from onActivityResult neither.
		loadmap = new HashMap<String, String>();
		loadmap.put("action", "listpl");
		loadmap.put("id", title_string.getId() + "");
		loadmap.put("ssid", title_string.getSsid() + "");
		loadmap.put("tab", title_string.getTab());

		// listviewadd must run after loadpltab, because loadpltab is what looks up the listview
		// that listviewadd wires.
		loadtitlebar();
		loadpltab();
		listviewadd();

	}

	private void loadpltab() {
		// The cached XML is read on the UI thread before the worker starts and is passed into the
		// request.
		load_urlxmlString = SQLiteEngine.ReadSQLiteLog(this, title_string.getSQLtype());
		listview = (CustomListView) findViewById(R.id.listView1);
		// The progress dialog shown here is dismissed by fun.Cancel at the start of
		// SetListViewDate.
		fun.Show(this, "加载中...");
		new Thread() {
			@Override
			public void run() {
				Message msg = fun.GetLoad_urlxmlString(Black_board.this, apiurl.ReplySubmiturl, loadmap, load_urlxmlString, "pl");
				// The Handler field was created on the UI thread, so the result is handled where
				// views can be touched.
				mHandler.sendMessage(msg);
			}
		}.start();

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Result_str result_str = (Result_str) msg.obj;
			switch (msg.what) {
			// Only a 10000 message whose string is non-empty writes the XML to the cache. Any
			// other code, including the 10001 sent from a refresh, goes straight to display.
			case 10000:
				load_urlxmlString = result_str.loadxmlString;
				if (!load_urlxmlString.equals("")) {
					// 保存到数据库
					SQLiteEngine.GetSQLiteEnglie(Black_board.this);
					SQLiteEngine.RefreshTimeDataAction(title_string.getSQLtype(), load_urlxmlString, "add");
				}
			}
			SetListViewDate(result_str);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any RESULT_OK result triggers a full reload.
		if (resultCode == RESULT_OK) {
		   loadmap.remove("datetime");
		   loadmap.remove("page");
		   page = 1;
		   loadpltab();
		}
	}

	private void SetListViewDate(Result_str result_str) {
		fun.Cancel();
		// 加载数据
		if (result_str.Get_list_pl != null && result_str.resultNum.equals("")) {
			// The "xhb" key here is the same one that a refresh updates.
			SQLiteEngine.GetSQLiteEnglie(this).UpdateSQLRefreshTime(result_str.updatetime, "xhb");// 修改时间数据库
			datetime = result_str.updatetime;
			if (result_str.Get_list_pl != null) {
				data = result_str.Get_list_pl;
				// Keys and view ids pair by position, so pltxt fills item_black_pltxt, img fills
				// item_black_img, and so on through renum to renum.
				adapter = new SearchAdapter(this, data, R.layout.item_black_board, new String[] { "pltxt", "img", "userimg", "pltime", "username", "renum" }, new int[] {
						R.id.item_black_pltxt, R.id.item_black_img, R.id.usericoimg, R.id.item_black_pltime, R.id.item_black_username, R.id.renum }, 15);
				listview.setAdapter(adapter);
			}
		} else if (!result_str.resultNumDesc.equals("")) {
			Toast.makeText(this, result_str.resultNumDesc, Toast.LENGTH_SHORT).show();
		} else {
			setContentView(R.layout.nofind);
		}
	}

	private void loadtitlebar() {
		TextView textview = (TextView) findViewById(R.id.titlebarview);
		textview.setText(title_string.getTitle());

		ImageView imageview = (ImageView) findViewById(R.id.topbar_back);
		imageview.setVisibility(View.VISIBLE);
		imageview.setOnClickListener(this);

		btn_back = (ImageView) findViewById(R.id.topbar_back);
		btn_back.setOnClickListener(this);

		toprightbutton = (Button) findViewById(R.id.topbar_button);
		toprightbutton.setVisibility(View.VISIBLE);
		toprightbutton.setText("发布新鲜事");
		toprightbutton.setOnClickListener(this);

	}

	private void listviewadd() {
		listview.setOnRefreshListner(new OnRefreshListner() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, LinkedList<HashMap<String, String>>>() {
					@Override
					protected LinkedList<HashMap<String, String>> doInBackground(Void... params) {
						try {
							// Each refresh waits 1.5 seconds before sending its request.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							loadmap.remove("page");
							loadmap.put("datetime", URLEncoder.encode(datetime, "utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Result_str result_str = fun.PullParserXmlString(Black_board.this, apiurl.ReplySubmiturl, loadmap, "pl");

						// Only resultNumDesc is checked here, so a reply with an empty description
						// moves datetime forward even if its list is null.
						if (result_str != null && result_str.resultNumDesc.equals("")) {
							datetime = result_str.updatetime;
							SQLiteEngine.GetSQLiteEnglie(Black_board.this).UpdateSQLRefreshTime(datetime, "xhb");
						}
						if (result_str == null) {
							return null;
						}
						// With no list shown yet, the answer is shown as the first load's would be.
						if (data == null) {
							mHandler.obtainMessage(10001, result_str).sendToTarget();
							return null;
						}
						return result_str.Get_list_pl;
					}

					protected void onPostExecute(LinkedList<HashMap<String, String>> result) {
						if (result != null) {
							// Newer posts go in at index 0, keeping the order in which the server
							// returned them.
							data.addAll(0, result);
							adapter.notifyDataSetChanged();
						}
						listview.onRefreshComplete();
						super.onPostExecute(result);
					}
				}.execute();
			}

		});

		final View footer = View.inflate(this, R.layout.footer, null);
		listview.setOnAddFootListener(new OnAddFootListener() {
			@Override
			public void addFoot() {
				// The same footer instance is added for each load and removed in onPostExecute, so
				// it is never attached twice.
				listview.addFooterView(footer);
			}
		});

		listview.setOnFootLoadingListener(new OnFootLoadingListener() {
			@Override
			public void onFootLoading() {
				new AsyncTask<Void, Void, LinkedList<HashMap<String, String>>>() {
					@Override
					protected LinkedList<HashMap<String, String>> doInBackground(Void... params) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// page advances before the request and goes back when no answer came.
						page = page + 1;
						loadmap.remove("datetime");
						loadmap.put("page", page + "");
						Result_str result_str = fun.PullParserXmlString(Black_board.this, apiurl.ReplySubmiturl, loadmap, "pl");
						if (result_str == null) {
							page = page - 1;
							return null;
						}
						return result_str.Get_list_pl;
					}

					protected void onPostExecute(LinkedList<HashMap<String, String>> result) {
						if (result != null) {
							// Older posts are appended after the current ones.
							data.addAll(result);
							adapter.notifyDataSetChanged();
						}
						listview.onFootLoadingComplete();
						// The footer comes off after every load, whether or not anything arrived.
						listview.removeFooterView(footer);
						super.onPostExecute(result);
					}
				}.execute();
			}

		});

		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ListView listView = (ListView) parent;
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) listView.getItemAtPosition(position);
				// The pull header and the loading footer are rows without a record.
				if (map == null) {
					return;
				}
				// The tapped post's fields travel as the "louzhustr" bundle alongside the id.
				Bundle buffer = new Bundle();
				buffer.putString("id", map.get("id"));
				buffer.putString("pltxt", map.get("pltxt"));
				buffer.putString("img", map.get("img"));
				buffer.putString("userimg", map.get("userimg"));
				buffer.putString("pltime", map.get("pltime"));
				buffer.putString("usercode", map.get("usercode"));
				buffer.putString("username", map.get("username"));
				buffer.putString("renum", map.get("renum"));

				Intent intent = new Intent();
				intent.setClass(Black_board.this, List_pl.class);
				intent.putExtra("title", title_string.getTitle());
				intent.putExtra("id", map.get("id") + "");
				intent.putExtra("ssid", title_string.getSsid());
				// This intent carries the tab "xhb", not the board's own tab, which is used for
				// requests and for Reply_Post.
				intent.putExtra("tab", "xhb");
				intent.putExtra("louzhustr", buffer);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view == btn_back) {
			this.finish();
		} else if (view == toprightbutton) {
			Intent aIntent = new Intent();
			aIntent.setClass(this, Reply_Post.class);
			aIntent.putExtra("id", title_string.getId());
			aIntent.putExtra("ssid", title_string.getSsid());
			aIntent.putExtra("title", title_string.getTitle());
			aIntent.putExtra("tab", title_string.getTab());
			aIntent.putExtra("utype", "black_board");
			// Request code 212. The outcome returns through onActivityResult.
			startActivityForResult(aIntent, 212);
		}
	}

}
