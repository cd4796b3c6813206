/*
 * Shows the app's version name and four tappable table rows, all handled by one onClick. Rows one
 * and two open Page_list with different ssid extras and the tab "news". Row three runs an update
 * check through UpdateManager. Row four opens Welcome.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.update.UpdateManager;

public class About_menu extends Activity implements OnClickListener{
	TableRow tablerow1,tablerow2,tablerow3,tableRow4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView; setFeatureInt afterwards
		// installs the topbar layout as the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about_menu);
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
		TextView tw=(TextView)findViewById(R.id.versionCodetext);
		// A fresh UpdateManager is built only to read the version name, which is appended to a
		// fixed label.
		tw.setText("当前版本号："+new UpdateManager(About_menu.this).getversionName(About_menu.this));
	
		
		tablerow1=(TableRow)findViewById(R.id.tableRow1);
		tablerow2=(TableRow)findViewById(R.id.tableRow2);
		tablerow3=(TableRow)findViewById(R.id.tableRow3);
		tableRow4=(TableRow) findViewById(R.id.tableRow4);
	
		tablerow1.setOnClickListener(this);
		tablerow2.setOnClickListener(this);
		tablerow3.setOnClickListener(this);
		tableRow4.setOnClickListener(this);
		

	}

	public void onClick(View view) {
		Intent intent=new Intent();
		intent.setClass(this, Page_list.class);
		// Rows are matched by reference against the stored fields. A click from any other view
		// matches no branch, and the prepared intent is never used.
		if(view==tablerow1){
			intent.putExtra("ssid","54");
			intent.putExtra("id", "");
			intent.putExtra("tab", "news");
			startActivity(intent);
		}else if(view==tablerow2){
			intent.putExtra("ssid","55");
			intent.putExtra("id", "");
			intent.putExtra("tab", "news");
			startActivity(intent);
		}else if(view==tablerow3){
			// Row three starts no activity. The check runs through its own new UpdateManager.
			UpdateManager manager=new UpdateManager(About_menu.this);
			manager.checkUpdate(true);

		} else if (view == tableRow4) {
			Intent intent2=new Intent();
			intent2.setClass(this, Welcome.class);
			startActivity(intent2);
		}
	}

}
