package com.db.android.api.bitmap.core;

import android.util.Log;

/**
 * 日志
 */
public class LogUtil {

	public static void d(String msg) {
		Log.d("dbad", msg);
	}
}
