package server;

import com.dradeza.sdx.config.apiurl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import server.Store.Rec;

/**
 * 应用后台服务器的替身（真正的服务器无法取得）：JDK 自带的 HttpServer，端口与各地址取自 apiurl，
 * 每个回答都由 Store 中的数据与请求算出；另在 img/ 下提供图片，apk/ 下提供更新包。
 * 启动（项目根目录）：mvn -q compile && java -cp target/classes server.BackendServer
 */
public class BackendServer {
	public static Store store;
	static HttpServer server;

	/** 在本 JVM 中启动一次；端口已被占用（已在运行）时不再启动 */
	public static synchronized void start() {
		if (store != null)
			return;
		try {
			store = new Store("stubs/seed.xml");
			URI u = URI.create(apiurl.host);
			server = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
			server.createContext("/", BackendServer::handle);
			server.start();
		} catch (BindException e) {
			System.out.println("端口已被占用，服务器已在运行：" + apiurl.host);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		start();
		if (server != null)
			System.out.println("后台替身已启动：" + apiurl.host);
	}

	static boolean at(String path, String url) {
		return path.equals(URI.create(url).getPath());
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Form q = new Form(ex.getRequestURI().getRawQuery());
			String type = "text/xml; charset=UTF-8", a = null;
			byte[] out = null;
			int code = 200;
			synchronized (store) {
				if (path.startsWith("/img/")) {
					out = store.imgs.get(path.substring(5));
					// 应用以 (InputStream)URL.getContent() 读图：JDK 对 image/* 交回 AWT 图像源而非流，octet-stream 才交回流
					type = "application/octet-stream";
				} else if (path.equals("/apk/" + store.apkname)) {
					out = store.apk();
					type = "application/vnd.android.package-archive";
				} else if (at(path, apiurl.uploadimgurl)) {
					if (q.s("filename").isEmpty() || body.length == 0) {
						a = result(0, "上传失败");
					} else {
						store.imgs.put(q.s("filename"), body);
						a = result(1, "上传成功");
					}
				} else if (at(path, apiurl.pagelisturl)) {
					Rec r = store.get(q.id("id").isEmpty() ? q.s("ssid") : q.id("id"));
					type = "text/html; charset=UTF-8";
					a = r == null ? "<html><body>信息不存在</body></html>" : page(r);
					code = r == null ? 404 : 200;
				} else {
					q.putAll(new Form(new String(body, StandardCharsets.UTF_8)));
					if (at(path, apiurl.reguser))
						a = reguser(q);
					else if (at(path, apiurl.Getuserinfourl))
						a = userinfo(q);
					else if (at(path, apiurl.GetuserPosturl))
						a = userpost(q);
					else if (at(path, apiurl.ReplySubmiturl))
						a = reply(q);
					else if (at(path, apiurl.getlistclassurl))
						a = list(store.all("news", num(q.s("ssid"), 0)), q, BackendServer::news, "");
					else if (at(path, apiurl.getnewsclassurl))
						a = newsclass(q);
					else if (at(path, apiurl.CheckRefreshTimeurl))
						a = refresh(q);
					else if (at(path, apiurl.postFeedbackurl))
						a = feedback(q);
					else if (at(path, apiurl.updateurl))
						a = doc("update", x("versioncode", store.versioncode) + x("note", store.versionnote)
								+ x("apkurl", apiurl.host + "apk/" + store.apkname));
					else if (at(path, apiurl.homeimgurl))
						a = doc("homeimg", x("islist", store.islist) + x("homeimgurl", Store.url(store.homeimg)));
					else if (at(path, apiurl.Weatherinfourl)) {
						type = "application/json; charset=UTF-8";
						a = "{\"weatherinfo\":{\"temp1\":\"" + store.temp1 + "\",\"temp2\":\"" + store.temp2
								+ "\",\"weather\":\"" + store.weather + "\"}}";
					}
				}
			}
			if (a != null)
				out = a.getBytes(StandardCharsets.UTF_8);
			if (out == null)
				code = 404;
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, out == null || out.length == 0 ? -1 : out.length);
			if (out != null)
				ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** 表单（及查询串）：每个值 URL 解码一次 */
	@SuppressWarnings("serial")
	static class Form extends HashMap<String, String> {
		Form(String s) {
			if (s != null)
				for (String kv : s.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0)
						put(kv.substring(0, i), dec(kv.substring(i + 1)));
				}
		}

		String s(String k) {
			String v = get(k);
			return v == null ? "" : v;
		}

		/** 编号参数：应用把空值写成 "null" */
		String id(String k) {
			return s(k).equals("null") ? "" : s(k);
		}
	}

	static String dec(String v) {
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	static int num(String s, int d) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return d;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String x(String tag, Object v) {
		return "<" + tag + ">" + esc(String.valueOf(v)) + "</" + tag + ">";
	}

	/** 一个记录元素：名值交替 */
	static String tag(String name, Object... kv) {
		StringBuilder sb = new StringBuilder("<" + name + ">");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(x((String) kv[i], kv[i + 1]));
		return sb.append("</").append(name).append(">").toString();
	}

	static String doc(String root, String inner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + inner + "</" + root + ">";
	}

	static String result(int n, String desc) {
		return doc("result", x("resultNum", n) + x("resultNumDesc", desc));
	}

	/** 列表：datetime 之后的、第 page 页（每页 c 条，默认 10），带 updatetime */
	static String list(List<Rec> l, Form q, Function<Rec, String> fmt, String extra) {
		String dt = q.s("datetime");
		int c = num(q.s("c"), 10), page = Math.max(num(q.s("page"), 1), 1);
		StringBuilder sb = new StringBuilder();
		l.stream().filter(r -> r.get("time").compareTo(dt) > 0).skip((page - 1L) * c).limit(c)
				.forEach(r -> sb.append(fmt.apply(r)));
		return doc("list", sb + extra + x("updatetime", store.updatetime()));
	}

	static String uget(Rec r, String k) {
		Rec u = store.user(r.get("usercode"));
		return u == null ? "" : u.get(k);
	}

	static int renum(Rec r) {
		return store.all("pl", r.id).size();
	}

	static String news(Rec r) {
		Rec c = store.recs.get(r.pid);
		while (c != null && c.pid != 0)
			c = store.recs.get(c.pid);
		String about = r.get("about").isEmpty() ? r.get("text") : r.get("about");
		return tag("news", "id", r.id, "title", r.get("title"), "about", about.length() > 40 ? about.substring(0, 40) + "…" : about,
				"imgurl", r.get("img"), "newsdate", r.get("time"), "clicknum", num(r.get("clicknum"), 0),
				"newstj", num(r.get("newstj"), 0), "nclassid", r.pid, "tel", r.get("tel"),
				"classid", c == null ? r.pid : c.id, "renum", renum(r));
	}

	static String pltab(Rec r) {
		return tag("pltab", "id", r.id, "ssid", r.pid, "pltxt", r.get("text"), "fromtxt", r.get("fromtxt"),
				"img", r.get("img"), "userimg", uget(r, "userimg"), "pltime", r.get("time"),
				"usercode", r.get("usercode"), "username", uget(r, "username"), "renum", renum(r));
	}

	static String newsclass(Form q) {
		List<Rec> l = store.all("class", num(q.s("ssid"), 0));
		Collections.reverse(l);
		StringBuilder sb = new StringBuilder();
		for (Rec r : l)
			sb.append(tag("newstab", "nclassid", r.id, "classname", r.get("title"), "imgurl", r.get("img"),
					"webpage", r.get("webpage")));
		return doc("list", sb + x("updatetime", store.updatetime()));
	}

	static String reguser(Form q) {
		String code = q.s("usercode");
		Rec u = store.user(code);
		switch (q.s("action")) {
		case "login":
			return u == null ? result(0, "帐号不存在") : u.get("userpwd").equals(q.s("userpwd")) ? result(1, "登录成功") : result(0, "密码错误");
		case "findpwd":
			return u != null && u.get("email").equals(q.s("email")) ? result(1, "帐号与邮箱核对无误") : result(0, "帐号与邮箱不符");
		case "reguser":
			boolean isnew = q.id("userid").isEmpty();
			if (isnew) {
				if (code.isEmpty() || u != null)
					return result(0, "帐号已被注册");
				u = store.add("user", 0, "usercode", code, "userpwd", q.s("userpwd"), "userimg", Store.url("user.png"));
			} else {
				u = store.get(q.s("userid"));
				if (u == null || !u.kind.equals("user"))
					return result(0, "用户不存在");
				if (!q.s("userpwd").isEmpty())
					u.f.put("userpwd", q.s("userpwd"));
			}
			for (String k : new String[] { "username", "usersex", "School", "Specialty", "Birthday", "email" })
				u.f.put(k.toLowerCase(), q.s(k));
			return result(1, isnew ? "注册成功" : "修改成功");
		case "updateuserimg":
			if (u == null)
				return result(0, "用户不存在");
			u.f.put("userimg", Store.url(q.s("userimg")));
			return result(1, "头像已修改");
		}
		return result(0, "未知操作");
	}

	static String userinfo(Form q) {
		Rec u = store.user(q.s("usercode"));
		if (u == null)
			return result(0, "用户不存在");
		StringBuilder sb = new StringBuilder(x("id", u.id));
		for (String k : new String[] { "usercode", "username", "usersex", "school", "specialty", "birthday", "userimg", "email" })
			sb.append(x(k, u.get(k)));
		return doc("userinfo", sb.toString());
	}

	/** 帖子所在的主题：沿回复上溯到第一条不是帖子的记录 */
	static Rec root(Rec r) {
		Rec p = store.recs.get(r.pid);
		while (p != null && p.kind.equals("pl"))
			p = store.recs.get(p.pid);
		return p;
	}

	/** "我的贴子"里的分类：repost allxhb alltieba retieba allesjy allswzl，不属任何类为 null */
	static String sort(Rec r) {
		if (r.kind.equals("news"))
			return r.pid == 6 ? "allesjy" : r.pid == 7 ? "allswzl" : null;
		Rec t = r.kind.equals("pl") ? root(r) : null;
		if (t == null)
			return null;
		if (t.pid == 47)
			return "allxhb";
		if (t.pid == 49 || t.pid == 50)
			return t.id == r.pid ? "alltieba" : "retieba";
		return "repost";
	}

	static List<Rec> mine(String usercode, String action) {
		List<Rec> l = new ArrayList<Rec>();
		if (store.user(usercode) != null)
			for (String kind : new String[] { "news", "pl" })
				for (Rec r : store.all(kind, -1))
					if (r.get("usercode").equals(usercode) && action.equals(sort(r)))
						l.add(r);
		l.sort(Store.NEWEST);
		return l;
	}

	static String infotab(Rec r, String action) {
		Rec t = r.kind.equals("pl") ? root(r) : r;
		String tab = action.equals("allxhb") ? (t.id == r.pid ? "news" : "xhb") : action.endsWith("tieba") ? "tieba" : "news";
		return tag("infotab", "id", r.id, "tab", tab, "ssid", r.pid, "pltxt", r.get("text"), "imgurl", r.get("img"),
				"pltime", r.get("time"), "title", t.get("title"), "userimg", uget(r, "userimg"),
				"usercode", r.get("usercode"), "username", uget(r, "username"));
	}

	static String userpost(Form q) {
		String action = q.s("action"), code = q.s("usercode");
		if (action.equals("del")) {
			Rec r = store.get(q.s("id"));
			if (r == null || store.user(code) == null || !r.get("usercode").equals(code) || !(r.kind.equals("news") || r.kind.equals("pl")))
				return result(0, "只能删除自己的信息");
			store.recs.remove(r.id);
			return result(1, "删除成功");
		}
		return list(mine(code, action), q, r -> infotab(r, action), "");
	}

	static String reply(Form q) {
		if (q.s("action").equals("listpl")) {
			if (!q.id("louzhuid").isEmpty()) {
				Rec r = store.get(q.s("louzhuid"));
				return doc("list", (r == null ? "" : pltab(r)) + x("updatetime", store.updatetime()));
			}
			List<Rec> l = store.all("pl", num(q.id("id").isEmpty() ? q.s("ssid") : q.id("id"), 0));
			return list(l, q, BackendServer::pltab, x("countnum", l.size()));
		}
		if (!q.s("action").equals("addpl"))
			return result(0, "未知操作");
		String code = q.s("usercode"), utype = q.s("utype"), img = Store.url(q.s("img"));
		Rec p = store.get(q.s("ssid"));
		if (store.user(code) == null)
			return result(0, "请先登录");
		if (q.s("pltxt").trim().isEmpty())
			return result(0, "内容不能为空");
		if (p == null)
			return result(0, "信息不存在");
		if (utype.equals("sendnews") || utype.equals("jianba")) {
			store.add("news", p.id, "title", q.s("pltitle"), "text", q.s("pltxt"), "tel", q.s("pltel"), "img", img,
					"usercode", code);
			return result(1, utype.equals("jianba") ? "建吧成功" : "发布成功");
		}
		store.add("pl", p.id, "text", q.s("pltxt"), "fromtxt", q.s("fromtxt"), "reid", q.s("reid"), "img", img, "usercode", code);
		return result(1, "回复成功");
	}

	static String newer(List<Rec> l, String time) {
		long n = l.stream().filter(r -> r.get("time").compareTo(time) > 0).count();
		return n > 0 ? "" + n : "";
	}

	/** 该用户此类记录中，time 之后得到别人回复的 id，逗号分隔 */
	static String replied(String usercode, String action, String time) {
		StringBuilder sb = new StringBuilder();
		for (Rec r : mine(usercode, action))
			for (Rec c : store.all("pl", -1))
				if ((c.pid == r.id || c.get("reid").equals("" + r.id)) && c.get("time").compareTo(time) > 0
						&& !c.get("usercode").equals(usercode)) {
					sb.append(sb.length() > 0 ? "," : "").append(r.id);
					break;
				}
		return sb.toString();
	}

	static String refresh(Form q) {
		if (q.s("action").equals("grzx")) {
			String u = q.s("usercode");
			return doc("grzx", x("allnewspl", replied(u, "repost", q.s("repost"))) + x("allxhb", replied(u, "allxhb", q.s("allxhb")))
					+ x("alltieba", replied(u, "alltieba", q.s("alltieba"))) + x("allesjy", replied(u, "allesjy", q.s("allesjy")))
					+ x("allswzl", replied(u, "allswzl", q.s("allswzl"))) + x("updatetime", store.updatetime()));
		}
		return doc("refresh", x("xyxw", newer(store.all("news", 9), q.s("xyxw"))) + x("xyzp", newer(store.all("news", 2), q.s("xyzp")))
				+ x("esjy", newer(store.all("news", 6), q.s("esjy"))) + x("xhb", newer(store.all("pl", 38), q.s("xhb")))
				+ x("updatetime", store.updatetime()));
	}

	static String feedback(Form q) {
		if (q.s("feedback_text").trim().isEmpty())
			return result(0, "反馈内容不能为空");
		store.add("feedback", 0, "phoneIMEM", q.s("phoneIMEM"), "text", q.s("feedback_text"), "phone", q.s("feedback_phone"));
		return result(1, "提交成功，谢谢您的反馈");
	}

	/** 单引号字符串里的参数 */
	static String js(String s) {
		return esc(s.replace("\\", "\\\\").replace("'", "\\'"));
	}

	/** 信息页面：标题、日期、发布人、图片、正文、电话与回复链接，调用应用的 js 对象；计一次浏览 */
	static String page(Rec r) {
		int n = num(r.get("clicknum"), 0) + 1;
		r.f.put("clicknum", "" + n);
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(esc(r.get("title"))).append("</title></head><body><h3>").append(esc(r.get("title"))).append("</h3><p>")
				.append(r.get("time")).append(" 浏览 ").append(n).append(" 回复 ").append(renum(r)).append("</p>");
		if (store.user(r.get("usercode")) != null)
			h.append("<p>发布人：<a href=\"javascript:js.HtmlcallJava('").append(js(r.get("usercode"))).append("')\">")
					.append(esc(uget(r, "username"))).append("</a></p>");
		if (!r.get("img").isEmpty())
			h.append("<p><a href=\"javascript:js.listimg('").append(js(r.get("img"))).append("')\"><img src=\"")
					.append(esc(r.get("img"))).append("\" width=\"100%\"/></a></p>");
		h.append("<div>").append(esc(r.get("text")).replace("\n", "<br/>")).append("</div>");
		if (!r.get("tel").isEmpty())
			h.append("<p>电话：<a href=\"javascript:js.callphone('").append(js(r.get("tel"))).append("')\">").append(esc(r.get("tel")))
					.append("</a></p>");
		return h.append("<p><a href=\"javascript:js.reply_post('0')\">查看回复</a> <a href=\"javascript:js.reply_post('1')\">我要回复</a></p></body></html>")
				.toString();
	}
}
