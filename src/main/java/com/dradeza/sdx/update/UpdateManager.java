/*
 * Checks the server for a higher version code and, if found, offers to download and install the
 * APK. checkUpdate fetches XML on a worker thread, and parserXml fills versioncode, note and
 * apkurl. The outcome is posted as a message code to mHandler, which shows dialogs and toasts on
 * the thread that built the manager. The download runs on a second worker thread that writes the
 * file and reports progress, completion or failure through the same handler. installApk then hands
 * the saved file to the package installer. The string fields, progress and apkFile are written by
 * workers and read by the handler.
 */
package com.dradeza.sdx.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.tools.HttpDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * 版本更新：向服务器取最新版本号，有新版本时提示下载安装
 */
public class UpdateManager {
	private Context mContext;
	/**
	 * Set on each checkUpdate call and read on the handler thread to decide whether codes 2 and 3
	 * show a toast.
	 */
	private boolean showLatest;
	//服务器返回的版本信息
	private String versioncode="",note="",apkurl="";
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * A percentage from 0 to 100, written by the download thread before each message 4. The
	 * handler reads whatever value is current when it runs.
	 */
	private int progress;
	private File apkFile;

	// 1 有新版本 2 已是最新 3 无法连接 4 下载进度 5 下载完成 6 下载失败
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showNoticeDialog();
				break;
			case 2:
				if(showLatest)
					Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				if(showLatest)
					Toast.makeText(mContext, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// mProgress is set in showDownloadDialog, the only path that starts the download
				// that sends code 4.
				mProgress.setProgress(progress);
				break;
			case 5:
				mDownloadDialog.dismiss();
				// apkFile was assigned by the download thread before it sent code 5.
				installApk();
				break;
			case 6:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * mHandler is created with the field initialisers using the no-argument Handler, which binds
	 * to the constructing thread's Looper. The manager must therefore be built on a thread with a
	 * Looper, normally the UI thread.
	 */
	public UpdateManager(Context context){
		this.mContext=context;
	}

	/** 检查更新，showLatest 为 true 时提示已是最新或无法连接 */
	public void checkUpdate(boolean showLatest){
		this.showLatest=showLatest;
		new Thread(){
			@Override
			public void run() {
				// A null params map sends an empty POST body. On network failure the result is "",
				// and parsing it leaves versioncode empty, so what stays 3.
				String xml=new HttpDownloader().download(mContext, apiurl.updateurl, null);
				int what=3;
				try {
					parserXml(xml);
					// Only a strictly greater server code counts as an update. Server 2 against
					// installed 1 gives code 1; equal codes give 2.
					what=Integer.parseInt(versioncode.trim())>getversionCode()?1:2;
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(what);
			}
		}.start();
	}

	//<update><versioncode/><note/><apkurl/></update>
	private void parserXml(String xml) throws Exception{
		XmlPullParser parser=Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType=parser.getEventType();
		// nextText reads a tag's text and stops on its end tag, so the following next() continues
		// after it. A repeated tag keeps its last value.
		while(eventType!=XmlPullParser.END_DOCUMENT){
			if(eventType==XmlPullParser.START_TAG){
				String name=parser.getName();
				if("versioncode".equals(name)){
					versioncode=parser.nextText();
				}else if("note".equals(name)){
					note=parser.nextText();
				}else if("apkurl".equals(name)){
					apkurl=parser.nextText();
				}
			}
			eventType=parser.next();
		}
	}

	/**
	 * Returns 0 when the package is not found, so any positive server code then counts as newer.
	 */
	private int getversionCode(){
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Uses the given context rather than mContext and returns "" when the package is not found.
	 */
	public String getversionName(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	private void showNoticeDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage(note);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Opens the progress dialog and starts the download immediately.
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		// The layout must contain update_progress, because message 4 updates that bar through
		// mProgress.
		View v=LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress=(ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		mDownloadDialog=builder.create();
		mDownloadDialog.show();
		// The dialog is created and shown before the thread starts, so messages 4 to 6 always find
		// mDownloadDialog set.
		downloadApk();
	}

	//下载apk到SD卡
	private void downloadApk(){
		new Thread(){
			@Override
			public void run() {
				try {
					HttpURLConnection conn=(HttpURLConnection) new URL(apkurl).openConnection();
					// This is -1 when the server sends no length. No progress messages are then
					// sent, and the bar stays put until code 5.
					int length=conn.getContentLength();
					InputStream is=conn.getInputStream();
					// The file has a fixed name in the external storage root and is overwritten by
					// each download.
					apkFile=new File(Environment.getExternalStorageDirectory(), "sdx.apk");
					FileOutputStream fos=new FileOutputStream(apkFile);
					byte[] buf=new byte[1024];
					int count=0,n;
					while((n=is.read(buf))>0){
						fos.write(buf, 0, n);
						count+=n;
						if(length>0){
							// Multiplying by 100L keeps the product in long, so large files cannot
							// overflow int. For example, 512000 of 1024000 bytes gives 50.
							progress=(int) (count*100L/length);
							mHandler.sendEmptyMessage(4);
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					// Sent only after the file stream is closed, so the installer sees the
					// complete file.
					mHandler.sendEmptyMessage(5);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in opening, reading or writing dismisses the progress dialog and
					// shows a toast.
					mHandler.sendEmptyMessage(6);
				}
			}
		}.start();
	}

	//安装apk
	private void installApk(){
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK is needed because mContext need not be an Activity when starting one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
