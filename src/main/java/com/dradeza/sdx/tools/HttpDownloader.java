/*
 * Posts a body over HTTP and reads the reply as UTF-8 text, turning every failure into an empty
 * string. download joins a map into a form body and hands it to post.
 */
package com.dradeza.sdx.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import android.content.Context;

/**
 * 网络请求：POST 后返回 UTF-8 文本，失败返回 ""
 */
public class HttpDownloader {

	/** 以表单方式提交 params（值已由调用者编码，原样发送） */
	public String download(Context context, String url, Map<String, String> params) {
		// Keys and values are joined as k=v with & and are not encoded here. A null or empty map
		// sends an empty body.
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0)
					body.append("&");
				body.append(e.getKey()).append("=").append(e.getValue());
			}
		}
		return post(url, body.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
	}

	/** 提交 body，返回应答文本；无连接或非 2xx 返回 "" */
	public String post(String url, byte[] body, String type) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The limits are 5 s to connect and 10 s for each read. A timeout lands in the catch
			// and yields "".
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any status outside 200–299 (404 / 100 = 4, for example) returns "" without reading
			// the reply.
			if (conn.getResponseCode() / 100 != 2)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bos.write(buf, 0, n);
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every return path, including the early "" for a non-2xx status and the
			// catch.
			if (conn != null)
				conn.disconnect();
		}
	}
}
