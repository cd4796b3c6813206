/*
 * Shows one user's posts of the kind named by the "action" extra in a pull-to-refresh list, and
 * opens a detail screen when a row is tapped. onCreate puts action and usercode into loadmap. A
 * worker thread then fetches the first result into resultstr and posts message 1 to mHandler,
 * whose SetListViewDate builds the adapter over the shared data list. Pull-down refresh sends the
 * last updatetime as datetime and prepends what comes back; foot loading sends an incremented page
 * and appends it. Both reuse loadmap, so each removes the other's key before its request.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeza.adapter.User_Post_adpter;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.CustomListView;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.Title_string;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class List_user_post extends Activity implements View.OnClickListener {

	String action;
	String usercode;
	/**
	 * Request parameters shared by the first load, refresh and foot loading; action and usercode
	 * stay fixed, while page and datetime are swapped by whichever request ran last.
	 */
	Map<String, String> loadmap = new HashMap<String, String>();
	CustomListView listview;
	User_Post_adpter adpter;
	Result_str resultstr;
	LinkedList<HashMap<String, String>> data;
	private ImageView imageView;
	int CountNum;
	/**
	 * The first load sends no page key, so the first foot load increments this from 1 and asks for
	 * page 2.
	 */
	int page = 1;
	/**
	 * Server updatetime of the latest successful fetch, stored in SQLite per action and sent
	 * URL-encoded as UTF-8 by pull-down refresh.
	 */
	String datetime = "";

	private Title_string title_string;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 使用自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_view_mode);
		// 注意该方法一定要在setContentView之后执行，否则没有效果
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
		action = getIntent().getStringExtra("action");
		usercode = getIntent().getStringExtra("usercode").trim();
		loadmap.put("action", action);
		loadmap.put("usercode", usercode);
		listview = (CustomListView) findViewById(R.id.listView1);
		loadtitlebar();
		loadpltab();
		listviewadd();
	}

	private void loadpltab() {
		fun.Show(List_user_post.this, "加载中...");
		new Thread() {
			public void run() {
				android.os.Message msg = new android.os.Message();
				// The fetch runs off the UI thread and stores its result in the resultstr field
				// rather than in the message, so message 1 only tells the main thread to read that
				// field; the dialog shown above is cancelled there.
				resultstr = fun.PullParserXmlString(
						List_user_post.this, apiurl.GetuserPosturl,
						loadmap, "userpost");
				msg.what = 1;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// No sender sets msg.obj; SetListViewDate ignores it and reads resultstr.
				SetListViewDate(msg.obj);
				break;
			}
		};
	};

	private void SetListViewDate(Object obj) {
		fun.Cancel();
		// Success needs a non-null result, an empty resultNum and a non-empty list; otherwise a
		// non-empty resultNumDesc is shown as a toast and the list is left as it was.
		if (resultstr != null && resultstr.Get_list_pl != null && resultstr.resultNum.equals("")
				&& resultstr.Get_list_pl.size() != 0) {
			datetime = resultstr.updatetime;
			SQLiteEngine.GetSQLiteEnglie(List_user_post.this).UpdateSQLRefreshTime(datetime,action);
			// data becomes the list that the adapter displays and that refresh and foot loading
			// later grow in place.
			data = resultstr.Get_list_pl;
			adpter = new User_Post_adpter(this, data,
					R.layout.item_user_post, new String[] { "pltxt",
							"pltime" }, new int[] {
							R.id.user_post_pltxt,
							R.id.user_post_pltime },usercode,action);
			listview.setAdapter(adpter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ListView listView = (ListView) parent;
					@SuppressWarnings("unchecked")
					HashMap<String,String> map = (HashMap<String,String>) listView.getItemAtPosition(position);
					// 下拉头和加载中的页脚不是记录
					if (map == null) {
						return;
					}
					//更新刷新状态
					SQLiteEngine.RefreshTimeDataAction(action,refreshtimeTAB.updatetime,"add");
					Intent intent = new Intent();
					intent.putExtra("title",map.get("title"));
					// Each action chooses the target screen and extras: repost, allxhb, alltieba
					// and retieba open List_pl, allesjy and allswzl open Page_list, and an
					// unmatched action only redraws the adapter.
					if (action.equals("repost")) {
						intent.putExtra("tab", "page");
						if(map.get("tab").equals("news")){
							intent.putExtra("id",map.get("id"));
							Bundle buffer = new Bundle();
							buffer.putString("id",map.get("id"));
							buffer.putString("pltxt",map.get("pltxt"));
							buffer.putString("img",map.get("imgurl"));
							buffer.putString("userimg",map.get("userimg"));
							buffer.putString("pltime",map.get("pltime"));
							buffer.putString("usercode",map.get("usercode"));
							buffer.putString("username",map.get("username"));
							intent.putExtra("louzhustr", buffer);
						}
						// 页面列表不需要ID
						intent.putExtra("id", "");
						// The id set in the news branch above is overwritten with an empty string
						// before launch, so only louzhustr carries the row id.
						intent.putExtra("ssid", map.get("ssid"));
						intent.setClass(List_user_post.this, List_pl.class);
						startActivity(intent);
						// Drops the tapped row id from the static grnewspl list after launching
						// the comment list.
						refreshtimeTAB.grnewspl = remove_refreshtimeTAB(map.get("id"),refreshtimeTAB.grnewspl);
					} else if(action.equals("allxhb")){
						refreshtimeTAB.grxhb = remove_refreshtimeTAB(map.get("id"),refreshtimeTAB.grxhb);
						intent.putExtra("tab", "xhb");
						// 校花帮的ssid为47
						intent.putExtra("ssid", "47");
						if(map.get("tab").equals("xhb")){
							Bundle buffer = new Bundle();
							buffer.putString("loadlouzhustr","true");
							intent.putExtra("louzhustr", buffer);
							// For xhb rows the row's ssid is sent as the id, while ssid itself is
							// fixed above.
							intent.putExtra("id", map.get("ssid"));
						}else if(map.get("tab").equals("news")){
							intent.putExtra("id",map.get("id"));
							Bundle buffer = new Bundle();
							buffer.putString("id",map.get("id"));
							buffer.putString("pltxt",map.get("pltxt"));
							buffer.putString("img",map.get("imgurl"));
							buffer.putString("userimg",map.get("userimg"));
							buffer.putString("pltime",map.get("pltime"));
							buffer.putString("usercode",map.get("usercode"));
							buffer.putString("username",map.get("username"));
							intent.putExtra("louzhustr", buffer);
						}
						intent.setClass(List_user_post.this,
								List_pl.class);
						startActivity(intent);
					} else if(action.equals("alltieba")) {
						refreshtimeTAB.grtieba = remove_refreshtimeTAB(map.get("id"),refreshtimeTAB.grtieba);
						intent.putExtra("id",map.get("id"));
						intent.putExtra("ssid",map.get("ssid"));
						intent.putExtra("tab","tieba");
						Bundle buffer = new Bundle();
						buffer.putString("loadlouzhustr","true");
						intent.putExtra("louzhustr",buffer);
						intent.setClass(List_user_post.this, List_pl.class);
						startActivity(intent);
					}else if(action.equals("retieba")) {
						// retieba sends the row's ssid as both id and ssid and, unlike the other
						// branches, removes nothing from refreshtimeTAB.
						intent.putExtra("id",map.get("ssid"));
						intent.putExtra("ssid",map.get("ssid"));
						intent.putExtra("tab","tieba");
						Bundle buffer = new Bundle();
						buffer.putString("loadlouzhustr","true");
						intent.putExtra("louzhustr",buffer);
						intent.setClass(List_user_post.this, List_pl.class);
						startActivity(intent);
					}else if(action.equals("allesjy") || action.equals("allswzl")){
						if(action.equals("allesjy")){
							refreshtimeTAB.gresjy = remove_refreshtimeTAB(map.get("id"),refreshtimeTAB.gresjy);
						} else {
							refreshtimeTAB.grswzl = remove_refreshtimeTAB(map.get("id"),refreshtimeTAB.grswzl);
						}
						intent.putExtra("id", map.get("id"));
						intent.putExtra("ssid", map.get("ssid"));
						intent.putExtra("tab", "news");
						intent.setClass(List_user_post.this, Page_list.class);
						startActivity(intent);
					}
					adpter.notifyDataSetChanged();
				}
				// Scans by index and removes entries equal to id from the passed list itself; for
				// example ["5","7"] with id "7" becomes ["5"], while ["7"] becomes empty and is
				// returned as null, so the static field is set to null. A null list is returned as
				// is.
				private ArrayList<String> remove_refreshtimeTAB(String id, ArrayList<String> list) {
					if(list!=null){
						for(int i = 0;i<list.size();i++){
							if(list.get(i).equals(id)){
								list.remove(i);
							}
						}
						if(list.size()==0){
							list = null;
						}
						return list;
					}else {
						return list;
					}
				}
			});
		} else if (resultstr != null && !(resultstr.resultNumDesc.equals(""))) {
			Toast.makeText(List_user_post.this, resultstr.resultNumDesc,
					Toast.LENGTH_SHORT).show();
		} else {
			// 没有应答或没有记录：列表留空
		}
	}

	private void loadtitlebar() {
		// Title上的标题
		TextView textView = (TextView) findViewById(R.id.titlebarview);
		textView.setText("所有列表");

		imageView = (ImageView) findViewById(R.id.topbar_back);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == imageView) {
			finish();
		}

	}

	private void listviewadd() {
		// 下拉
		listview.setOnRefreshListner(new CustomListView.OnRefreshListner() {

			@Override
			public void onRefresh() {
				// doInBackground only fetches; data and the adapter are changed in onPostExecute
				// on the UI thread.
				new AsyncTask<Void, Void, LinkedList<HashMap<String, String>>>() {

					@Override
					protected LinkedList<HashMap<String, String>> doInBackground(
							Void... params) {
						try {
							// 操作比较快的话休眠一下，让用户感觉逼真一点
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// 最新为最大时间，下拉刷新不带页码
							loadmap.remove("page");
							loadmap.put("datetime",
									URLEncoder.encode(datetime, "utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// 获取新数据也需要解析，所以最好用统一的方法获取
						Result_str result_str = fun.PullParserXmlString(
								List_user_post.this, apiurl.GetuserPosturl,
								loadmap, "userpost");
						if (result_str == null) {
							return null;
						}
						// 还没有列表时（首次加载没有记录），这次结果按首次加载显示
						if (data == null) {
							resultstr = result_str;
							// With no list yet, this result goes through the first-load path, and
							// returning null makes onPostExecute skip merging but still end the
							// refresh.
							mHandler.sendEmptyMessage(1);
							return null;
						}
						// 重新刷新更新时间
						datetime = result_str.updatetime;
						SQLiteEngine.GetSQLiteEnglie(List_user_post.this).UpdateSQLRefreshTime(datetime,action);
						return result_str.Get_list_pl;
					}

					@Override
					protected void onPostExecute(
							LinkedList<HashMap<String, String>> result) {
						if (result != null && result.size() > 0) {
							// Inserting at index 0 puts the new batch above the rows already
							// shown, keeping the batch's own order.
							data.addAll(0, result);
							adpter.notifyDataSetChanged();
						}
						// 本次刷新无论是否加载到数据，都需要回调该方法，为了告知listview
						listview.onRefreshComplete();
						super.onPostExecute(result);
					}

				}.execute();
			}
		});

		// 添加底部加载进度条
		final View footer = View.inflate(List_user_post.this, R.layout.footer,
				null);
		listview.setOnAddFootListener(new CustomListView.OnAddFootListener() {

			@Override
			public void addFoot() {
				// The footer is inflated once and reused on every foot load; onPostExecute removes
				// it again.
				listview.addFooterView(footer);
			}
		});

		// 加载更多数据
		listview.setOnFootLoadingListener(new CustomListView.OnFootLoadingListener() {

			@Override
			public void onFootLoading() {
				// 执行线程去加载更多数据
				new AsyncTask<Void, Void, LinkedList<HashMap<String, String>>>() {

					@Override
					protected LinkedList<HashMap<String, String>> doInBackground(
							Void... params) {
						try {
							// 操作比较快的话休眠一下，让用户感觉逼真一点
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// 获取更多的数据也需要解析，所以最好用统一的方法获取
						page++;
						// Removing datetime makes this a paged request rather than the time-based
						// one that refresh sends.
						loadmap.remove("datetime");
						loadmap.put("page", page + "");
						Result_str result_str = fun.PullParserXmlString(
								List_user_post.this, apiurl.GetuserPosturl,
								loadmap, "userpost");
						// 没有应答时页码退回，下次还加载这一页
						if (result_str == null) {
							page--;
							return null;
						}
						return result_str.Get_list_pl;
					}

					@Override
					protected void onPostExecute(
							LinkedList<HashMap<String, String>> result) {
						// 加载回来的数据不需要合并，直接添加到集合中，更新
						if (result != null) {
							// Any non-null result is appended at the end, including an empty one,
							// which only triggers a redraw.
							data.addAll(result);
							adpter.notifyDataSetChanged();
						}
						// 本次加载无论是否加载到数据，都把底部隐藏
						listview.onFootLoadingComplete();
						// 把底部添加的进度条删除
						listview.removeFooterView(footer);
						super.onPostExecute(result);
					}

				}.execute();
			}
		});

	}
}
