/*
 * Small conversion helpers. One wraps a bitmap as a drawable. The other turns a server timestamp
 * into a list label that is relative for today and a plain date for any other day.
 */
package com.dradeza.sdx.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 格式转换工具
 */
public class FormatTools {

	/** Bitmap 转 Drawable */
	public static Drawable bitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	/**
	 * 服务器时间 "yyyy-MM-dd HH:mm:ss" 转为列表显示：今天的显示 刚刚/N分钟前/N小时前，其他日子显示日期；读不出的原样返回
	 */
	public static String compareDate(String time) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Strict parsing makes text such as month 13 throw instead of rolling over, so the
			// catch returns the input unchanged.
			sdf.setLenient(false);
			Date date = sdf.parse(time);
			Date now = new Date();
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			// This compares calendar days, not a 24-hour span: a time of 23:50 yesterday seen at
			// 00:10 shows the date, not 20 minutes.
			if (!day.format(date).equals(day.format(now)))
				return day.format(date);
			// Minutes are truncated: 150 s gives 2 and so 2分钟前, 130 minutes gives 130/60 = 2
			// hours, and a future time gives m < 1 and so 刚刚.
			long m = (now.getTime() - date.getTime()) / 60000;
			if (m < 1)
				return "刚刚";
			if (m < 60)
				return m + "分钟前";
			return m / 60 + "小时前";
		} catch (Exception e) {
			return time;
		}
	}
}
