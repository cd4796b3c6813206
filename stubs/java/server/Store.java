package server;

import com.dradeza.sdx.config.apiurl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 应用后台服务器替身（真正的服务器无法取得）的数据：栏目、信息、帖子、用户、反馈都是一条 Rec，
 * 共用一个 id 序列；另有上传的图片、最新版本、天气与欢迎图。种子读自 stubs/seed.xml。
 */
public class Store {
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	//新的在前
	static final Comparator<Rec> NEWEST = Comparator.comparing((Rec r) -> r.get("time")).thenComparingInt(r -> r.id).reversed();

	/** 一条记录：kind 为 class(栏目) news(信息) pl(帖子/回复) user(用户) feedback(反馈)；pid 为所属栏目或帖子 */
	public static class Rec {
		public int id, pid;
		public String kind;
		public final Map<String, String> f = new HashMap<String, String>();

		public String get(String k) {
			String v = f.get(k);
			return v == null ? "" : v;
		}
	}

	public final Map<Integer, Rec> recs = new LinkedHashMap<Integer, Rec>();
	public final Map<String, byte[]> imgs = new HashMap<String, byte[]>();
	public int seq;
	//最新版本（测试可改）
	public int versioncode;
	public String versionnote = "", apkname = "";
	//天气、欢迎图
	public String temp1 = "", temp2 = "", weather = "", homeimg = "", islist = "";
	//最近答出的 updatetime
	String handed = "";

	public Store(String seedfile) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(seedfile)).getDocumentElement();
		NodeList all = root.getElementsByTagName("*");
		//写死的 id 先占用，其余接着分配
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("id"))
				seq = Math.max(seq, Integer.parseInt(e.getAttribute("id")));
		}
		png("user.png");
		Map<Node, Rec> made = new HashMap<Node, Rec>();
		//种子按文档顺序从旧到新，每条早一分钟
		LocalDateTime t0 = LocalDateTime.now().minusMinutes(all.getLength() + 1);
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String k = e.getTagName();
			if (k.equals("version")) {
				versioncode = Integer.parseInt(e.getAttribute("code"));
				versionnote = e.getAttribute("note");
				apkname = e.getAttribute("apk");
			} else if (k.equals("weather")) {
				temp1 = e.getAttribute("temp1");
				temp2 = e.getAttribute("temp2");
				weather = e.getAttribute("weather");
			} else if (k.equals("homeimg")) {
				homeimg = png(e.getAttribute("img"));
				islist = e.getAttribute("islist");
			} else {
				Rec r = new Rec();
				r.kind = k;
				r.id = e.hasAttribute("id") ? Integer.parseInt(e.getAttribute("id")) : ++seq;
				Rec p = made.get(e.getParentNode());
				r.pid = p == null ? 0 : p.id;
				NamedNodeMap at = e.getAttributes();
				for (int j = 0; j < at.getLength(); j++)
					r.f.put(at.item(j).getNodeName(), at.item(j).getNodeValue());
				for (String pic : new String[] { "img", "userimg" })
					if (r.f.containsKey(pic))
						r.f.put(pic, url(png(r.get(pic))));
				if (k.equals("user") && !r.f.containsKey("userimg"))
					r.f.put("userimg", url("user.png"));
				StringBuilder text = new StringBuilder();
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
					if (n.getNodeType() == Node.TEXT_NODE)
						text.append(n.getNodeValue());
				r.f.put("text", text.toString().trim());
				r.f.put("time", t0.plusMinutes(i).format(FMT));
				recs.put(r.id, r);
				made.put(e, r);
			}
		}
	}

	/** 图片地址：服务器 img/ 下的完整 URL，空名为空 */
	public static String url(String name) {
		return name.isEmpty() ? "" : apiurl.host + "img/" + name;
	}

	/** 种子图片：按名字生成一张纯色 PNG */
	String png(String name) {
		if (!name.isEmpty() && !imgs.containsKey(name)) {
			System.setProperty("java.awt.headless", "true");
			BufferedImage bi = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
			int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
			for (int x = 0; x < 120; x++)
				for (int y = 0; y < 90; y++)
					bi.setRGB(x, y, rgb);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ImageIO.write(bi, "png", bos);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			imgs.put(name, bos.toByteArray());
		}
		return name;
	}

	/** 更新包内容（生成的字节） */
	public byte[] apk() {
		return ("sdx stand-in apk, versionCode " + versioncode).getBytes();
	}

	public static String now() {
		return LocalDateTime.now().format(FMT);
	}

	/** 答给应用的 updatetime：记下它，之后的新记录都晚于它 */
	public String updatetime() {
		handed = now();
		return handed;
	}

	/** 新记录：取下一个 id，时间为当前时间（晚于已答出的 updatetime，否则下拉刷新会漏掉） */
	public Rec add(String kind, int pid, String... kv) {
		String t = now();
		while (t.compareTo(handed) <= 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			t = now();
		}
		Rec r = new Rec();
		r.id = ++seq;
		r.kind = kind;
		r.pid = pid;
		for (int i = 0; i + 1 < kv.length; i += 2)
			r.f.put(kv[i], kv[i + 1]);
		r.f.put("time", t);
		recs.put(r.id, r);
		return r;
	}

	public Rec get(String id) {
		try {
			return recs.get(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Rec user(String usercode) {
		for (Rec r : recs.values())
			if (r.kind.equals("user") && r.get("usercode").equals(usercode))
				return r;
		return null;
	}

	/** 某类记录，新的在前；pid 为 -1 时不限所属 */
	public List<Rec> all(String kind, int pid) {
		List<Rec> l = new ArrayList<Rec>();
		for (Rec r : recs.values())
			if (r.kind.equals(kind) && (pid == -1 || r.pid == pid))
				l.add(r);
		l.sort(NEWEST);
		return l;
	}
}
