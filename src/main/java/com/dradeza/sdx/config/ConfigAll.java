package com.dradeza.sdx.config;

import android.os.Environment;

public class ConfigAll {
	//刷新时间：xyxw, xyzp, esjy, xhb, repost, allxhb, alltieba, allesjy, allswzl
	public static String[] refreshtimeStrings = new String[] { "", "", "", "", "", "", "", "", "" };
	//头像照片的本地路径
	public static String DEFAULT_PATH_FILENAME = Environment.getExternalStorageDirectory() + "/sdx_userimg.png";
}
