package com.db.android.api.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上报校验值
 */
public class Validation {

	/**
	 * @return params 以 cipherkey 为密钥的 HMAC-SHA256,十六进制
	 */
	public static String compute(String cipherkey, String params) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(cipherkey.getBytes("UTF-8"), "HmacSHA256"));
		return Utils.hex(mac.doFinal(params.getBytes("UTF-8")));
	}
}
