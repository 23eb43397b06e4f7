package com.db.android.api;

/**
 * 广告系统状态
 */
public class AdSystem {

	// 服务器已验证本应用
	public static boolean isInit;

	// 能否计算校验值 dbadvalidate
	public static boolean isLoadLib;

	// 验证通过的公共参数
	static String params;

	public static String getParams() {
		return params;
	}
}
