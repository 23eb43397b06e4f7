package com.db.android.api.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.db.android.api.AdCache;
import com.db.android.api.NetClient;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.utils.Utils;
import com.db.android.api.view.BaseAdView;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告位基类
 */
public abstract class BaseAd {

	public interface OnAdListener {
		void onAdOpened(boolean success);

		void onAdCloseed();

		void onAdCloseed(String url, int seconds);

		void onAdClick();

		void onAdVideoStart();

		void onAdVideoEnd();

		void onAdScreenEnd(String url, int seconds);

		void onAdKeyDownExit();

		void onAdViewTouchCancel();
	}

	protected Activity mContext;
	protected ViewGroup mViewParent;
	protected BaseAdView mAdView;
	protected OnAdListener mListener;
	protected boolean isShowing;
	protected boolean isAutoRemove = true;
	protected long openTime;
	protected String adId;
	protected String mAdmediaurl;
	protected int mModel;

	// 所有消息交给 handleCmd
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleCmd(msg);
		}
	};

	public BaseAd(Activity mContext) {
		this.mContext = mContext;
	}

	public BaseAd(Activity mContext, ViewGroup mViewParent) {
		this.mContext = mContext;
		this.mViewParent = mViewParent;
	}

	public void setmModel(int mModel) {
		this.mModel = mModel;
	}

	public void setListener(OnAdListener mListener) {
		this.mListener = mListener;
	}

	public abstract void getDataFromNet();

	public abstract void getFromLoc();

	public abstract void handleCmd(Message msg);

	public abstract void loadData();

	public abstract void onClear();

	public abstract void open();

	public abstract void open(boolean isAutoRemove);

	/**
	 * 上报显示和点击次数; ScreenAd 用 postDatatoNet(InfoEntity) 上报
	 */
	public void postDataToNet() {
	}

	/**
	 * 按广告类型创建 view: 2 视频, 3 gif, 其余图片
	 */
	public void initView(int type) {
		if (type == 2) {
			mAdView = new VideoAdView(mContext);
		} else if (type == 3) {
			mAdView = new GifAdView(mContext);
		} else {
			mAdView = new PictureAdView(mContext);
		}
	}

	/**
	 * @return 所有数组中的每个广告
	 */
	public List infoEntitys(List<JSONArray> data) {
		List<InfoEntity> list = new ArrayList<InfoEntity>();
		for (JSONArray array : data) {
			for (int i = 0; i < array.length(); i++) {
				try {
					list.add(InfoEntity.fromJson(array.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * 确认键抬起时点击广告,然后关闭
	 */
	public boolean onKeyOkDown(View v, int _keyCode, KeyEvent evt) {
		if (_keyCode != KeyEvent.KEYCODE_DPAD_CENTER && _keyCode != KeyEvent.KEYCODE_ENTER) {
			return false;
		}
		if (evt.getAction() == KeyEvent.ACTION_UP && !TextUtils.isEmpty(adId)) {
			InfoEntity infoEntity = AdCache.getInstance(mContext).find(adId);
			// 点击参数能打开 activity 时才计数
			if (infoEntity != null && Utils.canStartClick(mContext, infoEntity.getClickparams())) {
				if (mListener != null) {
					mListener.onAdClick();
				}
				Utils.startClick(mContext, infoEntity.getClickparams());
				NetClient.getInstance(mContext).ping(infoEntity.getClickUrls());
				infoEntity.setClicktimes(infoEntity.getClicktimes() + 1);
				AdCache.getInstance(mContext).save(infoEntity);
				mHandler.sendEmptyMessage(0);
			}
		}
		return true;
	}

	public boolean onKeyMenuDown(View v, int _keyCode, KeyEvent evt) {
		return false;
	}
}
