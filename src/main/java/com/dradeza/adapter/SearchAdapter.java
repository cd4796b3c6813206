/*
 * SimpleAdapter binds the text columns as usual, and every ImageView target in the to array is
 * treated as an image URL. getView lets the superclass build the row, then walks from and to in
 * parallel, so from must be at least as long as to. Null or empty values hide the view. Other
 * values start a BitmapManager load with imgpixels and attach a click handler that carries the
 * row's whole map.
 */
package com.dradeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.dradeza.sdx.obj.BitmapManager;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter绑定文字；ImageView的值当图片URL异步加载(imgpixels为圆角像素)，点击打开大图或用户资料，没图的行隐藏它。
 */
public class SearchAdapter extends SimpleAdapter {

	private Context mContext;
	private String[] mFrom;
	private int[] mTo;
	private int mImgpixels;

	public SearchAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int imgpixels) {
		super(context, data, resource, from, to);
		mContext = context;
		mFrom = from;
		mTo = to;
		mImgpixels = imgpixels;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		@SuppressWarnings("unchecked")
		Map<String, ?> dataSet = (Map<String, ?>) getItem(position);
		// Only ImageView targets are handled here; TextView targets were already filled by
		// super.getView.
		for (int i = 0; i < mTo.length; i++) {
			View v = row.findViewById(mTo[i]);
			if (v instanceof ImageView) {
				Object data = dataSet.get(mFrom[i]);
				String url = data == null ? "" : data.toString();
				// 行是复用的，每次都要重新设显示/隐藏
				if (url.equals("")) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
					BitmapManager.INSTANCE.loadBitmap(url, (ImageView) v, 0, 0, mImgpixels);
					v.setOnClickListener(new setViewImageViewOnClick(mContext, url, dataSet));
				}
			}
		}
		return row;
	}

	/**
	 * Left empty so SimpleAdapter's own image binding never treats the URL string as a resource id
	 * or file.
	 */
	@Override
	public void setViewImage(ImageView v, String value) {
		// 图片在getView里按URL加载
	}
}
