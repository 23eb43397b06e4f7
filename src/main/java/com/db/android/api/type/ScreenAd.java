/*
 * Runs full-screen ads as a slideshow of cached picture entries for position 2, one after another.
 * getFromLoc clears any previous view, loads the entry list once into mData and shows the first
 * picture entry. Each picture's countdown runs through handleCmd. At zero it counts and reports
 * that entry and moves to the next one. After the last entry it ends with onAdScreenEnd. A touch
 * or a failed picture posts -2, which stops the slideshow. open() shows from the cache first and
 * then refreshes the cache from the server.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.db.android.api.AdCache;
import com.db.android.api.AdSystem;
import com.db.android.api.ImageLoader;
import com.db.android.api.NetClient;
import com.db.android.api.bitmap.core.FormEncoder;
import com.db.android.api.bitmap.core.LogUtil;
import com.db.android.api.bitmap.core.a.ResponseCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.url.ServerUrls;
import com.db.android.api.utils.Utils;
import com.db.android.api.utils.Validation;
import com.db.android.api.view.PictureAdView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全屏广告操作类
 */
public class ScreenAd extends BaseAd {
	public ScreenAd(Activity mContext) {
		super(mContext);
	}

	public ScreenAd(Activity mContext, ViewGroup mViewParent) {
		super(mContext, mViewParent);
	}

	// 广告显示时长,单位:秒
	public int showTime = 6;

	/**
	 * Index of the next entry to take from mData; each take uses picIndex++, so after showing
	 * entry k it holds k+1.
	 */
	public int picIndex = 0;
	private List urls;

	@Override
	public void getDataFromNet() {
		// 参数集合
		Map<String, String> params = new HashMap<String, String>();
		// 添加公共参数
		NetClient.getInstance(mContext).addCommonParams(params);
		// 添加广告位置
		params.put("adposition", "2");
		NetClient.getInstance(mContext).post(ServerUrls.adList,
				FormEncoder.encode(params),
				new ResponseCallback() {

					@Override
					public void onSuccess(List<JSONArray> data) {
						if (data == null || data.size() == 0) {
							return;
						}
						if (data.size() == 1&&data.get(0)!=null) {
							try {
								InfoEntity infoEntity = InfoEntity
										.fromJson(data.get(0)
												.getJSONObject(0));
								AdCache.getInstance(mContext)
										.save(infoEntity);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if (data.size() > 1) {
							AdCache.getInstance(mContext)
									.save(infoEntitys(data));
						}

						if (data.get(0) != null) {
							AdCache.getInstance(mContext).setTotals(
									data.get(0).length());
						}

					}

					@Override
					public void onError(int error, String msg) {

					}
				});
	}

	/**
	 * Filled from the cache only while empty, so later opens replay the same list without reading
	 * AdCache again.
	 */
	List mData;// 广告数据集合

	@Override
	public void getFromLoc() {
		// Resets to the first entry and calls onClear so that a view or timer left from an earlier
		// open is gone before a new view is attached.
		picIndex = 0;
		onClear();
		if (Utils.isEmpty(mData)) {
			mData = AdCache.getInstance(mContext).findAll(
					2);
		}
		if (mData != null && mData.size() > 0) {
			openTime = System.currentTimeMillis();
			// entry is the entry on screen; handleCmd and loadData read it instead of looking an
			// entry up by id.
			entry = (InfoEntity) mData.get(picIndex++);
			initView(entry.getAdType());
			mAdView.showClose(entry.getIscloseadtag() == 1);

			showTime = entry.getSeconds();
			urls = InfoEntity.parJSONArray(entry.getAdMediaUrls());

			// Only a picture entry with at least one URL can open the slideshow; any other first
			// entry fails the open.
			if (entry.getAdType() == 1 && !Utils.isEmpty(urls)) {
				loadData();
			} else {
				mHandler.sendEmptyMessage(-1);
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			}
		} else {
			mHandler.sendEmptyMessage(-1);
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
		}
	}

	InfoEntity entry;

	@Override
	public void handleCmd(Message msg) {
		// what is the seconds left, as in the countdown; 0 advances or ends, -1 removes the view,
		// and -2 while showing stops the slideshow.
		if (mAdView == null)
			return;
		int time = msg.what;
		LogUtil.d("handleCmd:" + time);
		if (isShowing && time > 0) {
			mHandler.sendEmptyMessageDelayed(time - 1, 1000);
		} else if (isShowing && time == 0) {
			// Each finished entry is pinged, counted, saved and reported on its own before the
			// next one is chosen.
			if (entry != null) {
				NetClient.getInstance(mContext).ping(entry.getOnposeUrls());
				entry.setShowTimes(entry.getShowTimes() + 1);
				AdCache.getInstance(mContext).save(entry);
				postDatatoNet(entry);
			}
			// With three entries, the ends of entries 0 and 1 advance picIndex from 1 to 3, and
			// the end with picIndex at 3 finishes the run.
			if (picIndex >= mData.size()) {
				if (isAutoRemove) {
					onClear();
				}
				isShowing = false;
				if (mListener != null && !Utils.isEmpty(urls) && entry != null) {
					mListener.onAdScreenEnd((String) urls.get(0), entry.getSeconds());
				}
				return;
			}
			// Between entries the close callbacks report the entry that just finished, since urls
			// still holds its URLs at this point.
			if (mListener != null) {
				mListener.onAdCloseed();
				if (!Utils.isEmpty(urls) && entry != null) {
					mListener.onAdCloseed((String) urls.get(0), entry.getSeconds());
				}
			}
			// picIndex is below mData.size() here, so the modulo leaves it unchanged.
			picIndex = picIndex % mData.size();
			entry = (InfoEntity) mData.get(picIndex++);
			showTime = entry.getSeconds();
			loadData();
		} else if (time == -1) {
			// Removes the view; the extra removeCallbacksAndMessages matches the one onClear
			// already makes.
			isShowing = false;
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			onClear();
			mHandler.removeCallbacksAndMessages(null);
		} else if (isShowing && time == -2) {
			if (mListener != null) {
				mListener.onAdKeyDownExit();
			}
			isShowing = false;
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			if (isAutoRemove) {
				onClear();
			}
			mHandler.removeCallbacksAndMessages(null);

		}

	}

	/**
	 * Returning false leaves every key event unconsumed, so the host activity still receives them.
	 */
	@Override
	public boolean onKeyMenuDown(View v, int _keyCode, KeyEvent evt) {
		return false;
	}

	@Override
	public void initView(int type) {
		super.initView(type);
		if (mViewParent == null) {
			mViewParent = mContext.findViewById(android.R.id.content);
		}
		// MATCH_PARENT in both directions makes the ad fill its parent.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mAdView.setLayoutParams(params);
		mViewParent.addView(mAdView);
		mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mAdView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int _keyCode, android.view.KeyEvent evt) {
				return onKeyMenuDown(v, _keyCode, evt);
			}

		});
		// Any touch reports onAdViewTouchCancel and schedules -2 one second later. Returning false
		// lets the touch go on to the view.
		mAdView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mListener != null) {
					mListener.onAdViewTouchCancel();
				}
				mHandler.sendEmptyMessageDelayed(-2, 1000);
				return false;
			}
		});
        mAdView.takeFocus();
	}

	/* (non-Javadoc)
	 * @see com.db.android.api.type.BaseAd#loadData()
	 */
	@Override
	public void loadData() {
		// urls is parsed again from entry, so the close callbacks always report the entry that was
		// loaded last.
		urls = InfoEntity.parJSONArray(entry.getAdMediaUrls());
		// Cancelling outstanding loads first keeps a late bitmap from the previous entry from
		// starting a second countdown.
		ImageLoader.getInstance(mContext).cancelAll();
		// 判断广告类型,当前广告位仅有图片广告
		if (entry.getAdType() == 1 && !Utils.isEmpty(urls)) {
			ImageLoader.getInstance(mContext).load(((PictureAdView) mAdView).imageView,
					(String) urls.get(0),
					new ImageLoader.ImageLoadingListener() {

						@Override
						public void onLoadingFailed() {
							AdCache.getInstance(mContext).delete(entry.getAdId());
							mHandler.sendEmptyMessage(-2);
							// The -2 acts only while showing: a first image that fails clears the
							// view here and fails the open.
							if (!isShowing && mAdView != null) {
								onClear();
								if (mListener != null) {
									mListener.onAdOpened(false);
								}
							}
						}

						@Override
						public void onLoadingCancelled() {
							AdCache.getInstance(mContext).delete(entry.getAdId());
							mHandler.sendEmptyMessage(-2);
							if (!isShowing && mAdView != null) {
								onClear();
								if (mListener != null) {
									mListener.onAdOpened(false);
								}
							}
						}

						// onAdOpened(true) fires only for the first picture. Every picture, the
						// first included, starts its own countdown from showTime.
						@Override
						public void onLoadingComplete(Bitmap loadedImage) {
							if (!isShowing) {
								isShowing = true;
								openTime = System.currentTimeMillis();
								if (mListener != null) {
									mListener.onAdOpened(true);
								}
							}
							// 开始当前图片的倒计时
							mHandler.sendEmptyMessage(showTime);
						}
					});
		} else {
			// A later entry that is not a picture, or has no URL, is deleted, and the -2 ends the
			// running slideshow.
			AdCache.getInstance(mContext).delete(entry.getAdId());
			mHandler.sendEmptyMessage(-2);
		}
	}

	/**
	 * 清除广告view
	 */
	@Override
	public void onClear() {
		// Clears queued ticks and nulls mAdView, which makes handleCmd ignore any message that is
		// still delivered.
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) {
			mViewParent.removeView(mAdView);
			mAdView.clear();
			mAdView = null;
		}
		ImageLoader.getInstance(mContext).cancelAll();
	}

	@Override
	public void open() {
		open(true);
	}

	@Override
	public void open(boolean isAutoRemove) {
		// The cache is read before the network refresh; an uninitialised SDK fails the open
		// without fetching.
		if (AdSystem.isInit) {
			try {
				this.isAutoRemove = isAutoRemove;
				getFromLoc();
				getDataFromNet();
			} catch (Throwable e) {
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			}
		} else {
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
		}
	}

	/**
	 * The entry is passed in rather than looked up. A "0" reply deletes it from the cache.
	 */
	public void postDatatoNet(InfoEntity entry) {
		// 参数集合
		Map<String, String> params = new HashMap<String, String>();
		// 添加公共参数
		NetClient.getInstance(mContext).addCommonParams(params);

		// 添加广告id
		params.put("adid", entry.getAdId());

		// 添加显示次数
		params.put("showtimes", entry.getShowTimes() + "");

		// 添加点击次数
		params.put("clicktimes", entry.getClicktimes() + "");

		// 添加广告位置
		params.put("adposition", entry.getAdPosition() + "");

        try {
			if (AdSystem.isLoadLib) {
				String dbadvalidate = Validation.compute(entry.getCipherkey(),
						AdSystem.getParams());
				params.put("dbadvalidate", dbadvalidate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A reply whose first array starts with "0" deletes the entry that was passed in.
		NetClient.getInstance(mContext).post(
				ServerUrls.report,
				FormEncoder.encode(params),
				new ResponseCallback() {
					@Override
					public void onError(int error, String msg) {
					}

					@Override
					public void onSuccess(List<JSONArray> data) {
						if (!Utils.isEmpty(data) && data.get(0).optString(0).equals("0")) {
							AdCache.getInstance(mContext).delete(
									entry);
						}
					}

				});
	}

}
