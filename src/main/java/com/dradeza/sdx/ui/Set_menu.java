/*
 * Settings menu activity whose four buttons open the about or feedback screen, run an update
 * check, or ask the app to exit. The update check is run with user-visible results, and exit is
 * signalled by a broadcast rather than by finishing other activities directly.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.dradeza.sdx.R;
import com.dradeza.sdx.update.UpdateManager;

/**
 * 菜单键弹出的设置菜单：关于、反馈、检查更新、退出。返回键或点外面关闭
 */
public class Set_menu extends Activity implements OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_menu);
		setFinishOnTouchOutside(true);
		findViewById(R.id.menu_button_1).setOnClickListener(this);
		findViewById(R.id.menu_button_2).setOnClickListener(this);
		findViewById(R.id.menu_button_3).setOnClickListener(this);
		findViewById(R.id.menu_button_4).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_button_1://关于
			startActivity(new Intent(this, About_menu.class));
			break;
		case R.id.menu_button_2://反馈
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.menu_button_3://检查更新
			// Passing true makes the check toast 已经是最新版本 or 无法连接服务器. This activity becomes the
			// manager's context for its dialogs.
			new UpdateManager(this).checkUpdate(true);
			break;
		case R.id.menu_button_4://退出，User_Main 收到后调用 fun.Exit
			// The app only exits if a receiver is registered for this exact action string. The
			// menu itself finishes right after sending.
			sendBroadcast(new Intent("com.dradeza.sdx.close"));
			finish();
			break;
		}
	}
}
