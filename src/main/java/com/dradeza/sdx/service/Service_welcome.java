/*
 * A started service that, on a background thread, asks the server for the welcome image and
 * downloads it to welcomeimg.png in internal storage. It records the absolute path under key
 * homeimg in the welcomeimg preferences, then stops itself. The preference is written only after
 * the copy loop finishes, so a failed download is printed and leaves any earlier path in place.
 */
package com.dradeza.sdx.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.tools.HttpDownloader;
import com.dradeza.sdx.xml.PullParserXml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 后台取欢迎页图片：下载到本地，路径记在 welcomeimg/homeimg，启动页读取
 */
public class Service_welcome extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(){
			@Override
			public void run() {
				String xml=new HttpDownloader().download(Service_welcome.this, apiurl.homeimgurl, null);
				Result_str result=PullParserXml.parserList_class(xml, "homeimg");
				if(result!=null&&result.get_home_img!=null&&!result.get_home_img.homeimgurl.equals("")){
					File file=new File(getFilesDir(), "welcomeimg.png");
					try {
						InputStream is=new URL(result.get_home_img.homeimgurl).openStream();
						FileOutputStream fos=new FileOutputStream(file);
						byte[] buf=new byte[1024];
						int n;
						while((n=is.read(buf))>0){
							fos.write(buf, 0, n);
						}
						fos.close();
						is.close();
						fun.savelocal(Service_welcome.this, "welcomeimg", "homeimg", file.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs whether or not an image was fetched, so the service stops after one pass.
				stopSelf();
			}
		}.start();
		// START_NOT_STICKY means the system does not restart the service if it is killed before
		// finishing.
		return START_NOT_STICKY;
	}
}
