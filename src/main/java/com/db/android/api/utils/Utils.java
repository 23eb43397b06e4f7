package com.db.android.api.utils;

import android.content.Context;
import android.content.Intent;

import com.db.android.api.entity.InfoEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 工具方法
 */
public class Utils {

	public static boolean isEmpty(List list) {
		return list == null || list.isEmpty();
	}

	/**
	 * @return 文件内容; 读取失败时为空数组
	 */
	public static byte[] readBytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return new byte[0];
		}
	}

	/**
	 * @return 文件的 MD5,小写十六进制
	 */
	public static String md5(File file) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(readBytes(file)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte x : bytes) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	/**
	 * @return 第一个媒体地址的缓存文件路径
	 */
	public static String cachePath(String mediaUrls) {
		String url = (String) InfoEntity.parJSONArray(mediaUrls).get(0);
		return new File(System.getProperty("java.io.tmpdir"),
				"dbad" + Integer.toHexString(url.hashCode())).getPath();
	}

	/**
	 * @return 点击参数是否为已安装的 activity 能处理的 intent URI
	 */
	public static boolean canStartClick(Context context, String clickparams) {
		try {
			return Intent.parseUri(clickparams, 0)
					.resolveActivity(context.getPackageManager()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 打开点击参数指定的 activity
	 */
	public static void startClick(Context context, String clickparams) {
		try {
			context.startActivity(Intent.parseUri(clickparams, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
