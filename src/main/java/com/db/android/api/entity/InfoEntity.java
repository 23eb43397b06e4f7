package com.db.android.api.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告数据
 */
public class InfoEntity {

	private String json;// 广告的原始 JSON
	private String adId;
	private int adType;// 1 图片, 2 视频, 3 gif
	private int adPosition;// 1 开屏, 2 全屏, 5 弹窗
	private int seconds;
	private String adMediaUrls;
	private String md5s;
	private String onposeUrls;
	private String clickUrls;
	private String clickparams;
	private int iscloseadtag;
	private String cipherkey;
	private int times;
	private int showTimes;// 本地显示次数
	private int clicktimes;// 本地点击次数

	public static InfoEntity fromJson(JSONObject o) throws JSONException {
		InfoEntity e = new InfoEntity();
		e.json = o.toString();
		e.adId = o.getString("adid");
		e.adType = o.getInt("adtype");
		e.adPosition = o.getInt("adposition");
		e.seconds = o.optInt("seconds");
		e.adMediaUrls = o.optString("admediaurls");
		e.md5s = o.optString("md5s");
		e.onposeUrls = o.optString("onposeurls");
		e.clickUrls = o.optString("clickurls");
		e.clickparams = o.optString("clickparams");
		e.iscloseadtag = o.optInt("iscloseadtag");
		e.cipherkey = o.optString("cipherkey");
		e.times = o.optInt("times");
		return e;
	}

	/**
	 * @return JSON 数组文本中的字符串; null 或格式错误时为空列表
	 */
	public static List parJSONArray(String text) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(text == null ? "" : text);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			list.clear();
		}
		return list;
	}

	public String getJson() {
		return json;
	}

	public String getAdId() {
		return adId;
	}

	public int getAdType() {
		return adType;
	}

	public int getAdPosition() {
		return adPosition;
	}

	public int getSeconds() {
		return seconds;
	}

	public String getAdMediaUrls() {
		return adMediaUrls;
	}

	public String getMd5s() {
		return md5s;
	}

	public String getOnposeUrls() {
		return onposeUrls;
	}

	public String getClickUrls() {
		return clickUrls;
	}

	public String getClickparams() {
		return clickparams;
	}

	public int getIscloseadtag() {
		return iscloseadtag;
	}

	public String getCipherkey() {
		return cipherkey;
	}

	public int getTimes() {
		return times;
	}

	public int getShowTimes() {
		return showTimes;
	}

	public void setShowTimes(int showTimes) {
		this.showTimes = showTimes;
	}

	public int getClicktimes() {
		return clicktimes;
	}

	public void setClicktimes(int clicktimes) {
		this.clicktimes = clicktimes;
	}
}
