/*
 * Keeps one SQLiteOpenHelper for sdx.db, whose single refreshtime table maps a text name to a text
 * value. The constructor stores itself in a static field that RefreshTimeDataAction uses.
 * GetSQLiteEnglie or the constructor must therefore run before that method is called directly, as
 * ReadSQLiteLog does first. ReadAllRefreshTime copies the nine named values into
 * ConfigAll.refreshtimeStrings by index.
 */
package com.dradeza.sdx.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradeza.sdx.config.ConfigAll;

/**
 * 本地数据库：一张 名称→值 表，存刷新时间、缓存的列表xml、登录帐号等
 */
public class SQLiteEngine extends SQLiteOpenHelper {
	private static SQLiteEngine sqLiteEngine;//共用实例
	//刷新时间的名称，顺序同 ConfigAll.refreshtimeStrings
	private static final String[] refreshtimeKeys = { "xyxw", "xyzp", "esjy", "xhb", "repost",
			"allxhb", "alltieba", "allesjy", "allswzl" };

	public SQLiteEngine(Context context) {
		super(context, "sdx.db", null, 1);
		// Each new instance replaces the shared one.
		sqLiteEngine = this;
	}

	/** 返回共用实例，没有时创建 */
	public static SQLiteEngine GetSQLiteEnglie(Context context) {
		if (sqLiteEngine == null)
			new SQLiteEngine(context);
		return sqLiteEngine;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Making name the primary key lets replace in the add action overwrite an existing row.
		db.execSQL("create table refreshtime (name text primary key, value text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * action：get 读取（没有时返回 ""），add 保存（覆盖），del 删除
	 */
	public static String RefreshTimeDataAction(String key, String value, String action) {
		SQLiteDatabase db = sqLiteEngine.getWritableDatabase();
		if (action.equals("get")) {
			Cursor cursor = db.query("refreshtime", new String[] { "value" }, "name=?",
					new String[] { key }, null, null, null);
			String s = cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
			return s == null ? "" : s;
		} else if (action.equals("add")) {
			ContentValues values = new ContentValues();
			values.put("name", key);
			values.put("value", value == null ? "" : value);
			// replace removes any row with the same name before inserting, so adding "xhb" twice
			// leaves one row holding the second value.
			db.replace("refreshtime", null, values);
		} else if (action.equals("del")) {
			db.delete("refreshtime", "name=?", new String[] { key });
		}
		// add, del and any unrecognised action all return "".
		return "";
	}

	/** 读取保存的值，没有时返回 "" */
	public static String ReadSQLiteLog(Context context, String key) {
		GetSQLiteEnglie(context);
		return RefreshTimeDataAction(key, "", "get");
	}

	/** 保存 value 到 key（注意参数顺序） */
	public void UpdateSQLRefreshTime(String value, String key) {
		RefreshTimeDataAction(key, value, "add");
	}

	/** 读出全部刷新时间到 ConfigAll.refreshtimeStrings */
	public void ReadAllRefreshTime() {
		for (int i = 0; i < refreshtimeKeys.length; i++) {
			// Indexes line up with refreshtimeKeys; for example, index 3 reads "xhb".
			ConfigAll.refreshtimeStrings[i] = RefreshTimeDataAction(refreshtimeKeys[i], "", "get");
		}
	}
}
