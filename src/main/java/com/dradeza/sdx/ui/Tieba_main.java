/*
 * Shows two grids of items, ssid 49 in gridView1 and ssid 50 in gridView2, loaded one after the
 * other. loadpltab reads cached XML from SQLite, fetches on a worker thread through
 * fun.GetLoad_urlxmlString and posts the returned Message to mHandler. The handler stores fresh
 * XML in the cache when what is 10000, then fills the grid picked by arg1; filling grid 1 starts
 * the load for grid 2. Tapping an item opens List_pl, and the top-right button opens Reply_Post
 * with utype jianba.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeza.adapter.SearchAdapter;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.MyGridView;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.Title_string;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.util.HashMap;
import java.util.LinkedList;

public class Tieba_main extends Activity implements View.OnClickListener {
    ImageView btn_back;
    /**
     * Only getTitle and getTab are read from this fixed Title_string; the tab goes with each load
     * and with the jianba intent.
     */
    Title_string title_string = new Title_string("", "校园贴吧", "", "page", "");
    MyGridView gridView1, gridView2;
    Button toprightbutton;
    String load_urlxmlString;
    HashMap<String, String> loadmap, loadmap1;
    LinkedList<HashMap<String, String>> data;
    SearchAdapter adapter;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The cast relies on fun.GetLoad_urlxmlString putting a Result_str in msg.obj.
            Result_str resultstr = (Result_str) msg.obj;
            switch (msg.what) {
                // arg2 holds the ssid, so e.g. ssid 49 is saved under tiebalog49, the same key
                // loadpltab reads next time. An empty string is not saved, so the old cache stays.
                case 10000:
                    load_urlxmlString = resultstr.loadxmlString;
                    if (!load_urlxmlString.equals("")) {
                        SQLiteEngine engine = SQLiteEngine.GetSQLiteEnglie(Tieba_main.this);
                        // 保存刷新日志
                        engine.RefreshTimeDataAction("tiebalog" + msg.arg2, load_urlxmlString, "add");
                    }
                    break;
            }

            // arg1 is checked independently of what, so the grid is filled whether or not new XML
            // was cached.
            switch (msg.arg1) {
                case 1:
                    SetListViewDate(gridView1, resultstr, msg.arg1);
                    break;
                case 2:
                    SetListViewDate(gridView2, resultstr, msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tieba_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
        gridView1 = (MyGridView) findViewById(R.id.gridView1);
        gridView2 = (MyGridView) findViewById(R.id.gridView2);
        gridView1.setOnItemClickListener(new goToList_pl(gridView1));
        gridView2.setOnItemClickListener(new goToList_pl(gridView2));
        loadtitlebar();
        loadpltab("49", 1);
    }

    private void loadpltab(final String TEMPssid, final int TEMPwhat) {
        // The cache is read on the calling thread before the worker starts, and its text goes to
        // the fetch along with the request map.
        load_urlxmlString = SQLiteEngine.ReadSQLiteLog(this, "tiebalog" + TEMPssid);
        new Thread() {
            public void run() {
                loadmap = new HashMap<String, String>();
                loadmap.put("ssid", TEMPssid);
                loadmap.put("tab", title_string.getTab());
                loadmap.put("c", "550");
                Message msg = fun.GetLoad_urlxmlString(Tieba_main.this, apiurl.getlistclassurl, loadmap, load_urlxmlString, "news");
                msg.arg1 = TEMPwhat;
                // TEMPssid must be numeric because it is parsed into arg2; the two callers pass 49
                // and 50.
                msg.arg2 = Integer.parseInt(TEMPssid);
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    private void SetListViewDate(MyGridView gv, Result_str resultstr, int tempwhat) {
        // The adapter is set only when a list came back and resultNum is empty; otherwise the grid
        // keeps its previous contents. A non-empty resultNumDesc is shown as a toast in either
        // case.
        if (resultstr.Get_list_pl != null && resultstr.resultNum.equals("")) {
            // adapter is overwritten by the second load, so after both loads it refers to
            // gridView2's adapter.
            adapter = new SearchAdapter(Tieba_main.this, resultstr.Get_list_pl,
                    R.layout.item_class, new String[]{"title"},
                    new int[]{R.id.Gridview_textView1}, 15);
            gv.setAdapter(adapter);
        }
        if (!resultstr.resultNumDesc.equals("")) {
            Toast.makeText(Tieba_main.this, resultstr.resultNumDesc, Toast.LENGTH_SHORT)
                    .show();
        }
        // tempwhat is the grid index. The second load starts only after the first returns,
        // so the two never share load_urlxmlString and loadmap at the same time.
        if (tempwhat == 1) {
            loadpltab("50", 2);
        }
    }

    //GridView 事件类
    public class goToList_pl implements AdapterView.OnItemClickListener {
        MyGridView gridView;

        public goToList_pl(MyGridView tempgridView) {
            gridView = tempgridView;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are the HashMaps from Get_list_pl. Their id is sent as both id and ssid, with
            // tab fixed to tieba.
            HashMap<String, String> map = (HashMap) gridView.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.setClass(Tieba_main.this, List_pl.class);
            intent.putExtra("title", map.get("title"));
            intent.putExtra("id", map.get("id"));
            intent.putExtra("ssid", map.get("id"));
            intent.putExtra("tab", "tieba");
            startActivity(intent);
        }
    }

    private void loadtitlebar() {
        TextView textview = (TextView) findViewById(R.id.titlebarview);
        textview.setText(title_string.getTitle());
        ImageView btn_back_image = (ImageView) findViewById(R.id.topbar_back);
        btn_back_image.setVisibility(View.VISIBLE);
        btn_back_image.setOnClickListener(this);
        // btn_back is the same topbar_back view as btn_back_image, so the identity check in
        // onClick matches taps on it.
        btn_back = (ImageView) findViewById(R.id.topbar_back);
        btn_back.setOnClickListener(this);
        toprightbutton = (Button) findViewById(R.id.topbar_button);
        toprightbutton.setVisibility(View.VISIBLE);
        toprightbutton.setText("我要建吧");
        toprightbutton.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == btn_back) {
            finish();
        } else if (v == toprightbutton) {
            Intent intent = new Intent();  // 申请建吧
            intent.setClass(Tieba_main.this, Reply_Post.class);
            intent.putExtra("tab", title_string.getTab());
            // id and ssid 50 match the second grid's ssid. utype jianba makes Reply_Post show the
            // title row and hide the content and phone fields.
            intent.putExtra("id", "50");
            intent.putExtra("ssid", "50");
            intent.putExtra("utype", "jianba");
            startActivity(intent);
        }
    }
}
