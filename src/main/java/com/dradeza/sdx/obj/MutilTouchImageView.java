/*
 * Forces the MATRIX scale type, so a matrix set with setImageMatrix, as MulitPointTouchListener
 * does, is drawn exactly as given.
 */
package com.dradeza.sdx.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 用矩阵缩放/移动图片的ImageView，手势由MulitPointTouchListener处理。
 */
public class MutilTouchImageView extends ImageView {

	public MutilTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}
}
