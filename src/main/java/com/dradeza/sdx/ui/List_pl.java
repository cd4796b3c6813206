/*
 * Shows a list of replies fetched from apiurl.ReplySubmiturl, with an optional header for a lead
 * post that is held in title_string's louzhustr bundle. onCreate fills the shared loadmap, and
 * loadpltab reads a cached answer from SQLiteEngine and starts a thread whose Message goes to
 * mHandler. The handler stores the new answer and calls SetListViewDate, which builds the adapter
 * over data. Pull-to-refresh and footer loading run AsyncTasks that switch loadmap between a
 * datetime and a page key, then prepend or append to data. Tapping a row or the reply button
 * starts an activity with request code 2001, and its result reloads the list from page 1.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeza.adapter.ButtonAdpter;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.BitmapManager;
import com.dradeza.sdx.obj.CustomListView;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.Title_string;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

public class List_pl extends Activity implements OnClickListener {

    Result_str resultstr;
    /**
     * The list the adapter is built on. It stays null until SetListViewDate gets a non-empty
     * answer; refresh adds to its front and footer loads add to its end.
     */
    LinkedList<HashMap<String, String>> data;
    CustomListView listview;

    Title_string title_string;
    Button button;
    TextView index_count_num;
    ImageView imageView, index_listview_img_view, index_usericoimg;
    LinearLayout index_tie_box;
    /**
     * datetime holds the updatetime of the last accepted answer and is sent on pull-to-refresh;
     * load_urlxmlString holds the cached XML read from SQLite, then the XML of the newest answer.
     */
    String datetime = "", load_urlxmlString;
    /**
     * Last page loaded. Footer loads raise it before asking and lower it again when no answer
     * comes back.
     */
    int page = 1;
    /**
     * Reply count kept as text, because setCountNum inserts it into a label and the refresh code
     * parses it back to add new items.
     */
    String CountNum = "0";
    /**
     * Request parameters shared by the first load, refresh and footer loads. Which of datetime or
     * page is present decides the kind of request.
     */
    HashMap<String, String> loadmap = new HashMap<String, String>();
    ButtonAdpter adapter;
    /**
     * Row layout handed to the adapter. It only affects adapters built after it is set, so
     * setlouzhustr must run before SetListViewDate to change the rows.
     */
    int layout_item_list_pl = R.layout.item_list_pl;
    String
    titlebar = "查看回复";
    /**
     * Made while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views for the worker threads. what 2 carries the lead post, 10000 a first load and
     * 10001 a refresh that had no list to merge into.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Result_str t = (Result_str) msg.obj;
            switch (msg.what) {

            // The first item of the lead-post answer becomes the louzhustr bundle and the header
            // is redrawn. A null or empty answer changes nothing.
            case 2:
                if(t!=null){
                    if(t.Get_list_pl!=null){
                        if(t.Get_list_pl.size()>0){
                            Bundle buffer=new Bundle();
                            buffer.putString("id", t.Get_list_pl.getFirst().get("id"));
                            buffer.putString("pltxt", t.Get_list_pl.get(0).get("pltxt"));
                            buffer.putString("img", t.Get_list_pl.get(0).get("img"));
                            buffer.putString("userimg", t.Get_list_pl.get(0).get("userimg"));
                            buffer.putString("pltime", t.Get_list_pl.get(0).get("pltime"));
                            buffer.putString("usercode", t.Get_list_pl.get(0).get("usercode"));
                            buffer.putString("username", t.Get_list_pl.get(0).get("username"));
                            title_string.setLouzhustr(buffer);
                            setlouzhustr();
                        }
                    }
                    
                }
                
                break;
            // A non-empty loadxmlString is stored under getSQLType with "add", so the next
            // loadpltab reads it back as the cache.
            case 10000:
                load_urlxmlString = t.loadxmlString;
                if (!load_urlxmlString.equals("")) {
                    SQLiteEngine.GetSQLiteEnglie(List_pl.this);
                    SQLiteEngine.RefreshTimeDataAction(title_string.getSQLtype(),
                            load_urlxmlString, "add");
                }
                SetListViewDate(t);
                break;
            // Sent by pull-to-refresh when data is still null. The list is built, but nothing is
            // written to the cache.
            case 10001:
                SetListViewDate(t);
                break;
            
            }

        };
    };

    /**
     * The order matters: title_string must exist before loadlouzhustr, and loadmap must hold
     * action, ssid, id and tab before loadpltab's thread reads it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android needs the custom title feature requested before setContentView, and
        // setFeatureInt only after it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.list_view_mode);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.topbar); // 添加自定义标题栏标题
        index_tie_box=(LinearLayout)this.findViewById(R.id.index_tie_box);
        
        index_count_num=(TextView)this.findViewById(R.id.index_count_num);
        title_string = new Title_string(getIntent());
        listview = (CustomListView) findViewById(R.id.listView1);
        // Replaces the field's default row layout before any adapter is built.
        layout_item_list_pl=R.layout.item_list_tieba;
        
        // Paired with fun.Cancel at the start of SetListViewDate.
        fun.Show(this, "加载中...");

        titlebar=title_string.getTitle();
        
        listview.setDividerHeight(0);
        
        listview.setOnItemClickListener(new OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                HashMap<String, String> map = (HashMap<String, String>) parent
                                .getItemAtPosition(position);
                // The pull header and the loading footer are rows without a record.
                if (map == null) {
                    return;
                }
                Bundle buffer=new Bundle();
                buffer.putString("id", map.get("id"));
                buffer.putString("pltxt", map.get("pltxt"));
                buffer.putString("img", map.get("img"));
                buffer.putString("userimg", map.get("userimg"));
                buffer.putString("pltime", map.get("pltime"));
                buffer.putString("usercode", map.get("usercode"));
                buffer.putString("username", map.get("username"));
                Intent intent = new Intent();
                // Inside a reply thread (a lead post is set), a row opens Reply_Post with the
                // row's text as fromtxt and its ssid as id. Otherwise it opens another List_pl for
                // the row's id, and the row becomes that screen's lead post.
                if(title_string.getLouzhustr()!=null){
                    intent.putExtra("fromtxt", map.get("pltxt"));
                    intent.setClass(List_pl.this, Reply_Post.class);
                    intent.putExtra("id", map.get("ssid"));
                }else{
                    intent.setClass(List_pl.this, List_pl.class);
                    intent.putExtra("id", map.get("id")+"");
                }
                intent.putExtra("title", title_string.getTitle());
                intent.putExtra("ssid", title_string.getSsid());
                intent.putExtra("tab", title_string.getTab());
                intent.putExtra("louzhustr", buffer);
                // Request code 2001 makes onActivityResult reload the list.
                List_pl.this.startActivityForResult(intent, 2001);
            }
        });
        loadlouzhustr();
        
        // Concatenating with "" turns a null ssid or id into the text "null" rather than leaving
        // the key without a value.
        loadmap.put("action", "listpl");
        loadmap.put("ssid", title_string.getSsid() + "");
        loadmap.put("id", title_string.getId() + "");

        loadtitlebar();
        loadpltab();
        listviewadd(title_string);
    }

    
    //如果有点击楼主标签头 则读取楼主内容显示上面
    private void loadlouzhustr(){
        // A lead post means replies are filtered by its tab; without one the tab is "news".
        if (title_string.getLouzhustr() != null) {
            loadmap.put("tab", title_string.getTab());
            // When the bundle flags loadlouzhustr as "true", the lead post is fetched on a thread
            // with its own map (tab "news", louzhuid set to the id), and the answer returns as
            // what 2. Otherwise the bundle already holds the fields and is drawn at once.
            if(title_string.getLouzhustr().getString("loadlouzhustr")!=null && title_string.getLouzhustr().getString("loadlouzhustr").equals("true")){
                new Thread() {//创建线程
                    public void run() {
                        HashMap<String, String> newmap=new HashMap<String, String>();
                        newmap.put("action", "listpl");
                        newmap.put("ssid", title_string.getSsid());
                        newmap.put("tab", "news");
                        newmap.put("louzhuid", title_string.getId());
                        Result_str rs=fun.PullParserXmlString(List_pl.this, apiurl.ReplySubmiturl,
                                newmap, "pl");
                
                        Message message = new Message();
                        message.what = 2;
                        message.obj = rs;
                        mHandler.sendMessage(message);
                    };
                }.start();
            }else{
                setlouzhustr();
            }
            
        } else {
            loadmap.put("tab", "news");
        }
    }
    
    /**
     * Called on the main thread from onCreate or the handler. It reveals the header box, switches
     * rows to item_list_tieba3 and fills the header from the bundle.
     */
    private void setlouzhustr(){
        listview
        .setDividerHeight(0);
layout_item_list_pl = R.layout.item_list_tieba3;
index_tie_box.setVisibility(View.VISIBLE);
index_usericoimg=(ImageView)this.findViewById(R.id.index_usericoimg);
index_listview_img_view=(ImageView)this.findViewById(R.id.index_listview_img_view);
TextView
                index_pltxt_textview = (TextView) this
                        .findViewById(R.id.index_pltxt_textview);
TextView 
                index_username_titleview = (TextView) this
                        .findViewById(R.id.index_username_titleview);
TextView 
                index_pltime_textView = (TextView) this
                        .findViewById(R.id.index_pltime_textView);
// Both header images go to onClick, which opens the picture or the poster's user info.
index_usericoimg.setOnClickListener(this);
index_listview_img_view.setOnClickListener(this);
BitmapManager.INSTANCE.loadBitmap(
                title_string.getLouzhustr().getString("userimg"),
                index_usericoimg, 0, 0, 15);
BitmapManager.INSTANCE.loadBitmap(title_string.getLouzhustr().getString(
                "img"), index_listview_img_view, 100, 100, 15);
index_pltxt_textview.setText(title_string.getLouzhustr().getString("pltxt"));
index_username_titleview.setText(title_string.getLouzhustr().getString(
                "username"));
index_pltime_textView.setText(title_string.getLouzhustr().getString(
                "pltime"));
// CountNum is still "0" here unless a list has already been loaded.
setCountNum(CountNum,index_count_num);
    }
    /**
     * The count text is only set inside a reply thread. For example, countnum "5" puts 5 into the
     * label's text.
     */
    private void setCountNum(String countnum,TextView index_count_num){
        if(title_string.getLouzhustr()!=null){
            index_count_num.setText("共有"+countnum+"人回复");
        }
    }
    /**
     * Registers three callbacks on CustomListView: pull-to-refresh, adding the footer, and loading
     * the next page when the footer is reached.
     */
    private void listviewadd(final Title_string tstr) {

        /* 下拉刷新start */
        listview.setOnRefreshListner(new CustomListView.OnRefreshListner() {

            // AsyncTask实现异步操作
            @Override
            public void onRefresh() {

                new AsyncTask<Void, Void, LinkedList<HashMap<String, String>>>() {

                    // 异步操作方法
                    @Override
                    protected LinkedList<HashMap<String, String>> doInBackground(
                            Void... params) {
                        // 工作线程停止1500毫秒
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The last updatetime is sent URL-encoded, without a page, so the
                            // server is asked only for items newer than those already shown.
                            loadmap.remove("page");
                            loadmap.put("datetime",
                                    URLEncoder.encode(datetime, "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        Result_str rs = fun.PullParserXmlString(
                                List_pl.this,
                                apiurl.ReplySubmiturl, loadmap, "pl");
                        // datetime advances only when resultNumDesc is empty, so an answer that
                        // carries a message does not move the point the next refresh asks from.
                        if(rs!=null){
                            if(rs.resultNumDesc.equals("")){
                                datetime=rs.updatetime;
                            }
                        }
                        // With no list shown yet, the answer is shown as the first load's would be.
                        if (rs != null && data == null) {
                            // Returning null skips onPostExecute's merge, which needs data to
                            // exist.
                            mHandler.obtainMessage(10001, rs).sendToTarget();
                            return null;
                        }
                        return rs != null ? rs.Get_list_pl : null;
                    }

                    // 工作线程运行完成
                    protected void onPostExecute(
                            LinkedList<HashMap<String, String>> result) {
                        // Runs on the main thread. Empty or failed answers only end the refresh
                        // animation.
                        if (result != null && result.size() > 0) {
                            try{
                            // The shown count is CountNum plus the number of new items, kept in
                            // CountNum, for example "1" plus 2 items shows 3. If CountNum cannot be
                            // parsed, the old text stays.
                            CountNum=Integer.parseInt(CountNum)+result.size()+"";
                            setCountNum(CountNum,index_count_num);
                            }catch(Exception sqle){
                                
                            }
                            /*
                             * 将读取到最新数据放到list集合最前方 并通知adapter更新数据
                             */
                            data.addAll(0, result);
                            // data is the same list object the adapter holds, so adding in place
                            // and notifying is enough to redraw.
                            adapter.notifyDataSetChanged();
                        }
                        /* 通知listview 刷新数据完毕；刷新头（隐藏） */
                        listview.onRefreshComplete();
                        super.onPostExecute(result);
                    }

                }.execute();
            }
        });
        /* 下拉刷新end */

     // 获取页脚布局文件 (LayoutInflater.from(this);相当于)
        final View footer = View.inflate(this,
                R.layout.footer, null);

        // 增加页脚的回调函数
        listview
                .setOnAddFootListener(new CustomListView.OnAddFootListener() {

                    @Override
                    public void addFoot() {
                        listview.addFooterView(footer);
                    }
                });

        listview
                .setOnFootLoadingListener(new CustomListView.OnFootLoadingListener() {

                    @Override
                    public void onFootLoading() {
                        new AsyncTask<Void, Void, LinkedList<HashMap<String, String>>>() {

                            @Override
                            protected LinkedList<HashMap<String, String>> doInBackground(
                                    Void... params) {
                                // 工作线程停止1500毫秒
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // page starts at 1 and is raised before the request, so the first
                                // footer load asks for page 2, without a datetime.
                                page++;
                                loadmap.remove("datetime");
                                loadmap.put("page",page+"");

                                // loadmap now has page and no datetime, so the request asks for
                                // the next page of older items.
                                Result_str rs = fun.PullParserXmlString(
                                        List_pl.this, apiurl.ReplySubmiturl,
                                        loadmap, "pl");
                                // No answer: the page goes back, so the next load asks for it again.
                                if (rs == null) {
                                    page--;
                                    return null;
                                }
                                return rs.Get_list_pl;
                            }

                            // 工作线程运行完成
                            protected void onPostExecute(
                                    LinkedList<HashMap<String, String>> result) {
                                // 将读取到数据都加载
                                if (result != null) {
                                    // New rows go at the end of the same list the adapter holds.
                                    // An empty list still ends the loading state below.
                                    data.addAll(result);
                                    adapter.notifyDataSetChanged();
                                }

                                /* 停止加载.. 清除页脚 */
                                listview.onFootLoadingComplete();
                                // The footer is removed after every load, whether or not it
                                // succeeded.
                                listview.removeFooterView(footer);
                                super.onPostExecute(result);
                            }

                        }.execute();
                    }
                });

    }
    
    /**
     * The data parameter shadows the list field but is not read here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==2001){//回复后重新加载
            // Without datetime and page the reload is a full fetch from page 1 instead of one that
            // asks only for newer items or a later page. It runs for every result code.
            loadmap.remove("datetime");
            loadmap.remove("page");
            page = 1;
            // The reload arrives as what 10000, and SetListViewDate replaces data and the adapter
            // with the new first page.
            loadpltab();
        }
    }
    
    /**
     * Reads the cached XML for getSQLType on the calling thread. The worker thread then hands the
     * cache and loadmap to fun.GetLoad_urlxmlString, whose Message decides the handler branch.
     */
    private void loadpltab() {

        // 读取缓存
        load_urlxmlString = SQLiteEngine.ReadSQLiteLog(this, title_string.getSQLtype());
        
            new Thread() {// 创建线程
                public void run() {
                    Message message = fun.GetLoad_urlxmlString(List_pl.this,
                            apiurl.ReplySubmiturl, loadmap, load_urlxmlString,
                            "pl");
                    mHandler.sendMessage(message);
                };
            }.start();
      
    }
    /**
     * On success, the answer replaces data, datetime and CountNum, and a new adapter is set. That
     * drops rows added by earlier refreshes or footer loads.
     */
    private void SetListViewDate(final Result_str t){
        fun.Cancel();
        // Nothing is shown when the list is null or empty or resultNum is not empty. A toast
        // appears only when resultNumDesc has text.
        if (t.Get_list_pl == null || !(t.resultNum.equals(""))
                || t.Get_list_pl.size() == 0) {
            // Even when nothing is shown, a non-empty resultNumDesc is still reported in a toast.
            if(!t.resultNumDesc.equals("")){Toast.makeText(this, t.resultNumDesc,
                    Toast.LENGTH_SHORT).show();}
            
            return;
        }
        datetime=t.updatetime;
        CountNum=t.countnum;
        setCountNum(CountNum,index_count_num);
        data = t.Get_list_pl;
        adapter = new ButtonAdpter(
                List_pl.this, data, layout_item_list_pl,
                new String[] { "pltxt", "fromtxt", "userimg","pltime","username","img" }, new int[] {
                        R.id.pltxt_textview, R.id.fromtxt_textview, R.id.usericoimg, R.id.pltime_textView,R.id.username_titleview
                ,R.id.listview_img_view}, 0);

        listview.setAdapter(adapter);
        
    }
    /**
     * These views belong to the custom title bar, so they can only be found after setFeatureInt in
     * onCreate.
     */
    private void loadtitlebar(){
       
        TextView textView = (TextView) findViewById(R.id.titlebarview);
        textView.setText(titlebar);

        imageView = (ImageView) findViewById(R.id.topbar_back);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(this);

        button = (Button) findViewById(R.id.topbar_button);
        button.setVisibility(View.VISIBLE);
        button.setText("我来说说");
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Dispatches by identity against the views that were given this listener.
        if (v == imageView) {
            finish();
        } else if (v == this.button) { 
            Intent intent = new Intent();
            intent.setClass(List_pl.this, Reply_Post.class);
            intent.putExtra("ssid", title_string.getSsid());
            // Matches the tab that loadmap uses, so the new reply lands in the list being shown.
            if (title_string.getLouzhustr() != null) {
                intent.putExtra("tab", title_string.getTab());
            } else {
                intent.putExtra("tab", "news");
            }
            intent.putExtra("id", title_string.getId());
            intent.putExtra("title", title_string.getTitle());
            startActivityForResult(intent, 2001);
        } else if(v==this.index_listview_img_view){
            Intent intent = new Intent();
            intent.setClass(this,List_images.class);
            intent.putExtra("url", title_string.getLouzhustr().getString("img"));
            startActivity(intent);
        }else if(v==this.index_usericoimg){
            Intent intent = new Intent();
            intent.setClass(this,List_user_info.class);
            intent.putExtra("usercode", title_string.getLouzhustr().getString("usercode"));
            startActivity(intent);
        }
    }

}
