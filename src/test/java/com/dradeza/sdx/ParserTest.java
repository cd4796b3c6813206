/*
 * Feeds hand-built XML strings through PullParserXml and DomPaserXML under different type keys and
 * checks the Result_str, Get_userinfo and refreshtimeTAB fields they fill. Some type keys write
 * static fields such as Result_str.refreshICO and the refreshtimeTAB lists, so the tests read
 * those back directly. fun.GetLoad_urlxmlString is called against the test backend and against a
 * port with no listener, which checks both the fresh answer and the fallback to a cached XML
 * string. FormatTools.compareDate is checked against times relative to the current clock.
 */
package com.dradeza.sdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;

import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.tools.FormatTools;
import com.dradeza.sdx.xml.DomPaserXML;
import com.dradeza.sdx.xml.PullParserXml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the XML answers' parsing, the cache fallback and the list times. */
public class ParserTest extends AppTestBase {

	/**
	 * Far enough in the past that compareDate gives only its date part, "2013-05-20", which is
	 * what the parser is expected to store for pltime.
	 */
	private static final String OLD_TIME = "2013-05-20 08:30:00";
	private static final String NOW_TIME = "2026-12-16 10:00:00";

	/** Field elements from alternating names and values. */
	private static String fields(String... namesAndValues) {
		// Pairs are read two at a time, so fields("id", "40") gives "<id>40</id>". An odd-length
		// argument throws on the last name, and values are inserted without escaping.
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2)
			xml.append('<').append(namesAndValues[i]).append('>').append(namesAndValues[i + 1]).append("</")
					.append(namesAndValues[i]).append('>');
		return xml.toString();
	}

	/**
	 * A name given twice keeps its later value.
	 */
	private static Map<String, String> record(String... namesAndValues) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			map.put(namesAndValues[i], namesAndValues[i + 1]);
		return map;
	}

	@Test
	public void threadPostsAndUserPostsKeepEveryField() {
		String[] post = { "id", "40", "ssid", "38", "pltxt", "大家好", "fromtxt", "引用", "userimg", "u.png", "pltime",
				OLD_TIME, "usercode", "test", "username", "小明", "renum", "2" };
		// The second pltab carries only id and pltime, and its expected map holds only those two
		// keys, so fields a record lacks are absent rather than empty. countnum and updatetime sit
		// outside any pltab and land on the result itself.
		Result_str thread = PullParserXml.parserList_class("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list><pltab>"
				+ fields(post) + "<img/></pltab><pltab>" + fields("id", "41", "pltime", OLD_TIME) + "</pltab>"
				+ fields("countnum", "2", "updatetime", NOW_TIME) + "</list>", "pl");
		Map<String, String> first = record(post);
		// pltime is stored in its compareDate form, and the empty img element is stored as an
		// empty string.
		first.put("pltime", "2013-05-20");
		first.put("img", "");
		// Records keep their document order.
		assertEquals(Arrays.asList(first, record("id", "41", "pltime", "2013-05-20")), thread.Get_list_pl);
		assertEquals("2", thread.countnum);
		assertEquals(NOW_TIME, thread.updatetime);

		String[] userPost = { "id", "7", "tab", "allxhb", "ssid", "38", "pltxt", "内容", "imgurl", "i.png", "pltime",
				OLD_TIME, "title", "标题", "userimg", "u.png", "usercode", "test", "username", "小明" };
		// The userpost key fills the same Get_list_pl list, again shortening pltime.
		Result_str userPosts = PullParserXml.parserList_class("<list><infotab>" + fields(userPost) + "</infotab></list>",
				"userpost");
		Map<String, String> expected = record(userPost);
		expected.put("pltime", "2013-05-20");
		assertEquals(Arrays.asList(expected), userPosts.Get_list_pl);
	}

	@Test
	public void columnRecordsAndSubColumnsKeepEveryField() {
		String[] news = { "id", "12", "title", "牛肉面", "about", "大碗", "imgurl", "n.png", "newsdate", OLD_TIME,
				"clicknum", "3", "newstj", "1", "nclassid", "11", "tel", "139", "classid", "3", "renum", "0" };
		// Unlike pltime, newsdate is expected exactly as sent, since record(news) is not altered.
		assertEquals(Arrays.asList(record(news)), PullParserXml
				.parserList_class("<list><news>" + fields(news) + "</news></list>", "news").Get_list_pl);
		String[] newsclass = { "nclassid", "11", "classname", "第一食堂", "imgurl", "c.png", "webpage", "list" };
		assertEquals(Arrays.asList(record(newsclass)), PullParserXml
				.parserList_class("<list><newstab>" + fields(newsclass) + "</newstab></list>", "newsclass").Get_list_pl);
	}

	@Test
	public void userInfoAdAndHomeImageFillTheirObjects() {
		// id lands in userid and usercode in usercode_other, while the static
		// Get_userinfo.usercode stays empty.
		Get_userinfo user = PullParserXml.parserList_class("<userinfo>" + fields("id", "5", "usercode", "demo", "username",
				"小红", "usersex", "女", "school", "文学院", "specialty", "汉语言文学", "birthday", "1993-09-10", "userimg",
				"u.png", "email", "demo@example.com") + "</userinfo>", "userinfo").get_userinfo;
		assertEquals(Arrays.asList("5", "demo", "小红", "女", "文学院", "汉语言文学", "1993-09-10", "u.png", "demo@example.com"),
				Arrays.asList(user.userid, user.usercode_other, user.username, user.usersex, user.school, user.specialty,
						user.birthday, user.userimg, user.email));
		assertEquals("", Get_userinfo.usercode);

		// With two news elements, home_ad is expected to hold the second one's values.
		Result_str ad = PullParserXml.parserList_class("<list><news>" + fields("id", "1", "nclassid", "51", "imgurl", "a.png")
				+ "</news><news>" + fields("id", "2", "nclassid", "51", "imgurl", "b.png") + "</news></list>", "homead");
		assertEquals(Arrays.asList("2", "51", "b.png"), Arrays.asList(ad.home_ad.id, ad.home_ad.nclassid, ad.home_ad.imgurl));

		Result_str home = PullParserXml.parserList_class(
				"<homeimg>" + fields("islist", "1", "homeimgurl", "http://localhost:8765/img/home.png") + "</homeimg>", "homeimg");
		assertEquals("1", home.get_home_img.islist);
		assertEquals("http://localhost:8765/img/home.png", home.get_home_img.homeimgurl);
	}

	@Test
	public void refreshChecksWriteTheSharedMarkers() {
		// refreshICO takes four values in the order xyxw, xyzp, esjy, xhb, and the empty xyzp is
		// kept as "".
		PullParserXml.parserList_class("<list>" + fields("xyxw", "1", "xyzp", "", "esjy", "2", "xhb", "3") + "</list>",
				"listrefresh");
		assertArrayEquals(new String[] { "1", "", "2", "3" }, Result_str.refreshICO);

		// grtieba is set beforehand so the test can show that an empty alltieba leaves the earlier
		// list in place.
		ArrayList<String> previousTieba = new ArrayList<>(Arrays.asList("9"));
		refreshtimeTAB.grtieba = previousTieba;
		PullParserXml.parserList_class("<list>" + fields("allnewspl", "3,5,,8", "allesjy", "6", "allswzl", "7,9", "alltieba",
				"", "updatetime", NOW_TIME, "allxhb", "5") + "</list>", "grzx");
		// Comma lists are split keeping empty items, so "3,5,,8" becomes four entries.
		assertEquals(Arrays.asList("3", "5", "", "8"), refreshtimeTAB.grnewspl);
		assertEquals(Arrays.asList("6"), refreshtimeTAB.gresjy);
		assertEquals(Arrays.asList("7", "9"), refreshtimeTAB.grswzl);
		assertEquals(previousTieba, refreshtimeTAB.grtieba);
		assertEquals(NOW_TIME, refreshtimeTAB.updatetime);
		assertEquals(Arrays.asList("5"), refreshtimeTAB.grxhb);
	}

	@Test
	public void plainAnswersAndNoAnswer() {
		// An empty type key reads a plain result answer into resultNum, resultNumDesc and
		// resultNumOther.
		Result_str answer = PullParserXml.parserList_class(
				"<result>" + fields("resultNum", "1", "resultNumDesc", "发表成功", "resultNumOther", "42") + "</result>", "");
		assertEquals(Arrays.asList("1", "发表成功", "42"),
				Arrays.asList(answer.resultNum, answer.resultNumDesc, answer.resultNumOther));
		// Both null and empty XML give null rather than an empty result.
		assertNull(PullParserXml.parserList_class(null, "pl"));
		assertNull(PullParserXml.parserList_class("", "pl"));

		Result_str login = DomPaserXML.getInstance().getResult(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><resultNum>0</resultNum><resultNumDesc>密码错误</resultNumDesc></result>",
				"utf-8");
		assertEquals("0", login.resultNum);
		assertEquals("密码错误", login.resultNumDesc);
	}

	@Test
	public void listsFallBackToTheCachedAnswer() {
		Context context = RuntimeEnvironment.getApplication();
		Map<String, String> params = record("ssid", "1", "tab", "class");
		String cached = "<list><newstab>" + fields("nclassid", "99", "classname", "缓存") + "</newstab></list>";
		// No server is expected on port 1, so requests to this address fail.
		String nowhere = "http://localhost:1/x";

		// what 10000 marks a fresh answer: the list comes from the backend's column data, which
		// includes the 学校简介 entry, and not from the cached string.
		Message fresh = fun.GetLoad_urlxmlString(context, apiurl.getnewsclassurl, params, cached, "newsclass");
		Result_str freshList = (Result_str) fresh.obj;
		assertEquals(10000, fresh.what);
		assertTrue(freshList.loadxmlString.contains("<classname>学校简介</classname>"));
		assertTrue(freshList.Get_list_pl.stream()
				.anyMatch(column -> "学校简介".equals(column.get("classname")) && "page".equals(column.get("webpage"))));

		// When the request fails, what is 10001 and both the list and loadxmlString come from the
		// cached string.
		Message offline = fun.GetLoad_urlxmlString(context, nowhere, params, cached, "newsclass");
		assertEquals(10001, offline.what);
		assertEquals(Arrays.asList(record("nclassid", "99", "classname", "缓存")), ((Result_str) offline.obj).Get_list_pl);
		assertEquals(cached, ((Result_str) offline.obj).loadxmlString);

		// With a failed request and an empty cache, there is no list and resultNum is the empty
		// string.
		Result_str nothing = (Result_str) fun.GetLoad_urlxmlString(context, nowhere, params, "", "newsclass").obj;
		assertNull(nothing.Get_list_pl);
		assertEquals("", nothing.resultNum);

		// A failed request gives null from PullParserXmlString, and checkdomxml turns null into
		// code "0" with the network-failure message.
		assertNull(fun.PullParserXmlString(context, nowhere, params));
		assertArrayEquals(new String[] { "0", "网络连接失败，请检查网络！" }, fun.checkdomxml(context, null, false));
	}

	@Test
	public void listTimesReadRelativeToNow() {
		// This is the pattern compareDate reads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		assertEquals("刚刚", FormatTools.compareDate(format.format(new Date(now))));
		Calendar today = Calendar.getInstance();
		// The guards skip cases that would cross midnight. At 00:04, five minutes earlier is 23:59
		// of the day before, which would not read as "5分钟前".
		int minutesSinceMidnight = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);
		if (minutesSinceMidnight >= 6)
			assertEquals("5分钟前", FormatTools.compareDate(format.format(new Date(now - 5 * 60_000))));
		if (minutesSinceMidnight >= 121)
			assertEquals("2小时前", FormatTools.compareDate(format.format(new Date(now - 120 * 60_000))));
		// compareDate passes text it cannot read as a date through unchanged, as with "昨天" and the
		// impossible date 30 February.
		assertEquals("2013-05-20", FormatTools.compareDate(OLD_TIME));
		assertEquals("昨天", FormatTools.compareDate("昨天"));
		assertEquals("2013-02-30 08:30:00", FormatTools.compareDate("2013-02-30 08:30:00"));
	}
}
