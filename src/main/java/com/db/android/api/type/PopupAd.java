/*
 * Shows one cached ad as a small wrap-content view pinned to the bottom-right corner of the
 * parent, then refreshes the cache from the server for later opens. open() first calls
 * getFromLoc(), which picks a cached entry, attaches the view and starts a picture load or a GIF
 * checked against its MD5. It then calls getDataFromNet(), whose reply is saved into AdCache. Once
 * content is on screen, mHandler messages drive handleCmd as a countdown whose what value is the
 * seconds left. At zero the impression is counted, saved and reported through postDataToNet(). A
 * -1 message tears the view down, and the listener hears of every success and failure through
 * onAdOpened.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 右下角弹窗广告操作类
 */
public class PopupAd extends BaseAd {

	// 广告显示时长,单位:秒
	public int showTime = 6;
	/**
	 * Media URLs parsed from the chosen entry in getFromLoc; loadData shows urls.get(0) and
	 * handleCmd passes the same URL to onAdCloseed.
	 */
	private List urls;

	private PopupAd(Activity mContext) {
		super(mContext);
		setmModel(2);
		}

	/**
	 * The parent is a RelativeLayout because initView pins the view with RelativeLayout rules; if
	 * it is null, initView falls back to the activity's content view.
	 */
	public PopupAd(Activity mContext, RelativeLayout mViewParent) {
		super(mContext, mViewParent);
		setmModel(2);
		}

	/**
	 * 从服务器获取数据
	 */
	@Override
	public void getDataFromNet() {
		// 参数集合
		Map<String, String> params = new HashMap<String, String>();
		// 添加公共参数
		NetClient.getInstance(mContext).addCommonParams(params);
		// 添加广告位置
		params.put("adposition", "5");
		// Asks for position "5" ads. The reply only updates the cache; the ad already shown by
		// getFromLoc is not changed by it.
		NetClient.getInstance(mContext).post(ServerUrls.adList, FormEncoder.encode(params),
				new ResponseCallback() {

					@Override
					public void onSuccess(List<JSONArray> data) {
						if (data == null || data.size() == 0) {
							return;
						}
						// With a single array, only its first object is kept; a JSONException is
						// printed and the cache is left as it was.
						if (data.size() == 1 && data.get(0) != null) {
							try {
								InfoEntity infoEntity = InfoEntity
										.fromJson(data.get(0)
												.getJSONObject(0));
								AdCache.getInstance(mContext)
										.save(infoEntity);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (data.size() > 1) {
							// With several arrays, the whole list goes to infoEntitys from the
							// base class and its result is saved.
							AdCache.getInstance(mContext)
									.save(infoEntitys(data));
						}

						// Totals is taken from the length of the first array even when several
						// arrays arrived, and left as it was when that array is null.
						if (data.get(0) != null) {
							AdCache.getInstance(mContext).setTotals(
									data.get(0).length());
						}
					}

					// Network errors are ignored, so the cache keeps whatever it held before.
					@Override
					public void onError(int error, String msg) {

					}
				});
	}

	@Override
	public void getFromLoc() {
		// initView runs before the type checks, so on every failure path below the view is already
		// attached; the -1 message sent there makes handleCmd remove it again.
		InfoEntity infoEntity = AdCache.getInstance(mContext).findLeastShown(
				5);
		if (infoEntity != null) {
			openTime = System.currentTimeMillis();
			initView(infoEntity.getAdType());
			mAdView.showClose(infoEntity.getIscloseadtag() == 1);
			this.adId = infoEntity.getAdId();
			this.mAdmediaurl = infoEntity.getAdMediaUrls();

			// The entry's seconds become the countdown start; for example, 6 gives ticks 6,5,...,0
			// about one second apart.
			showTime = infoEntity.getSeconds();
			urls = InfoEntity.parJSONArray(infoEntity.getAdMediaUrls());

			// Type 1 (picture) needs at least one URL. A picture without one, type 2 or any other
			// type but 3 shows nothing here and is reported as a failed open.
			if (infoEntity.getAdType() == 1 && !Utils.isEmpty(urls)) {
				loadData();
			} else if (infoEntity.getAdType() != 3) {
				mHandler.sendEmptyMessage(-1);
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			} else if (infoEntity.getAdType() == 3) {
				// A GIF is only shown from a file already in the local cache path; an empty or
				// absent file has length 0 and takes the delete-and-fail branch.
				File gifFile = new File(Utils.cachePath(infoEntity
						.getAdMediaUrls()));
				if (gifFile.length() > 0) {
					String gifMd5 = Utils.md5(gifFile);
					// The entry must list at least one MD5 and the first one must equal the file's
					// MD5; otherwise the entry is deleted so it is not picked again.
					if (Utils
							.isEmpty(InfoEntity
									.parJSONArray(infoEntity.getMd5s()))
							|| !InfoEntity
									.parJSONArray(infoEntity.getMd5s())
									.get(0).equals(gifMd5)) {
						AdCache.getInstance(mContext)
								.delete(infoEntity);
						mHandler.sendEmptyMessage(-1);
						if (mListener != null) {
							mListener.onAdOpened(false);
						}
					} else {
						((GifAdView) mAdView).gifView.setBytes(Utils.readBytes(gifFile));
						loadData();
					}
				} else {
					AdCache.getInstance(mContext)
							.delete(infoEntity);
					mHandler.sendEmptyMessage(-1);
					if (mListener != null) {
						mListener.onAdOpened(false);
					}
				}
			}
		} else {
			mHandler.sendEmptyMessage(-1);
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
		}
	}

	@Override
	public void handleCmd(Message msg) {
		// what is the seconds left: positive re-posts what-1 after 1000 ms, 0 ends the ad, and -1
		// removes the view whether or not it is showing.
		int time = msg.what;
		LogUtil.d("Titled time:" + time);
		if (mAdView == null)
			return;
		// The entry is read fresh on each tick, so a deletion made elsewhere (for example after a
		// failed image load) turns off the counting below.
		InfoEntity infoEntity = AdCache.getInstance(mContext).find(
				adId);
		if (isShowing && time > 0) {
            LogUtil.d("time:" + time);
			mHandler.sendEmptyMessageDelayed(time - 1, 1000);
		} else if (isShowing && time == 0) {
			// isShowing is cleared before anything else, so a stray later tick at 0 or above does
			// not count the impression twice.
			isShowing = false;
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			// With isAutoRemove false the view stays on screen after the countdown and only loses
			// focus; the caller must remove it.
			if (isAutoRemove) {
				onClear();
			}
            // The show count is saved before postDataToNet, which looks the entry up again by adId
            // and so sends the increased count.
            if (infoEntity != null) {
                NetClient.getInstance(mContext).ping(infoEntity.getOnposeUrls());
                infoEntity.setShowTimes(infoEntity.getShowTimes() + 1);
                AdCache.getInstance(mContext).save(infoEntity);
                postDataToNet();
            }
			// The plain onAdCloseed always fires; the two-argument form needs a URL and a cached
			// entry.
			if (mListener != null) {
				mListener.onAdCloseed();
				if (!Utils.isEmpty(urls) && infoEntity != null) {
					mListener.onAdCloseed((String) urls.get(0), infoEntity.getSeconds());
				}
			}

		} else if (time == -1) {
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			onClear();
		}

	}

	@Override
	public void initView(int type) {
		super.initView(type);
		if (mViewParent == null) {
			mViewParent = mContext.findViewById(android.R.id.content);
		}
		// Wrap-content size plus bottom and right alignment place the popup in the lower-right
		// corner of a RelativeLayout parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mAdView.setLayoutParams(params);
		mViewParent.addView(mAdView);
		// Children cannot take focus, so key events reach mAdView's own listener and are passed on
		// to onKeyOkDown.
		mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mAdView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int _keyCode, android.view.KeyEvent evt) {

				return onKeyOkDown(v, _keyCode, evt);
			}

		});
        mAdView.takeFocus();
	}

	/* (non-Javadoc)
	 * @see com.db.android.api.type.BaseAd#loadData()
	 */
	@Override
	public void loadData() {
		// Assumes getFromLoc has already set adId and urls and that the entry is still cached.
		InfoEntity infoEntity = AdCache.getInstance(mContext).find(adId);
		// 判断广告类型
		if (infoEntity.getAdType() == 1) {
			ImageLoader.getInstance(mContext)
					.load(((PictureAdView) mAdView).imageView,
							(String) urls.get(0),
							new ImageLoader.ImageLoadingListener() {
								@Override
								public void onLoadingComplete(Bitmap loadedImage) {
									// The countdown starts only after the bitmap arrives, so a
									// slow load does not eat into the display time.
									isShowing = true;
									openTime = System.currentTimeMillis();
									mHandler.sendEmptyMessage(showTime);
									if (mListener != null) {
										mListener.onAdOpened(true);
									}

								}

								@Override
								public void onLoadingFailed() {
									// A failed or cancelled load deletes the entry so it is not
									// chosen again, then removes the view through -1.
									isShowing = false;
									AdCache.getInstance(mContext).delete(infoEntity);
									mHandler.sendEmptyMessage(-1);
									if (mListener != null) {
										mListener.onAdOpened(false);
									}
								}

								@Override
								public void onLoadingCancelled() {
									isShowing = false;
									AdCache.getInstance(mContext).delete(infoEntity);
									mHandler.sendEmptyMessage(-1);
									if (mListener != null) {
										mListener.onAdOpened(false);
									}
								}

							});
		} else if (infoEntity.getAdType() == 2) {
		} else if (infoEntity.getAdType() == 3) {
			((GifAdView) mAdView).gifView.start();
			// The guard keeps a repeat call from restarting the countdown or reporting the open
			// twice.
			if (!isShowing) {
				isShowing = true;
				openTime = System.currentTimeMillis();
				mHandler.sendEmptyMessage(showTime);
				if (mListener != null) {
					mListener.onAdOpened(true);
				}
			}
		}
	}

	/**
	 * 清除广告view
	 */
	@Override
	public void onClear() {
		// Dropping every queued message stops the countdown. Setting mAdView to null makes later
		// handleCmd calls return at once.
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
		// By default the view is removed when the countdown ends.
		open(true);
	}

	@Override
	public void open(boolean isAutoRemove) {
		// The cached ad is shown first and the network refresh follows. If the SDK is not
		// initialised, nothing is fetched and the open fails.
		if (AdSystem.isInit) {
			try {
				this.isAutoRemove = isAutoRemove;
				getFromLoc();
				getDataFromNet();
			} catch (Throwable e) {
				// Any Throwable from either step, runtime errors included, is turned into
				// onAdOpened(false).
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
	 * 广告数据推送服务器
	 */
	@Override
	public void postDataToNet() {
		InfoEntity infoEntity = AdCache.getInstance(mContext).find(adId);
		// 参数集合
		Map<String, String> params = new HashMap<String, String>();
		// 添加公共参数
		NetClient.getInstance(mContext).addCommonParams(params);
		// 添加广告id
		params.put("adid", infoEntity.getAdId());
		// 添加显示次数
		params.put("showtimes", infoEntity.getShowTimes() + "");
		// 添加点击次数
		params.put("clicktimes", infoEntity.getClicktimes() + "");
		// 添加广告位置
		params.put("adposition", infoEntity.getAdPosition() + "");
        try {
            // The dbadvalidate field is added only when AdSystem.isLoadLib is set. If computing it
            // throws, the report is still sent without it.
            if (AdSystem.isLoadLib) {
                String dbadvalidate = Validation.compute(infoEntity.getCipherkey(),
                        AdSystem.getParams());
                params.put("dbadvalidate", dbadvalidate);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		NetClient.getInstance(mContext).post(ServerUrls.report,
				FormEncoder.encode(params),
				new ResponseCallback() {
					@Override
					public void onError(int error, String msg) {
					}

					@Override
					public void onSuccess(List<JSONArray> data) {
						// A reply whose first array starts with "0" removes the entry from the
						// cache.
						if (!Utils.isEmpty(data) && data.get(0).optString(0).equals("0")) {
							AdCache.getInstance(mContext).delete(
									infoEntity);
						}
					}

				});
	}
}
