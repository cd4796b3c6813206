/*
 * Drives the profile screens against the in-process BackendServer. It opens a user's posts list,
 * reads its row maps and deletes one row through its button. It also checks that a failed load is
 * recovered by pulling down, that opening a repost row clears its new marker, and that the image
 * viewer saves its picture. Feedback validation and storage and SQLiteEngine's name/value store
 * are covered too. Store writes are made while holding the store's lock, and user codes built from
 * System.nanoTime keep each test's records apart.
 */
package com.dradeza.sdx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dradeza.sdx.config.ConfigAll;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.obj.CustomListView;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.sqlite.SQLiteEngine;
import com.dradeza.sdx.ui.FeedbackActivity;
import com.dradeza.sdx.ui.List_images;
import com.dradeza.sdx.ui.List_pl;
import com.dradeza.sdx.ui.List_user_post;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.Store.Rec;

/** My posts, the image viewer, feedback and the local store of names and values. */
public class ProfileTest extends AppTestBase {

	/**
	 * Waits for more than one item because position 0 is the pull header, so a list holding only
	 * the header still counts as not loaded.
	 */
	static CustomListView openPosts(String action, String usercode) {
		List_user_post posts = open(List_user_post.class, new Intent().putExtra("action", action).putExtra("usercode", usercode));
		CustomListView list = posts.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getCount() > 1);
		return list;
	}

	/** The row maps shown in the list, the pull header left out. */
	@SuppressWarnings("unchecked")
	static List<HashMap<String, String>> rows(CustomListView list) {
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Starts at 1 to skip the header, and the instanceof check leaves out any item that is not
		// a row map.
		for (int i = 1; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof HashMap)
				rows.add((HashMap<String, String>) list.getItemAtPosition(i));
		return rows;
	}

	@Test
	public void myPostsListsTheUsersRecordsAndDeleteRemovesOne() {
		List<String> titles = new ArrayList<String>();
		for (HashMap<String, String> row : rows(openPosts("allesjy", "test")))
			titles.add(row.get("title"));
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("出售二手自行车", "出售台灯")));

		// A fresh user owns only the record added below, so that record is the first row.
		String usercode = "u" + System.nanoTime();
		Rec record;
		synchronized (BackendServer.store) {
			BackendServer.store.add("user", 0, "usercode", usercode, "userpwd", "pw");
			record = BackendServer.store.add("news", 6, "title", "旧书", "text", "旧书十本", "usercode", usercode);
		}
		login(usercode);
		// Called between login and opening the list.
		Get_userinfo.Getusercode(RuntimeEnvironment.getApplication());
		CustomListView list = openPosts("allesjy", usercode);
		assertEquals("旧书", rows(list).get(0).get("title"));
		ListAdapter adapter = list.getAdapter();
		// Position 1 is the first record row, since position 0 is the header.
		View delete = adapter.getView(1, null, list).findViewById(R.id.user_post_del_button);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Once the row is gone from the list, the store must no longer hold the record under its
		// id.
		waitFor(() -> rows(list).isEmpty());
		assertNull(BackendServer.store.recs.get(record.id));
	}

	@Test
	public void myPostsThatFailedToLoadShowWhatAPullDownBrings() {
		String usercode = "u" + System.nanoTime();
		synchronized (BackendServer.store) {
			BackendServer.store.add("user", 0, "usercode", usercode, "userpwd", "pw");
		}
		String address = apiurl.GetuserPosturl;
		// The address is pointed at a port with no listener so the first load fails. The finally
		// block restores it even if opening fails, which keeps later tests on the real backend.
		apiurl.GetuserPosturl = "http://localhost:1/getuserpost";
		List_user_post posts;
		try {
			posts = open(List_user_post.class, new Intent().putExtra("action", "allesjy").putExtra("usercode", usercode));
			// Waits for the loading dialog to close after the failed request.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			apiurl.GetuserPosturl = address;
		}
		// Added only after the failed load, so this record can reach the list only through the
		// pull-down.
		synchronized (BackendServer.store) {
			BackendServer.store.add("news", 6, "title", "旧台灯", "text", "旧台灯一盏", "usercode", usercode);
		}
		CustomListView list = posts.findViewById(R.id.listView1);
		// Dragging from y 5 to 600 pulls the list down to refresh it.
		drag(list, 5, 600);
		waitFor(() -> list.getAdapter() != null && rows(list).size() == 1);
		assertEquals("旧台灯", rows(list).get(0).get("title"));
	}

	@Test
	public void openingARepostRowClearsItsNewMarker() {
		CustomListView list = openPosts("repost", "test");
		int position = rowOf(list, "pltxt", "为信息学院加油！");
		String id = (String) ((HashMap<?, ?>) list.getItemAtPosition(position)).get("id");
		// Both marker lists hold the row's id. After the tap, only grnewspl is cleared, to null,
		// while gresjy keeps the id.
		refreshtimeTAB.grnewspl = new ArrayList<String>(Arrays.asList(id));
		refreshtimeTAB.gresjy = new ArrayList<String>(Arrays.asList(id));
		View row = list.getAdapter().getView(position, null, list);
		// The new-marker icon shows while the id is listed.
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView_ico).getVisibility());
		list.performItemClick(row, position, position);
		Intent thread = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(List_pl.class.getName(), thread.getComponent().getClassName());
		// The header bundle carries the row's image as a full address under apiurl.host.
		assertEquals(apiurl.host + "img/p_jiayou.png", thread.getBundleExtra("louzhustr").getString("img"));
		assertNull(refreshtimeTAB.grnewspl);
		assertEquals(Arrays.asList(id), refreshtimeTAB.gresjy);
		assertEquals(View.GONE, list.getAdapter().getView(position, null, list).findViewById(R.id.imageView_ico).getVisibility());
	}

	@Test
	public void imageViewerSavesThePicture() {
		// The viewer is expected to save under external storage as "aisdx_" followed by the
		// image's file name.
		File saved = new File(Environment.getExternalStorageDirectory(), "aisdx_n_danche.png");
		List_images viewer = open(List_images.class, new Intent().putExtra("url", apiurl.host + "img/n_danche.png"));
		viewer.findViewById(R.id.topbar_button).performClick();
		waitFor(() -> ("图片保存在" + saved.getPath()).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(saved.length() > 0);
	}

	@Test
	public void feedbackRefusesEmptyTextAndStoresSentText() {
		FeedbackActivity feedback = open(FeedbackActivity.class, new Intent());
		feedback.findViewById(R.id.topbar_button).performClick();
		// The first press, with empty text, is refused with an alert.
		assertEquals("反馈内容不能为空！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String text = "意见" + System.nanoTime();
		((EditText) feedback.findViewById(R.id.feedback_text)).setText(text);
		((EditText) feedback.findViewById(R.id.feedback_phone)).setText("13800000000");
		((EditText) feedback.findViewById(R.id.editText1)).setText("小明");
		feedback.findViewById(R.id.topbar_button).performClick();
		waitFor(() -> {
			synchronized (BackendServer.store) {
				// The stored text is the feedback followed by "反馈人:" and the name, and the
				// nanoTime suffix makes the match unique to this run.
				return BackendServer.store.all("feedback", -1).stream().anyMatch(r -> r.get("text").equals(text + "反馈人:小明"));
			}
		});
	}

	@Test
	public void localStoreKeepsOneValuePerNameAndReadsRefreshTimesInOrder() {
		SQLiteEngine engine = SQLiteEngine.GetSQLiteEnglie(RuntimeEnvironment.getApplication());
		// Reading a name with no stored value gives "".
		assertEquals("", SQLiteEngine.RefreshTimeDataAction("name", "", "get"));
		SQLiteEngine.RefreshTimeDataAction("name", "first", "add");
		// Adding and then updating the same name leaves one value, the later one.
		engine.UpdateSQLRefreshTime("second", "name");
		assertEquals("second", SQLiteEngine.ReadSQLiteLog(RuntimeEnvironment.getApplication(), "name"));
		SQLiteEngine.RefreshTimeDataAction("name", "", "del");
		assertEquals("", SQLiteEngine.RefreshTimeDataAction("name", "", "get"));
		// Adding null stores nothing readable, so the read still gives "".
		SQLiteEngine.RefreshTimeDataAction("name", null, "add");
		assertEquals("", SQLiteEngine.RefreshTimeDataAction("name", "", "get"));

		// ReadAllRefreshTime is expected to fill ConfigAll.refreshtimeStrings in this key order.
		// The distinct dates 01 to 09 make any misplacement show up.
		String[] keys = { "xyxw", "xyzp", "esjy", "xhb", "repost", "allxhb", "alltieba", "allesjy", "allswzl" };
		String[] times = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			engine.UpdateSQLRefreshTime(times[i] = "2026-01-0" + (i + 1) + " 10:00:00", keys[i]);
		try {
			engine.ReadAllRefreshTime();
			assertArrayEquals(times, ConfigAll.refreshtimeStrings);
		} finally {
			// The static array is reset so later tests do not see these times.
			Arrays.fill(ConfigAll.refreshtimeStrings, "");
		}
	}
}
