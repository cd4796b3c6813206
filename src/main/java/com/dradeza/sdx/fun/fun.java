/*
 * Static helpers shared across screens. They cover a single progress dialog held in a static
 * field, and the download-then-parse chain that turns a URL and parameters into a Result_str. They
 * also hold SharedPreferences and Intent shortcuts and a repeating service alarm. The avatar flow
 * runs in order: setPhotoSource opens the album or camera, ResultImagesPath starts a square crop
 * on the returned image, and saveFile stores and uploads the cropped bitmap. The camera step
 * writes to the shared filename path, which ResultImagesPath later reads back.
 */
package com.dradeza.sdx.fun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.dradeza.dialog.DialogFactory;
import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.tools.FileUtils;
import com.dradeza.sdx.tools.HttpDownloader;
import com.dradeza.sdx.xml.PullParserXml;

/**
 * 公共方法
 */
public class fun {
	/**
	 * At most one progress dialog is tracked. Show replaces it, and Cancel clears the reference so
	 * a repeated Cancel does nothing.
	 */
	private static Dialog dialog;//当前的进度框
	//拍照时照片保存的路径
	public static String filename = Environment.getExternalStorageDirectory() + "/sdx_camera.jpg";

	/** 显示进度框 */
	public static void Show(Context context, String tip) {
		// Dismisses any dialog still on screen first, so a second Show does not leave the earlier
		// one showing untracked.
		Cancel();
		dialog = DialogFactory.creatRequestDialog(context, tip);
		dialog.show();
	}

	/** 关闭进度框 */
	public static void Cancel() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}

	/** 提示框，ok 为 true 时点确定后关闭该页面 */
	public static void showMsg(final Context context, String msg, final boolean ok) {
		new AlertDialog.Builder(context).setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (ok && context instanceof Activity)
							((Activity) context).finish();
					}
				}).show();
	}

	/** 关闭进度框，返回 {resultNum, resultNumDesc}；show 为 true 时同时提示 */
	public static String[] checkdomxml(Context context, Result_str rs, boolean show) {
		Cancel();
		// A null rs means no reply, so it becomes code "0" with the network message. Only code "1"
		// makes the OK button finish an Activity; for example {"1", text} closes the page after
		// the prompt.
		String[] s = rs == null ? new String[] { "0", "网络连接失败，请检查网络！" }
				: new String[] { rs.resultNum, rs.resultNumDesc };
		if (show)
			showMsg(context, s[1], s[0].equals("1"));
		return s;
	}

	/** 请求并解析普通应答（resultNum、resultNumDesc），没有应答返回 null */
	public static Result_str PullParserXmlString(Context context, String url, Map<String, String> params) {
		return PullParserXmlString(context, url, params, "");
	}

	/** 请求并按 utype 解析，没有应答返回 null */
	public static Result_str PullParserXmlString(Context context, String url, Map<String, String> params, String utype) {
		String xml = LoadXmlString(context, url, params);
		// An empty download returns null rather than an empty Result_str, which checkdomxml then
		// reports as a network failure.
		return xml.equals("") ? null : PullParserXmlString(xml, utype);
	}

	/** 解析xml，xml 为空时返回空的 Result_str */
	public static Result_str PullParserXmlString(String xml, String utype) {
		Result_str rs = PullParserXml.parserList_class(xml, utype);
		// When the parser yields null, a fresh Result_str is returned without loadxmlString, so
		// this overload never returns null.
		if (rs == null)
			return new Result_str();
		// Keeps the raw reply on the result; this is the text a caller can later pass back as
		// cachedXml.
		rs.loadxmlString = xml;
		return rs;
	}

	/** 下载文本，失败返回 "" */
	public static String LoadXmlString(Context context, String url, Map<String, String> params) {
		return new HttpDownloader().download(context, url, params);
	}

	/** 下载并解析：有应答 what=10000，否则 what=10001 并解析缓存 cachedXml */
	public static Message GetLoad_urlxmlString(Context context, String url, Map<String, String> params,
			String cachedXml, String utype) {
		String xml = LoadXmlString(context, url, params);
		Message msg = new Message();
		// Example: an empty download gives what=10001 and cachedXml is parsed instead. msg.obj is
		// never null because the two-argument parse always returns an object.
		msg.what = xml.equals("") ? 10001 : 10000;
		msg.obj = PullParserXmlString(xml.equals("") ? cachedXml : xml, utype);
		return msg;
	}

	/** 网络是否连接 */
	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 手机串号，读不到返回 "" */
	public static String GetPhone(Context context) {
		try {
			// getDeviceId can throw a SecurityException without the phone-state permission; any
			// exception, like a null id, maps to "".
			String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	/** 读取 SharedPreferences，没有时返回 "" */
	public static String readlocal(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	/** 保存到 SharedPreferences */
	public static void savelocal(Context context, String file, String key, String value) {
		// commit writes synchronously, so this blocks the calling thread until the value is
		// stored.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 打开页面，map 作为参数 */
	public static void gotoIntent(Context context, Class<?> cls, Map<String, String> map) {
		Intent intent = new Intent(context, cls);
		// Every value is passed as a String extra, so the target must read it with getStringExtra.
		for (Map.Entry<String, String> e : map.entrySet())
			intent.putExtra(e.getKey(), e.getValue());
		context.startActivity(intent);
	}

	/** 退出程序 */
	public static void Exit(Context context, Activity activity) {
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** 每 minutes 分钟启动一次服务 */
	public static void runAlarm(Context context, Class<?> service, int minutes) {
		// Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent for a given
		// service, so calling again replaces the earlier alarm instead of adding one.
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, service),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first run fires now. The interval is in milliseconds, e.g. 30 minutes gives
		// 30*60*1000 = 1,800,000. The long literal keeps the product in long arithmetic so large
		// minute counts do not overflow int.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), minutes * 60 * 1000L, pi);
	}

	/** 天气图标 */
	public static int getWeatherIco(String weather) {
		// The checks run in order and the first match wins: "雨夹雪" contains 雪 and gets icon5, while
		// "多云转晴" gets icon2 because 云 is tested before 晴.
		if (weather.contains("雪"))
			return R.drawable.mc_forum_weather_icon5;
		if (weather.contains("雨"))
			return R.drawable.mc_forum_weather_icon4;
		if (weather.contains("阴"))
			return R.drawable.mc_forum_weather_icon3;
		if (weather.contains("云"))
			return R.drawable.mc_forum_weather_icon2;
		if (weather.contains("晴"))
			return R.drawable.mc_forum_weather_icon1;
		return R.drawable.mc_forum_weather_icon6;
	}

	/** 选择图片来源：0 相册，1 拍照 */
	public static void setPhotoSource(Activity activity, int which) {
		if (which == 0) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 567011);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to the shared filename path rather than returning
			// it in the result; ResultImagesPath reads the same path back.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filename)));
			activity.startActivityForResult(intent, 567010);
		}
	}

	/** 相册返回的图片路径 */
	public static String ActivityResultImagesPath(Context context, Intent data) {
		Uri uri = data.getData();
		// file URIs already carry the path. content URIs are resolved through the MediaStore DATA
		// column, and null is returned when the query gives no cursor or no row.
		if (uri == null || "file".equals(uri.getScheme()))
			return uri == null ? null : uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/** 拍照(567010)或相册(567011)返回后裁剪成正方形，裁剪结果在 extras 的 "data" */
	public static void ResultImagesPath(Activity activity, Intent data, int requestCode) {
		// For the camera request the image comes from the shared filename path, since the result
		// Intent may carry no data; for the album the picked URI is used.
		Uri uri = requestCode == 567010 ? Uri.fromFile(new File(filename)) : (data == null ? null : data.getData());
		if (uri == null)
			return;
		// Asks for a 1:1 crop scaled to 200×200. return-data makes the cropped bitmap come back in
		// the result extras under request code 567012.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, 567012);
	}

	/** 图片存为PNG并上传，成功 handler 收到 1，失败收到 0 */
	public static void saveFile(Bitmap bitmap, String name, Handler handler) {
		try {
			// The local copy is attempted before the upload; savePic reports its own errors and
			// does not stop the upload.
			new FileUtils().savePic(bitmap, name);//本地保存一份
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The bitmap is encoded again in memory as PNG for the upload body; the quality value
			// has no effect for PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			String xml = new HttpDownloader().post(apiurl.uploadimgurl + "?filename=" + name, bos.toByteArray(), "image/png");
			Result_str rs = PullParserXml.parserList_class(xml, "");
			// Only resultNum "1" counts as success; a null parse, any other code or any exception
			// sends 0.
			handler.sendEmptyMessage(rs != null && rs.resultNum.equals("1") ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
	}

	/** 性别选项 */
	public static List<Map<String, String>> getusersex() {
		// Each option is a one-key map under "value", e.g. [{value=男}, {value=女}].
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String[] sex = { "男", "女" };
		for (String s : sex) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("value", s);
			list.add(map);
		}
		return list;
	}

	/** 补足两位 "3" → "03" */
	public static String formatDate(String s) {
		// Pads only one-character input: "12" stays "12", and "" becomes "0".
		return s.length() < 2 ? "0" + s : s;
	}
}
