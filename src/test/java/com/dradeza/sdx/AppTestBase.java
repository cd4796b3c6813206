package com.dradeza.sdx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/**
 * Common start for the app's tests: the server stand-in runs in-process, and the app's static state starts clean
 * (a progress dialog left by an earlier test included).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void startClean() throws Exception {
		BackendServer.start();
		Field dialog = fun.class.getDeclaredField("dialog");
		dialog.setAccessible(true);
		dialog.set(null, null);
		Get_userinfo.usercode = "";
		refreshtimeTAB.result();
		Arrays.fill(Result_str.refreshICO, null);
		new SQLiteEngine(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until cond holds (the app's worker threads post their results to it). */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.nanoTime() + 15_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Logs in as the app itself remembers a user. */
	protected static void login(String usercode) {
		SQLiteEngine.RefreshTimeDataAction("usercode", usercode, "add");
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** The texts a list or grid shows row by row in its visible TextView textId (rows without one, like the pull header, are skipped). */
	protected static List<String> shown(AdapterView<?> list, int textId) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView text = adapter.getView(i, null, list).findViewById(textId);
			if (text != null && text.getVisibility() == View.VISIBLE)
				texts.add(text.getText().toString());
		}
		return texts;
	}

	/** The screen's list (listView1) once its first load is shown. */
	protected static ListView loadedList(Activity screen) {
		ListView list = screen.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Drags a finger on the view from fromY to toY, as a person pulls or scrolls it. */
	protected static void drag(View view, int fromY, int toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 20; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Pulls the list down and waits until its header says when it was refreshed (a list's first refresh). */
	protected static void pullDown(ListView list) {
		TextView updated = list.getAdapter().getView(0, null, list).findViewById(R.id.head_last_update);
		drag(list, 5, 600);
		waitFor(() -> updated.getText().length() > 0);
	}

	/** Scrolls the list to its end and waits until the footer's next page is in. */
	protected static void scrollToEnd(ListView list) {
		drag(list, list.getHeight() - 5, 0);
		waitFor(() -> list.getFooterViewsCount() == 1);
		waitFor(() -> list.getFooterViewsCount() == 0);
	}

	/** The position of the row whose record has this value under key. */
	protected static int rowOf(AdapterView<?> list, String key, String value) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Map && value.equals(((Map<?, ?>) list.getItemAtPosition(i)).get(key)))
				return i;
		throw new AssertionError("no row " + value);
	}

	/** Taps the row whose record has this value under key. */
	protected static void tap(AdapterView<?> list, String key, String value) {
		int i = rowOf(list, key, value);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	protected static void enter(Activity activity, int editTextId, String text) {
		((EditText) activity.findViewById(editTextId)).setText(text);
	}

	/** Taps Reply_Post's 提交, waits for the server's answer dialog with this message and confirms it. */
	protected static void submit(Activity replyPost, String message) {
		replyPost.findViewById(R.id.topbar_button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store's id of the seed record with this title (or, for a post, this text). */
	protected static int idOf(String titleOrText) {
		synchronized (BackendServer.store) {
			return BackendServer.store.recs.values().stream()
					.filter(r -> titleOrText.equals(r.get("title")) || titleOrText.equals(r.get("text"))).findFirst().get().id;
		}
	}
}
