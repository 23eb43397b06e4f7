package com.db.android.api.bitmap.core.a;

import org.json.JSONArray;

import java.util.List;

/**
 * 服务器应答回调,在主线程调用
 */
public interface ResponseCallback {

	void onSuccess(List<JSONArray> data);

	void onError(int error, String msg);
}
