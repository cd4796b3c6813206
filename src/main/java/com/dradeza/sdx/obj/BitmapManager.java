package com.dradeza.sdx.obj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//异步加载图片
public enum BitmapManager {
	/**
	 * Enum singleton, so every caller shares one cache, one view map and one pool of five threads.
	 */
	INSTANCE;

	/**
	 * Weak keys let a collected view drop out. The value is the last URL requested for that view.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Soft values can be reclaimed under memory pressure, so a present key may still yield no
	 * bitmap.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private final ExecutorService pool = Executors.newFixedThreadPool(5);
	private Bitmap placeholder;
	private boolean matrixlist=false;

	/**
	 * 设置默认加载图标
	 * @param bmp 默认图片
	 */
	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}
	
	/**
	 * 从缓存中获得图片
	 * @param url 图片URL
	 */
	public Bitmap getBitmapFromCache(String url) {
		if (cache.containsKey(url)) {
			// Returns null when the soft reference was cleared. Callers treat that as a miss and
			// download again.
			return cache.get(url).get();
		}

		return null;
	}

	/**
	 * 放入异步线程池
	 * @param url 图片URL
	 * @param imageView imageview
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @param img_corner 圆角像素
	 */
	public void queueJob(final String url, final ImageView imageView,
			final int width, final int height,final int img_corner) {
		// A no-argument Handler binds to the calling thread's Looper, so this must be called from
		// a Looper thread, usually the UI thread.
		// The job keeps the mode of the call that queued it, whatever later calls set.
		final boolean matrix = matrixlist;
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				String tag = imageViews.get(imageView);
				// Views are reused. A late result is applied only if the view still wants this
				// URL.
				if (tag != null && tag.equals(url)) {
					// Null means the download or decode failed, so the view keeps its current
					// image.
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					}
				}
			}
		};

		pool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = downloadBitmap(url,width,height,img_corner,matrix);

				Message message = Message.obtain();
				message.obj = bmp;

				handler.sendMessage(message);
			}
		});
	}

	/**
	 * 加载图片到imageview里
	 * @param url 图片URL
	 * @param imageView imageview
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @param img_corner 圆角像素
	 */
	public void loadBitmapMatrix(String url, ImageView imageView,
			int width, int height,int img_corner) {
		
		// queueJob hands this flag to the job it queues.
		matrixlist=true;
		imageViews.put(imageView, url);
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap != null) {
			// A zero width or height keeps the cached size.
			if(width!=0 && height!=0){
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			imageView.setImageBitmap(bitmap);
		} else {
			// Only this method shows the placeholder. loadBitmap leaves the old image until the
			// download arrives.
			imageView.setImageBitmap(placeholder);
			queueJob(url, imageView, width, height,img_corner);
		}
	}

	/**
	 * 加载图片到imageview里
	 * @param url 图片URL
	 * @param imageView imageview
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @param img_corner 圆角像素
	 */
	public void loadBitmap(String url, ImageView imageView,
			int width, int height,int img_corner) {
		imageViews.put(imageView, url);
		Bitmap bitmap = getBitmapFromCache(url);
		matrixlist=false;

		if (bitmap != null) {
			if(width!=0 && height!=0){
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			imageView.setImageBitmap(bitmap);
		} else {
			queueJob(url, imageView, width, height,img_corner);
		}
	}

	/**
	 * On a cache miss this downloads on the calling thread, with no scaling or corners.
	 */
	public Bitmap readLoadBitmap(String url) {
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap == null) {
			bitmap = downloadBitmap(url,0,0,0,false);
		}
		return bitmap;
	}

	//从网上下载图片
	private Bitmap downloadBitmap(String url,int width,int height,int img_corner,boolean matrixlist) {
		try {
			URL aURL = new URL(url);

			InputStream in = (InputStream)aURL.getContent();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			//内容无法解码为图片
			if(bitmap == null){
				return null;
			}
			// With matrixlist set, scaling happens after rounding, through the Matrix below.
			if(width!=0 && height!=0 && !matrixlist){
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			
			if(img_corner!=0){
				bitmap = AsyncImageLoader.toRoundCorner(bitmap, img_corner);
			}
			//使用Matrix来压缩图片到指定大小；宽或高为0时和缓存命中一样保持原大小
			if(matrixlist && width!=0 && height!=0){
				int bitmapwidth = bitmap.getWidth();
				int bitmapheight = bitmap.getHeight();
				// A 200x100 image with a 100x100 target gives scales 0.5 and 1.0.
				float scaleWidth = (float)width / bitmapwidth;
				float scaleHeight = (float)height / bitmapheight;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapwidth, bitmapheight, matrix, true);
			}
			
			// The processed bitmap is cached. Later hits get this size and these corners, only
			// rescaled.
			cache.put(url, new SoftReference<Bitmap>(bitmap));
			return bitmap;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Bad URLs and I/O failures return null and cache nothing.
		return null;
	}
}
