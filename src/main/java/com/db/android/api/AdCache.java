package com.db.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.db.android.api.entity.InfoEntity;
import com.db.android.api.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告缓存(SQLite),以广告 id 为键
 */
public class AdCache extends SQLiteOpenHelper {

	private static AdCache instance;
	private final Context mContext;
	private int totals;// 最近一次下发的广告数

	private AdCache(Context context) {
		super(context, "dbad.db", null, 1);
		mContext = context;
	}

	public static synchronized AdCache getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.mContext != app) {
			instance = new AdCache(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ad (adid TEXT PRIMARY KEY, adposition INTEGER, json TEXT,"
				+ " showtimes INTEGER, clicktimes INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 插入或替换一条广告; gif 文件不存在时开始下载
	 */
	public void save(InfoEntity entity) {
		ContentValues values = new ContentValues();
		values.put("adid", entity.getAdId());
		values.put("adposition", entity.getAdPosition());
		values.put("json", entity.getJson());
		values.put("showtimes", entity.getShowTimes());
		values.put("clicktimes", entity.getClicktimes());
		getWritableDatabase().insertWithOnConflict("ad", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		if (entity.getAdType() == 3) {
			File file = new File(Utils.cachePath(entity.getAdMediaUrls()));
			if (!file.exists()) {
				NetClient.getInstance(mContext).download((String) InfoEntity.parJSONArray(entity.getAdMediaUrls()).get(0), file);
			}
		}
	}

	public void save(List list) {
		for (Object entity : list) {
			save((InfoEntity) entity);
		}
	}

	public void setTotals(int totals) {
		this.totals = totals;
	}

	/**
	 * @return 该位置显示次数最少的广告,没有时为 null
	 */
	public InfoEntity findLeastShown(int position) {
		List<InfoEntity> list = query("adposition = ? ORDER BY showtimes, rowid LIMIT 1",
				String.valueOf(position));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return 该位置的全部广告,按存储顺序
	 */
	public List findAll(int position) {
		return query("adposition = ? ORDER BY rowid", String.valueOf(position));
	}

	public InfoEntity find(String adId) {
		List<InfoEntity> list = query("adid = ?", adId);
		return list.isEmpty() ? null : list.get(0);
	}

	public void delete(InfoEntity entity) {
		delete(entity.getAdId());
	}

	public void delete(String adId) {
		getWritableDatabase().delete("ad", "adid = ?", new String[]{adId});
	}

	private List<InfoEntity> query(String where, String arg) {
		List<InfoEntity> list = new ArrayList<InfoEntity>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT json, showtimes, clicktimes FROM ad WHERE " + where, new String[]{arg});
		try {
			while (c.moveToNext()) {
				InfoEntity entity = InfoEntity.fromJson(new JSONObject(c.getString(0)));
				entity.setShowTimes(c.getInt(1));
				entity.setClicktimes(c.getInt(2));
				list.add(entity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return list;
	}
}
