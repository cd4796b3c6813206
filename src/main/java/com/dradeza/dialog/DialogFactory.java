/*
 * Builds a progress dialog from a style and layout, sets its window width from the Utils screen
 * width, and shows the tip or a fallback text.
 */
package com.dradeza.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dradeza.sdx.R;

/**
 * 接口调用时的进度对话框
 */
public class DialogFactory {

	/**
	 * @param context 
	 * @param tip 
	 *            提示文字，为空时显示默认文字
	 * @return 进度对话框
	 */
	public static Dialog creatRequestDialog(Context context, String tip) {

		final Dialog dialog = new Dialog(context, R.style.dialogt);

		dialog.setContentView(R.layout.dialog_layout);
		Window window = dialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		// The result is truncated to int, so a 1080-pixel-wide screen gives 648.
		lp.width = (int) (0.6 * Utils.getScreenWidth(context)); // 设置宽度

		TextView titleTxtv = (TextView) dialog.findViewById(R.id.tvLoad);
		// Null and empty tips both fall back to the default text.
		if (tip != null && tip.length() != 0) {
			titleTxtv.setText(tip);
		} else {
			titleTxtv.setText("正在加载...");
		}

		return dialog;

	}
}
