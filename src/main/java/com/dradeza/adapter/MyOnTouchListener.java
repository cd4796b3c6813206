/*
 * Extends the platform touch listener with a second method that takes another touch listener and
 * an image view; the interface supplies no behavior of its own.
 */
package com.dradeza.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 我的OnTouchListener，扩展OnTouchListener
 * 
 */

public interface MyOnTouchListener extends View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event);

	public void setOnTouchListener(View.OnTouchListener listener,ImageView imageView);
}
