/*
 * Opens Black_board, List_pl, Reply_Post and Tieba_main against BackendServer and checks what
 * their lists show after loading, pulling down and posting. Posts from another user are made by
 * calling fun.PullParserXmlString directly on apiurl.ReplySubmiturl with action addpl. Compose
 * screens are opened from the intent the previous screen started, and their result is handed back
 * through receiveResult so the thread shows the new reply. Cases without a network answer point a
 * static apiurl address at a port with no listener and restore it in a finally block.
 */
package com.dradeza.sdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.ui.Black_board;
import com.dradeza.sdx.ui.List_pl;
import com.dradeza.sdx.ui.Reply_Post;
import com.dradeza.sdx.ui.Tieba_main;
import com.dradeza.sdx.ui.User_Login;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/** Threads and posting: a thread with its header and replies, composing, the blackboard and the forum. */
public class ThreadsTest extends AppTestBase {

	static String text(Activity screen, int textViewId) {
		return ((TextView) screen.findViewById(textViewId)).getText().toString();
	}

	static String lastMessage() {
		// String.valueOf turns a null message into "null" for comparison instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void threadShowsHeaderAndRepliesAndANewReplyAfterReplyPost() {
		login("demo");
		Black_board board = open(Black_board.class, new Intent());
		tap(loadedList(board), "pltxt", "有人一起去图书馆自习吗？");
		// The thread is built from the intent the board started on the tap, so it carries the
		// tapped post as its header.
		List_pl thread = open(List_pl.class, shadowOf(board).getNextStartedActivity());
		assertEquals(View.VISIBLE, thread.findViewById(R.id.index_tie_box).getVisibility());
		assertEquals("有人一起去图书馆自习吗？", text(thread, R.id.index_pltxt_textview));
		ListView replies = thread.findViewById(R.id.listView1);
		waitFor(() -> shown(replies, R.id.pltxt_textview).contains("我去，八点见。"));
		// meanwhile another user replies twice; pulling down shows them and counts every reply
		int post = idOf("有人一起去图书馆自习吗？");
		for (String text : Arrays.asList("同去", "算我一个"))
			fun.PullParserXmlString(board, apiurl.ReplySubmiturl,
					Map.of("action", "addpl", "ssid", "" + post, "usercode", "test", "pltxt", URLEncoder.encode(text, StandardCharsets.UTF_8)));
		drag(replies, 5, 600);
		waitFor(() -> shown(replies, R.id.pltxt_textview).containsAll(Arrays.asList("同去", "算我一个")));
		// The count label must match the number of pl records the store holds for the post.
		assertEquals("共有" + BackendServer.store.all("pl", post).size() + "人回复", text(thread, R.id.index_count_num));
		scrollToEnd(replies);
		thread.findViewById(R.id.topbar_button).performClick();
		Intent compose = shadowOf(thread).getNextStartedActivity();
		Reply_Post reply = open(Reply_Post.class, compose);
		String answer = "我也去" + System.nanoTime();
		enter(reply, R.id.pltxt, answer);
		submit(reply, "回复成功");
		// The reply screen's own result code is passed back to the thread, which is then expected
		// to show the new answer.
		shadowOf(thread).receiveResult(compose, shadowOf(reply).getResultCode(), null);
		waitFor(() -> shown(replies, R.id.pltxt_textview).contains(answer));
	}

	@Test
	public void composeRefusesEmptyTextAsksForLoginAndStoresTheReply() {
		int article = idOf("图书馆延长开放时间");
		Reply_Post reply = open(Reply_Post.class, new Intent().putExtra("id", "" + article).putExtra("ssid", "9").putExtra("tab", "news"));
		reply.findViewById(R.id.topbar_button).performClick();
		// Empty text is refused with the length message before any request is made.
		assertEquals("内容长度应该在1-2000之间！", lastMessage());
		String text = "终于能多看一会书了" + System.nanoTime();
		enter(reply, R.id.pltxt, text);
		reply.findViewById(R.id.topbar_button).performClick();
		// Without a login, the login screen is started with gotoclass "close". After logging in, a
		// second submit stores the reply.
		Intent login = shadowOf(reply).getNextStartedActivity();
		assertEquals(User_Login.class.getName(), login.getComponent().getClassName());
		assertEquals("close", login.getStringExtra("gotoclass"));
		login("test");
		submit(reply, "回复成功");
		synchronized (BackendServer.store) {
			assertTrue(BackendServer.store.all("pl", article).stream().anyMatch(p -> p.get("text").equals(text) && p.get("usercode").equals("test")));
		}
	}

	@Test
	public void blackboardListsPostsAndPullingDownAddsANewOneOnTop() {
		Black_board board = open(Black_board.class, new Intent());
		ListView posts = loadedList(board);
		// These three posts are expected in the backend's starting data.
		assertTrue(shown(posts, R.id.item_black_pltxt).containsAll(Arrays.asList("明天上午的高数课改到三号楼。", "有人一起去图书馆自习吗？", "今天的晚霞真美。")));
		int before = shown(posts, R.id.item_black_pltxt).size();
		scrollToEnd(posts);
		String post = "周末有球赛" + System.nanoTime();
		// meanwhile another user posts, through the call Reply_Post makes
		fun.PullParserXmlString(board, apiurl.ReplySubmiturl,
				Map.of("action", "addpl", "ssid", "38", "usercode", "demo", "pltxt", URLEncoder.encode(post, StandardCharsets.UTF_8)));
		drag(posts, 5, 600);
		// The new post must be the first row and the count must grow by exactly one.
		waitFor(() -> shown(posts, R.id.item_black_pltxt).get(0).equals(post));
		assertEquals(before + 1, shown(posts, R.id.item_black_pltxt).size());
	}

	@Test
	public void blackboardAndThreadEndTheirPullAndFooterWhenNoAnswerComes() {
		Black_board board = open(Black_board.class, new Intent());
		ListView posts = loadedList(board);
		List_pl thread = open(List_pl.class, new Intent().putExtra("title", "小黑板").putExtra("id", "38").putExtra("ssid", "47"));
		ListView rows = loadedList(thread);
		int before = shown(posts, R.id.item_black_pltxt).size();
		String address = apiurl.ReplySubmiturl;
		// With no answer possible, the pull on the board and the footer loads on both lists must
		// end without adding rows.
		apiurl.ReplySubmiturl = "http://localhost:1/replysubmit";
		try {
			pullDown(posts);
			scrollToEnd(posts);
			scrollToEnd(rows);
		} finally {
			apiurl.ReplySubmiturl = address;
		}
		assertEquals(before, shown(posts, R.id.item_black_pltxt).size());
	}

	@Test
	public void threadWithNoRepliesShowsTheFirstOnesAPullDownBrings() {
		String post = "谁有高数笔记" + System.nanoTime();
		fun.PullParserXmlString(RuntimeEnvironment.getApplication(), apiurl.ReplySubmiturl,
				Map.of("action", "addpl", "ssid", "38", "usercode", "demo", "pltxt", URLEncoder.encode(post, StandardCharsets.UTF_8)));
		// The header bundle stands in for what a row tap passes, so the thread shows the post
		// without a row.
		Bundle header = new Bundle();
		header.putString("pltxt", post);
		List_pl thread = open(List_pl.class, new Intent().putExtra("title", "小黑板").putExtra("id", "" + idOf(post))
				.putExtra("ssid", "47").putExtra("tab", "xhb").putExtra("louzhustr", header));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ListView replies = thread.findViewById(R.id.listView1);
		// With no replies, the thread never sets an adapter.
		assertEquals(null, replies.getAdapter());
		fun.PullParserXmlString(thread, apiurl.ReplySubmiturl,
				Map.of("action", "addpl", "ssid", "" + idOf(post), "usercode", "test", "pltxt", URLEncoder.encode("我有", StandardCharsets.UTF_8)));
		drag(replies, 5, 600);
		// After the pull, the single reply is shown and the count label reads one reply.
		waitFor(() -> replies.getAdapter() != null && shown(replies, R.id.pltxt_textview).equals(Arrays.asList("我有")));
		assertEquals("共有1人回复", text(thread, R.id.index_count_num));
	}

	@Test
	public void forumShowsBothGridsAndABarCreatedThereInTheSecond() {
		// The logged-in user's bars are listed in the second grid.
		login("test");
		Tieba_main forum = open(Tieba_main.class, new Intent());
		GridView ours = forum.findViewById(R.id.gridView2);
		waitFor(() -> ours.getAdapter() != null);
		assertTrue(shown(forum.findViewById(R.id.gridView1), R.id.Gridview_textView1).containsAll(Arrays.asList("学习吧", "篮球吧", "美食吧")));
		assertTrue(shown(ours, R.id.Gridview_textView1).contains("摄影吧"));
		forum.findViewById(R.id.topbar_button).performClick();
		Intent compose = shadowOf(forum).getNextStartedActivity();
		// The compose screen opened from the forum's top button creates a bar, and its title field
		// takes the bar's name.
		assertEquals("jianba", compose.getStringExtra("utype"));
		Reply_Post create = open(Reply_Post.class, compose);
		String bar = "吉他吧" + System.nanoTime();
		enter(create, R.id.pltitle, bar);
		submit(create, "建吧成功");
		// A fresh forum screen must list the new bar in its second grid.
		GridView again = open(Tieba_main.class, new Intent()).findViewById(R.id.gridView2);
		waitFor(() -> shown(again, R.id.Gridview_textView1).contains(bar));
	}

	@Test
	public void threadRowTapsOpenAPostAsHeaderThenQuoteAReply() {
		List_pl board = open(List_pl.class, new Intent().putExtra("title", "小黑板").putExtra("id", "38").putExtra("ssid", "47"));
		ListView posts = loadedList(board);
		// Without a header bundle, the header box stays hidden.
		assertEquals(View.GONE, board.findViewById(R.id.index_tie_box).getVisibility());
		tap(posts, "pltxt", "有人一起去图书馆自习吗？");
		List_pl thread = open(List_pl.class, shadowOf(board).getNextStartedActivity());
		assertEquals("有人一起去图书馆自习吗？", text(thread, R.id.index_pltxt_textview));
		ListView replies = loadedList(thread);
		tap(replies, "pltxt", "我去，八点见。");
		Intent compose = shadowOf(thread).getNextStartedActivity();
		// Tapping a reply opens compose with that reply's text as the quote.
		assertEquals("我去，八点见。", compose.getStringExtra("fromtxt"));
		login("test");
		Reply_Post reply = open(Reply_Post.class, compose);
		String answer = "好的" + System.nanoTime();
		enter(reply, R.id.pltxt, answer);
		submit(reply, "回复成功");
		shadowOf(thread).receiveResult(compose, Activity.RESULT_OK, null);
		waitFor(() -> shown(replies, R.id.pltxt_textview).contains(answer));
		// Only the new reply carries a quote, so exactly one quote line is shown.
		assertEquals(Arrays.asList("我去，八点见。"), shown(replies, R.id.fromtxt_textview));
	}

	@Test
	public void composeRefusalsKeepThePageOpenWithTheirMessage() {
		// A user the store does not hold, so the server refuses with "请先登录".
		login("nobody" + System.nanoTime());
		Reply_Post publish = open(Reply_Post.class, new Intent().putExtra("ssid", "6").putExtra("tab", "page").putExtra("utype", "sendnews"));
		enter(publish, R.id.pltxt, "护眼台灯，二十元。");
		publish.findViewById(R.id.topbar_button).performClick();
		// The title is checked too: text without a title is refused with the title length message.
		assertEquals("标题长度应该在1-50之间！", lastMessage());
		enter(publish, R.id.pltitle, "出售台灯");
		publish.findViewById(R.id.topbar_button).performClick();
		waitFor(() -> "请先登录".equals(lastMessage()));
		String address = apiurl.ReplySubmiturl;
		apiurl.ReplySubmiturl = "http://localhost:1/replysubmit";
		try {
			publish.findViewById(R.id.topbar_button).performClick();
			waitFor(() -> "网络连接失败，请检查网络！".equals(lastMessage()));
		} finally {
			apiurl.ReplySubmiturl = address;
		}
		// After each refusal, the compose page stays open.
		assertFalse(publish.isFinishing());
	}
}
