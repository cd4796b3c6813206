/*
 * Builds each reply row the way SearchAdapter does, then shows the quoted-text view only when the
 * row's "fromtxt" value is non-null and non-empty. Visibility is set on every call, because a
 * recycled row may still carry the previous row's state.
 */
package com.dradeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dradeza.sdx.R;

import java.util.List;
import java.util.Map;

/**
 * 回复列表的适配器：同SearchAdapter，引用的原文(fromtxt)为空时隐藏。
 */
public class ButtonAdpter extends SearchAdapter {

	public ButtonAdpter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int imgpixels) {
		super(context, data, resource, from, to, imgpixels);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		View fromtxt = row.findViewById(R.id.fromtxt_textview);
		// Layouts without a fromtxt_textview are returned exactly as SearchAdapter built them.
		if (fromtxt != null) {
			Object data = ((Map<?, ?>) getItem(position)).get("fromtxt");
			fromtxt.setVisibility(data == null || data.toString().equals("") ? View.GONE : View.VISIBLE);
		}
		return row;
	}
}
