/*
 * Covers the app frame: splash timing and the first-run guide, the home grid with its badge, ad
 * and weather, the menu and exit, and the about page. It also covers the full update flow, the
 * welcome-image service and weather icon selection. Time is advanced with
 * ShadowLooper.idleMainLooper where the app schedules delays, and waitFor is used where results
 * come from worker threads. The opened helper consumes the next started activity, so successive
 * calls check navigations one by one and in order.
 */
package com.dradeza.sdx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.w.song.widget.scroll.SlidePageView;

import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.service.Service_welcome;
import com.dradeza.sdx.sqlite.SQLiteEngine;
import com.dradeza.sdx.ui.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

public class FrameTest extends AppTestBase {

	/**
	 * getNextStartedActivity removes the intent from the queue, so each call sees the next
	 * navigation. A missing intent fails at getComponent.
	 */
	private static Intent opened(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Advancing 4 s with nothing started, then 1 s more, pins the splash delay to more than 4 s
	 * and at most 5 s.
	 */
	private static Activity splashAfterFiveSeconds(Class<?> expected) {
		IsdxActivity splash = open(IsdxActivity.class, new Intent());
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		opened(splash, expected);
		return splash;
	}

	/**
	 * Moves from three quarters to one quarter of the width within 200 ms, then runs 1 s of looper
	 * time so the page change settles.
	 */
	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		int y = view.getHeight() / 2, from = view.getWidth() * 3 / 4, to = view.getWidth() / 4;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Returns the resource id the indicator's drawable came from, which tells the selected dot
	 * from the unselected one.
	 */
	private static int indicator(Activity guide, int id) {
		return shadowOf(((ImageView) guide.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Searches the home grid's laid-out children by title and fails with that title if none match.
	 */
	private static View gridCell(Activity home, String title) {
		ViewGroup grid = home.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText().equals(title))
				return grid.getChildAt(i);
		throw new AssertionError(title);
	}

	@Test
	public void splashOpensGuideOnFirstRunThenHome() {
		// The fresh database has no loginimages row, so the splash opens the guide. Adding the row
		// sends the next launch home.
		splashAfterFiveSeconds(Welcome.class);
		SQLiteEngine.RefreshTimeDataAction("loginimages", fun.getDateTime(), "add");
		splashAfterFiveSeconds(User_Main.class);
	}

	@Test
	public void guideSwipesPagesAndStartButtonOpensHomeAndRemembersTheVisit() {
		Welcome guide = open(Welcome.class, new Intent());
		SlidePageView pages = guide.findViewById(R.id.slidepageviewtest_ui_SlidePageView);
		// One swipe selects the second dot. The loop's four more swipes reach the sixth page,
		// child 5, where the dot row is hidden.
		swipeLeft(pages);
		assertEquals(R.drawable.select_home_false, indicator(guide, R.id.imageView1));
		assertEquals(R.drawable.select_home_true, indicator(guide, R.id.imageView2));
		for (int page = 2; page <= 5; page++)
			swipeLeft(pages);
		assertEquals(View.GONE, guide.findViewById(R.id.select_box).getVisibility());
		((ViewGroup) pages.getChildAt(5)).getChildAt(0).performClick();
		// The start button opens home and finishes the guide. The splash afterwards going straight
		// home shows the visit was stored.
		opened(guide, User_Main.class);
		assertTrue(guide.isFinishing());
		splashAfterFiveSeconds(User_Main.class);
	}

	@Test
	public void homeShowsGridBadgeAdWeatherAndMenu() {
		User_Main home = open(User_Main.class, new Intent());
		ViewGroup grid = home.findViewById(R.id.gridView1);
		String titles = "";
		for (int i = 0; i < grid.getChildCount(); i++)
			titles += ((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText() + " ";
		// Ten cells in fixed order; each title is followed by one space by the loop above.
		assertEquals("校园概况 东林新闻 招聘信息 一键订餐 校园惠购 失物招领 二手交易 休闲娱乐 出行服务 生活提示 ", titles);
		TextView weather = home.findViewById(R.id.weatherwd);
		// Weather and the ad both arrive from the network, so they are awaited together.
		waitFor(() -> weather.getText().toString().equals("-2℃~8℃")
				&& home.findViewById(R.id.list_ad_imageview).getVisibility() == View.VISIBLE);
		View news = gridCell(home, "东林新闻");
		// The news cell shows a badge until it is opened; afterwards the badge must become GONE.
		assertEquals(View.VISIBLE, news.findViewById(R.id.imageView1).getVisibility());
		news.findViewById(R.id.item_main_select).performClick();
		assertEquals("9", opened(home, List_Index_Class.class).getStringExtra("ssid"));
		waitFor(() -> gridCell(home, "东林新闻").findViewById(R.id.imageView1).getVisibility() == View.GONE);
		gridCell(home, "校园概况").findViewById(R.id.item_main_select).performClick();
		assertEquals("1", opened(home, GridView_class.class).getStringExtra("ssid"));
		// Both of two menu presses must open Set_menu, so the key works more than once.
		for (int press = 0; press < 2; press++) {
			home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			opened(home, Set_menu.class);
		}
	}

	@Test
	public void homeEndsItsPullDownWhenTheCheckHasNoAnswer() {
		String address = apiurl.CheckRefreshTimeurl;
		// The refresh check goes to port 1 and fails, yet the label must return from the
		// refreshing text to the pull text.
		apiurl.CheckRefreshTimeurl = "http://localhost:1/checkrefreshtime";
		try {
			User_Main home = open(User_Main.class, new Intent());
			TextView label = home.findViewById(R.id.pull_to_refresh_text);
			drag(home.findViewById(R.id.main_pull_refresh_view), 5, 600);
			assertEquals(home.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
			waitFor(() -> label.getText().toString().equals(home.getString(R.string.pull_to_refresh_pull_label)));
		} finally {
			apiurl.CheckRefreshTimeurl = address;
		}
	}

	@Test
	public void aboutShowsVersionAndOpensAboutPages() {
		About_menu about = open(About_menu.class, new Intent());
		assertEquals("当前版本号：1.0", ((TextView) about.findViewById(R.id.versionCodetext)).getText().toString());
		// Each row opens Page_list with its own ssid.
		about.findViewById(R.id.tableRow1).performClick();
		assertEquals("54", opened(about, Page_list.class).getStringExtra("ssid"));
		about.findViewById(R.id.tableRow2).performClick();
		assertEquals("55", opened(about, Page_list.class).getStringExtra("ssid"));
	}

	@Test
	public void menuOpensAboutAndFeedbackAndExitEndsTheApp() {
		// Home is opened first so it is alive to receive the exit broadcast sent from the menu.
		User_Main home = open(User_Main.class, new Intent());
		Set_menu menu = open(Set_menu.class, new Intent());
		menu.findViewById(R.id.menu_button_1).performClick();
		opened(menu, About_menu.class);
		menu.findViewById(R.id.menu_button_2).performClick();
		opened(menu, FeedbackActivity.class);
		// The process is not killed before exit. After the exit button, home finishes and the
		// process is killed.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		menu.findViewById(R.id.menu_button_4).performClick();
		waitFor(home::isFinishing);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void updateOffersNewerVersionDownloadsAndInstallsItOrSaysNewest() throws Exception {
		Set_menu menu = open(Set_menu.class, new Intent());
		menu.findViewById(R.id.menu_button_3).performClick();
		// With the store's version code at its default, the check reports the newest version and
		// shows no dialog.
		waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A store version code of 2 makes the check offer an update. finally restores 1 for later
		// tests.
		BackendServer.store.versioncode = 2;
		try {
			menu.findViewById(R.id.menu_button_3).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The download runs on a worker thread. Waiting for a started activity waits for the
			// install intent sent after code 5.
			waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
			Intent install = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(Environment.getExternalStorageDirectory(), "sdx.apk");
			assertEquals(apk.getAbsolutePath(), install.getData().getPath());
			// The saved sdx.apk must hold exactly the bytes the store serves.
			assertArrayEquals(BackendServer.store.apk(), Files.readAllBytes(apk.toPath()));
		} finally {
			BackendServer.store.versioncode = 1;
		}
	}

	@Test
	public void welcomeServiceFetchesHomeImageThatTheSplashShows() {
		// Runs the service once with flags 0 and start id 1. It records the saved image path under
		// welcomeimg/homeimg when done.
		Robolectric.buildService(Service_welcome.class).create().startCommand(0, 1);
		waitFor(() -> !fun.readlocal(RuntimeEnvironment.getApplication(), "welcomeimg", "homeimg").isEmpty());
		String path = fun.readlocal(RuntimeEnvironment.getApplication(), "welcomeimg", "homeimg");
		assertTrue(new File(path).exists());
		IsdxActivity splash = open(IsdxActivity.class, new Intent());
		View page = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		// The splash background must be the same bitmap as the file the service saved.
		assertTrue(((BitmapDrawable) page.getBackground()).getBitmap().sameAs(BitmapFactory.decodeFile(path)));
	}

	@Test
	public void adShowsItsPhoneNumber() {
		// The phoneNumber extra must appear unchanged in textView2.
		Ad ad = open(Ad.class, new Intent().putExtra("phoneNumber", "0451-82190000"));
		assertEquals("0451-82190000", ((TextView) ad.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void weatherIconFollowsTheCheckOrder() {
		// Mixed descriptions such as 阴转小雨 and 晴转多云 each map to one icon, which fixes the order in
		// which fun.getWeatherIco tests its keywords. 雾 maps to icon6.
		assertEquals(R.drawable.mc_forum_weather_icon5, fun.getWeatherIco("雨夹雪"));
		assertEquals(R.drawable.mc_forum_weather_icon4, fun.getWeatherIco("阴转小雨"));
		assertEquals(R.drawable.mc_forum_weather_icon3, fun.getWeatherIco("多云转阴"));
		assertEquals(R.drawable.mc_forum_weather_icon2, fun.getWeatherIco("晴转多云"));
		assertEquals(R.drawable.mc_forum_weather_icon1, fun.getWeatherIco("晴"));
		assertEquals(R.drawable.mc_forum_weather_icon6, fun.getWeatherIco("雾"));
	}
}
