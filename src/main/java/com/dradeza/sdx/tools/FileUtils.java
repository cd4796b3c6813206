/*
 * File and bitmap helpers rooted at the external storage directory. They cover existence and
 * delete checks by relative name, saving a bitmap at full quality, fetching a bitmap over HTTP
 * with timeouts, and decoding a local image scaled so its longer side fits a limit. The two bitmap
 * readers return null on failure, and savePic prints and swallows its errors.
 */
package com.dradeza.sdx.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

/**
 * SD卡文件操作
 */
public class FileUtils {
	private String SDPATH;

	public FileUtils() {
		// SD卡根目录
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	/** 文件是否存在 */
	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	/** 删除文件 */
	public boolean delSDFile(String fileName) {
		return new File(SDPATH + fileName).delete();
	}

	/** 保存图片到SD卡，.png 存 PNG，其他存 JPEG */
	public void savePic(Bitmap bitmap, String fileName) {
		try {
			FileOutputStream out = new FileOutputStream(SDPATH + fileName);
			// Only the extension picks the format: "a.PNG" gives PNG, while "a.jpg" or no
			// extension gives JPEG.
			bitmap.compress(fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 下载网络图片，失败返回 null */
	public Bitmap returnBitMap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 5 seconds to connect and 10 per read; a timeout lands in the catch and
			// returns null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 读取图片并缩小到长边不超过 maxSide，读不出返回 null */
	public Bitmap getimage(String path, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode reads the size without allocating pixels; a missing or non-image
		// file leaves the sizes non-positive.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int side = Math.max(opts.outWidth, opts.outHeight);
		// 先按2的倍数采样，再精确缩放
		opts.inSampleSize = 1;
		// Example: with side 3000 and maxSide 800, 3000/2 = 1500 ≥ 800 gives 2, then 3000/4 = 750
		// < 800 stops. The image decodes at about 1500 and is then scaled to 800.
		while (side / (opts.inSampleSize * 2) >= maxSide)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null)
			return null;
		side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side > maxSide) {
			float s = (float) maxSide / side;
			// Math.max(1, …) keeps a very thin image from rounding to a zero width or height.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * s)),
					Math.max(1, Math.round(bitmap.getHeight() * s)), true);
		}
		return bitmap;
	}
}
