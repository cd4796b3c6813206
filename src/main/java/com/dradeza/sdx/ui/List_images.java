/*
 * Shows one image from the "url" extra in a multi-touch view and lets the user save it.
 * BitmapManager fills the view, while saving downloads the bitmap again on a worker thread through
 * FileUtils and writes it under a name taken from the URL. The result, the saved path or a network
 * failure, reaches mHandler, which shows a toast on the main thread.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dradeza.sdx.R;
import com.dradeza.sdx.obj.BitmapManager;
import com.dradeza.sdx.obj.MulitPointTouchListener;
import com.dradeza.sdx.obj.MutilTouchImageView;
import com.dradeza.sdx.tools.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class List_images extends Activity implements View.OnClickListener {

	MutilTouchImageView imageView1;
	String url;
	Button downimgbutton;
	ImageView topbar_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no url, no image is loaded, and saveImages returns at once.
		url=getIntent().getStringExtra("url");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_images);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.topbar);
		//toptitlebar
		topbar_back=(ImageView)findViewById(R.id.topbar_back);
		topbar_back.setVisibility(View.VISIBLE);
		topbar_back.setOnClickListener(this);
		
		downimgbutton=(Button)findViewById(R.id.topbar_button);
		downimgbutton.setVisibility(View.VISIBLE);
		downimgbutton.setText("保存");
		downimgbutton.setOnClickListener(this);
		///加载图片
		if(url!=null){
			imageView1=(MutilTouchImageView)findViewById(R.id.imageView1);
			imageView1.setOnTouchListener(new MulitPointTouchListener());
			BitmapManager.INSTANCE.loadBitmap(url, imageView1,0,0,0);
		}
	}
	
	
	private Bitmap downBitmap(String url){
		URL fileUrl = null;  
        Bitmap bitmap = null; 
        try {  
            fileUrl = new URL(url);  
            InputStream is = (InputStream) fileUrl.getContent();  
            bitmap = BitmapFactory.decodeStream(is);
            bitmap.getWidth();
            bitmap.getHeight();
        } catch (MalformedURLException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }
		return bitmap;
	}


	@Override
	public void onClick(View v) {
		if(v==topbar_back){
			finish();
		}else if(v==downimgbutton){
			saveImages();
		}
	}

	/**存储图片**/
	private void saveImages(){
		if(url==null){
			return;
		}
		// The name comes from the text after the last slash; for example, ".../img/pic.jpg" gives
		// "aisdx_pic.jpg", and a URL ending in "/" gives just "aisdx_".
		final String newsFilename="aisdx_"+url.substring(url.lastIndexOf("/")+1 );
		final FileUtils fileUtils=new FileUtils();
		new Thread(){
			public void run() {
				// The image is downloaded again here, off the UI thread, rather than taken from the view.
				Bitmap bitmap=fileUtils.returnBitMap(url);
				// An existing file with the same name is deleted only once the new copy is in hand.
				if(bitmap!=null){
					if(!newsFilename.equals("")  && fileUtils.isFileExist(newsFilename)){//文件存在所以先删除
						fileUtils.delSDFile(newsFilename);
					}
					fileUtils.savePic(bitmap, newsFilename);
				}
				// A what of 1 means the bitmap was downloaded and saved, and 0 means the download
				// returned null. The full path is sent either way but only shown on success.
				mHandler.obtainMessage(bitmap!=null ? 1 : 0, fileUtils.getSDPATH()+newsFilename).sendToTarget();
			}
		}.start();
	}

	/**
	 * Created on the main thread, so the toasts posted from the save thread are shown there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==1){
				Toast.makeText(List_images.this, "图片保存在"+msg.obj, 4).show();
			}else{
				Toast.makeText(List_images.this, "网络连接失败，请检查网络！", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
}
