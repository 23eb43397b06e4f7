package com.db.android.api.url;

/**
 * 服务器地址,基址由系统属性 dbad.server 设置
 */
public class ServerUrls {

	private static final String BASE = System.getProperty("dbad.server",
			"http://localhost:8090");

	// 验证
	public static String verify = BASE + "/verify";

	// 广告列表
	public static String adList = BASE + "/ads";

	// 显示和点击上报
	public static String report = BASE + "/report";
}
