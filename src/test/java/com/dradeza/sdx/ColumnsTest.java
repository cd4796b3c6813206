/*
 * Exercises column screens against the in-process backend. It covers the category grid routing to
 * a page or a list, column lists with pictures and publishing, recovery when a list first fails to
 * load, and the article page's address and reply link. Server failures are produced by pointing an
 * apiurl static at port 1 on localhost and restoring it in finally, because these statics outlive
 * each test. Records are looked up by title through idOf, so assertions don't depend on the ids
 * the store generates.
 */
package com.dradeza.sdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.obj.BitmapManager;
import com.dradeza.sdx.ui.GridView_class;
import com.dradeza.sdx.ui.List_Index_Class;
import com.dradeza.sdx.ui.List_pl;
import com.dradeza.sdx.ui.Page_list;
import com.dradeza.sdx.ui.Reply_Post;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Columns: the category grid, a column's list, publishing in it, and the article page. */
public class ColumnsTest extends AppTestBase {

	/**
	 * Builds the extras the column screens read from their intent; tab is always page here.
	 */
	static Intent column(String title, String ssid) {
		return new Intent().putExtra("title", title).putExtra("ssid", ssid).putExtra("tab", "page");
	}

	@Test
	public void categoryGridOpensPageOrListBySubColumn() {
		GridView_class screen = open(GridView_class.class, column("校园概况", "1"));
		GridView grid = screen.findViewById(R.id.gridView1);
		// The grid gets its adapter only after its network load finishes.
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(Arrays.asList("学校简介", "院系设置", "校园地图"), shown(grid, R.id.Gridview_textView1));
		// The screen opened depends on the tapped record: one sub-column opens Page_list and
		// another opens List_Index_Class, each receiving the record id as ssid.
		tap(grid, "classname", "学校简介");
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Page_list.class.getName(), page.getComponent().getClassName());
		assertEquals("" + idOf("学校简介"), page.getStringExtra("ssid"));
		tap(grid, "classname", "院系设置");
		Intent list = shadowOf(screen).getNextStartedActivity();
		assertEquals(List_Index_Class.class.getName(), list.getComponent().getClassName());
		assertEquals("" + idOf("院系设置"), list.getStringExtra("ssid"));
	}

	@Test
	public void columnListOpensRecordsAndShowsWhatIsPublished() {
		List_Index_Class news = open(List_Index_Class.class, column("东林新闻", "9"));
		ListView newsList = loadedList(news);
		assertTrue(shown(newsList, R.id.index_class_title).containsAll(Arrays.asList("我校举行春季运动会", "图书馆延长开放时间", "新学期选课通知")));
		tap(newsList, "title", "图书馆延长开放时间");
		Intent page = shadowOf(news).getNextStartedActivity();
		assertEquals(Page_list.class.getName(), page.getComponent().getClassName());
		// A list row passes its record id as id, whereas the grid passed it as ssid.
		assertEquals("" + idOf("图书馆延长开放时间"), page.getStringExtra("id"));

		login("test");
		List_Index_Class market = open(List_Index_Class.class, column("二手交易", "6"));
		ListView marketList = loadedList(market);
		ImageView picture = marketList.getAdapter().getView(rowOf(marketList, "title", "出售二手自行车"), null, marketList).findViewById(R.id.index_class_image);
		// The picture loads asynchronously, so the test waits until the row's drawable is a bitmap
		// before checking its 120 by 90 size.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertEquals(90, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
		market.findViewById(R.id.topbar_button).performClick();
		Intent compose = shadowOf(market).getNextStartedActivity();
		// The top-bar button starts Reply_Post in publishing mode.
		assertEquals("sendnews", compose.getStringExtra("utype"));
		Reply_Post publish = open(Reply_Post.class, compose);
		String title = "出售吉他" + System.nanoTime();
		enter(publish, R.id.pltitle, title);
		enter(publish, R.id.pltxt, "九成新民谣吉他，三百元。");
		enter(publish, R.id.pltel, "13600000009");
		submit(publish, "发布成功");
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		// Hands the OK result back to the column, which must reload and show the new unique title.
		shadowOf(market).receiveResult(compose, Activity.RESULT_OK, null);
		waitFor(() -> shown(marketList, R.id.index_class_title).contains(title));
	}

	@Test
	public void columnThatFailedToLoadShowsWhatAPullDownBringsAndAFooterWithNoAnswerEnds() {
		// The real address is saved here, and finally restores it even if an assertion fails.
		String address = apiurl.getlistclassurl;
		apiurl.getlistclassurl = "http://localhost:1/getlistclass";
		try {
			List_Index_Class jobs = open(List_Index_Class.class, column("招聘信息", "2"));
			// The first load fails against port 1, so the nofind view is shown.
			waitFor(() -> jobs.findViewById(R.id.nofind).getVisibility() == View.VISIBLE);
			apiurl.getlistclassurl = address;
			// meanwhile more jobs come in, more than the screen holds
			synchronized (BackendServer.store) {
				// Four extra records make the list longer than the screen, so a scroll can reach a
				// footer.
				for (int i = 0; i < 4; i++)
					BackendServer.store.add("news", 2, "title", "食堂招聘帮工" + i, "text", "每天两小时。");
			}
			ListView list = jobs.findViewById(R.id.listView1);
			// A drag from y = 5 to 600 pulls down to refresh. With the address restored, the
			// refresh succeeds and nofind is hidden again.
			drag(list, 5, 600);
			waitFor(() -> shown(list, R.id.index_class_title).contains("软件公司招聘实习生"));
			assertEquals(View.GONE, jobs.findViewById(R.id.nofind).getVisibility());
			// Breaks the address again so the next-page request fails. The footer must still
			// appear and then go away.
			apiurl.getlistclassurl = "http://localhost:1/getlistclass";
			drag(list, list.getHeight() - 5, 0);
			waitFor(() -> list.getFooterViewsCount() == 1);
			int footer = list.getCount() - 1;
			// Clicking the footer row must not start any screen.
			list.performItemClick(list.getAdapter().getView(footer, null, list), footer, footer);
			assertNull(shadowOf(jobs).getNextStartedActivity());
			waitFor(() -> list.getFooterViewsCount() == 0);
		} finally {
			apiurl.getlistclassurl = address;
		}
	}

	@Test
	public void pictureFittedWithNoSizeKeepsItsOwn() {
		ImageView ad = new ImageView(RuntimeEnvironment.getApplication());
		// All sizes are 0. The nanoTime query makes the address new, so the picture is fetched
		// rather than reused from an earlier load.
		BitmapManager.INSTANCE.loadBitmapMatrix(apiurl.host + "img/n_danche.png?" + System.nanoTime(), ad, 0, 0, 0);
		waitFor(() -> ad.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ad.getDrawable()).getBitmap() != null);
		// With no size given, the bitmap keeps its own width of 120.
		assertEquals(120, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void articlePageLoadsItsAddressAndOpensItsReplies() {
		String id = "" + idOf("我校举行春季运动会");
		Page_list page = open(Page_list.class, column("东林新闻", "9").putExtra("id", id));
		// The web view loads pagelisturl with id and then ssid as query parameters.
		assertEquals(apiurl.pagelisturl + "?id=" + id + "&ssid=9", shadowOf((WebView) page.findViewById(R.id.webViewc)).getLastLoadedUrl());
		page.findViewById(R.id.view_reply).performClick();
		Intent replies = shadowOf(page).getNextStartedActivity();
		assertEquals(List_pl.class.getName(), replies.getComponent().getClassName());
		assertEquals(id, replies.getStringExtra("id"));
		assertEquals("9", replies.getStringExtra("ssid"));
	}

	@Test
	public void columnListFallsBackToItsCacheWhenTheServerCannotBeReached() {
		// This first, successful open fills the column's cache.
		loadedList(open(List_Index_Class.class, column("东林新闻", "9")));
		String address = apiurl.getlistclassurl;
		apiurl.getlistclassurl = "http://localhost:1/getlistclass";
		try {
			// With the server unreachable, the cached column still lists its rows, while a column
			// never loaded shows nofind.
			ListView cached = loadedList(open(List_Index_Class.class, column("东林新闻", "9")));
			assertTrue(shown(cached, R.id.index_class_title).contains("新学期选课通知"));
			List_Index_Class neverSeen = open(List_Index_Class.class, column("招聘信息", "2"));
			waitFor(() -> neverSeen.findViewById(R.id.nofind).getVisibility() == View.VISIBLE);
		} finally {
			apiurl.getlistclassurl = address;
		}
	}
}
