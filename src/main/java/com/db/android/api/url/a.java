package com.db.android.api.url;

/**
 * 服务器地址,基址由系统属性 dbad.server 设置
 */
public class a {

	private static final String BASE = System.getProperty("dbad.server",
			"http://localhost:8090");

	// 验证
	public static String ed = BASE + "/verify";

	// 广告列表
	public static String ef = BASE + "/ads";

	// 显示和点击上报
	public static String eg = BASE + "/report";
}
