package com.db.android.api.bitmap.core;

import android.util.Log;

/**
 * 日志
 */
public class g {

	public static void n(String msg) {
		Log.d("dbad", msg);
	}
}
