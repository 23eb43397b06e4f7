/*
 * Shows the start-up ad for position 1 as a full-screen picture slideshow, a video or a GIF,
 * chosen from the cache by getFromLoc. Pictures split the total seconds evenly. Two kinds of
 * mHandler messages share handleCmd: switch messages whose what equals perShowTime, and countdown
 * messages. The countdown updates the on-screen count and, at zero, counts the impression, reports
 * it and notifies the listener. Taps, clicks and OK keys go through onKeyOkDown, which records the
 * click and closes the ad. open() verifies with the server first when the SDK is not initialised.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextUtils;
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
import com.db.android.api.utils.NetworkUtil;
import com.db.android.api.utils.Utils;
import com.db.android.api.utils.Validation;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 开屏广告操作类
 */
public class SplashAd extends BaseAd {

	public SplashAd(Activity mContext) {
		super(mContext);
	}

	public SplashAd(Activity mContext, ViewGroup mViewParent) {
		super(mContext, mViewParent);
	}

	// 广告显示时长,单位:秒
	public int showTime = 5;
	/**
	 * Milliseconds per picture. It is also the what value of switch messages, which is how
	 * handleCmd tells them apart from countdown seconds.
	 */
	public int perShowTime;// 每个图片显示的时长
	public int picNum;// 开屏模块图片个数
	/**
	 * Index of the next URL to load; loadData takes urls.get(picIndex++).
	 */
	public int picIndex = 0;

	/**
	 * Whole seconds played so far, rounded to the nearest second. It is used for the on-screen
	 * count only; the countdown itself goes on by the clock.
	 */
	private int mVideoLength;// 视频广告的播放长度
	private List urls;

	@Override
	public void getDataFromNet() {
		// 参数集合
		Map<String, String> params = new HashMap<String, String>();
		// 添加公共参数
		NetClient.getInstance(mContext).addCommonParams(params);
		// 添加广告位置
		params.put("adposition", "1");
		// Asks for position "1" ads. The reply only refills the cache, and its totals come from
		// the first array's length.
		NetClient.getInstance(mContext).post(ServerUrls.adList, FormEncoder.encode(params),
				new ResponseCallback() {

					@Override
					public void onSuccess(List<JSONArray> data) {
						if (data == null || data.size() == 0) {
							return;
						}

						if (data.size() == 1 && data.get(0) != null) { // if only one ads
							try {
								InfoEntity infoEntity = InfoEntity
										.fromJson(data.get(0)
												.getJSONObject(0));
								AdCache.getInstance(mContext).save(infoEntity);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (data.size() > 1) { // if multiple ads
							AdCache.getInstance(mContext)
									.save(infoEntitys(data));
						}

						if (data.get(0) != null) {
							AdCache.getInstance(mContext).setTotals(data.get(0).length());
						}
					}

					@Override
					public void onError(int error, String msg) {
					}

				});
	}

	@Override
	public void getFromLoc() {
		// initView runs before the type checks, so every failure below sends -1 to remove the view
		// it just attached.
		InfoEntity infoEntity = AdCache.getInstance(mContext).findLeastShown(1);
		if (infoEntity != null) {
            LogUtil.d("times:" + infoEntity.getTimes());
			openTime = System.currentTimeMillis();
			initView(infoEntity.getAdType());
			mAdView.showClose(infoEntity.getIscloseadtag() == 1);
			this.adId = infoEntity.getAdId();
			urls = InfoEntity.parJSONArray(infoEntity.getAdMediaUrls());

			showTime = infoEntity.getSeconds();// 获取服务器配置的广告时间
			// 判断广告类型
			if (infoEntity.getAdType() == 1 && !Utils.isEmpty(urls)) { // if splash is Picture
				// For example, showTime 6 and 3 URLs give perShowTime 6*1000/3 = 2000 ms, so the
				// pictures change at 2 s and 4 s. The non-empty check rules out a division by
				// zero.
				picNum = urls.size();// 开屏模块图片个数
				picIndex = 0;// 每次打开从第一张图片开始
				perShowTime = showTime * 1000 / picNum;// 计算每个图片的显示时间

				loadData();
			} else if (infoEntity.getAdType() == 2 && !Utils.isEmpty(urls)) { // if splash is Video
				// 加载视频
				if (NetworkUtil.getNetType(mContext).equals(
						0)) {
					// When the network type equals 0, the video is not played and the open fails.
					mHandler.sendEmptyMessage(-1);
					if (mListener != null) {
						mListener.onAdOpened(false);
					}
				} else {
					// The countdown starts before playback, so time spent preparing the video
					// counts against showTime.
					isShowing = true;
					mHandler.sendEmptyMessage(showTime);
					((VideoAdView) mAdView).videoView
							.setVideoPath((String) urls.get(0));

					((VideoAdView) mAdView).videoView
							.setOnErrorListener(mOnErrorListener);
					((VideoAdView) mAdView).videoView
							.setOnPreparedListener(mOnPreparedListener);
					((VideoAdView) mAdView).videoView
							.setOnCompletionListener(onCompletionListener);
					((VideoAdView) mAdView).videoView.start();
				}
			} else if (infoEntity.getAdType() == 3) { // if splash is gif
				// 加载gif广告,判断广告文件是否合法
				File gifFile = new File(Utils.cachePath(infoEntity
						.getAdMediaUrls()));
				// The GIF must already exist in the local cache with a non-empty file whose MD5
				// matches the first listed MD5; any other case deletes the entry and fails the
				// open.
				if (gifFile.length() > 0) {
					String gifMd5 = Utils.md5(gifFile);
					if (Utils.isEmpty(InfoEntity
							.parJSONArray(infoEntity.getMd5s()))
							|| !InfoEntity
							.parJSONArray(infoEntity.getMd5s()).get(0)
							.equals(gifMd5)) {
						// gif文件校验失败，干掉该条广告
						AdCache.getInstance(mContext).delete(infoEntity);
						mHandler.sendEmptyMessage(-1);
						if (mListener != null) {
							mListener.onAdOpened(false);
						}
					} else {
						((GifAdView) mAdView).gifView.setBytes(Utils.readBytes(gifFile));
						loadData();
					}
				} else {
					// 如果没有找到已下载的gif广告，干掉该条广告
					AdCache.getInstance(mContext).delete(infoEntity);
					mHandler.sendEmptyMessage(-1);
					if (mListener != null) {
						mListener.onAdOpened(false);
					}
				}
			} else {
				// Any other ad type, or a picture or video entry with no URLs, fails the open.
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

	@Override
	public void handleCmd(Message msg) {
		if (mAdView == null)
			return;
		int time = msg.what;
		LogUtil.d("splash handleCmd:" + time);
		// The first two branches handle switch messages; the rest is the countdown, where what is
		// the seconds left.
		InfoEntity infoEntity = AdCache.getInstance(mContext).find(adId);
		// Load the next picture and schedule the next switch. Tracing 3 pictures at 2000 ms: the
		// messages at 2 s and 4 s load indexes 1 and 2, and the one at 6 s finds picIndex ==
		// picNum.
		if (infoEntity != null && infoEntity.getAdType() == 1 && time == perShowTime
                && (picIndex != picNum)) {
			mAdView.setFocusable(true);
			mAdView.requestFocus();
			// 加载下一张图片
			loadData();
			// 开启下条定时
			mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
		} else if (infoEntity != null && infoEntity.getAdType() == 1 && time == perShowTime
                && (picIndex == picNum)) {
			// 什么都不做
		} else if (isShowing && time > 0) {
			mAdView.setFocusable(true);
			mAdView.requestFocus();
			if (infoEntity != null && infoEntity.getAdType() == 2) {
				// The displayed count comes from playback position. For example, 3600 ms gives 3,
				// the remainder 600 > 500 rounds it to 4, and showTime 5 shows 1.
				mVideoLength = ((VideoAdView) mAdView).videoView
						.getCurrentPosition() / 1000;
                LogUtil.d("mVideoLength:" + mVideoLength);
				if (((VideoAdView) mAdView).videoView.getCurrentPosition() % 1000 > 500) {
					mVideoLength++;
				}
				mAdView.setText(showTime - mVideoLength);
				mHandler.sendEmptyMessageDelayed(time - 1, 1000);
			} else {
				// Pictures and GIFs show the seconds left straight from what.
				mAdView.setText(time);
				mHandler.sendEmptyMessageDelayed(time - 1, 1000);
			}
		} else if (isShowing && time == 0) {
			// Closing: drop focus, remove the view if auto-remove is on, then count, save and
			// report the impression.
			isShowing = false;
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			if (isAutoRemove) {
				onClear();
			}
			if (infoEntity != null) {
				NetClient.getInstance(mContext).ping(infoEntity.getOnposeUrls());
				infoEntity.setShowTimes(infoEntity.getShowTimes() + 1);
				AdCache.getInstance(mContext)
						.save(infoEntity);
				postDataToNet();
			}
			if (mListener != null) {
				mListener.onAdCloseed();
				if (!Utils.isEmpty(urls) && infoEntity != null) {
					mListener.onAdCloseed((String) urls.get(0), infoEntity.getSeconds());
				}
			}
			// Also cancels any pending picture switch, so no further picture is loaded after the
			// ad closes.
			mHandler.removeCallbacksAndMessages(null);
		} else if (time == -1) {
			// Failure path: removes the view whether or not the ad had started.
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			onClear();
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void initView(int type) {
		super.initView(type);
		if (mViewParent == null) {
			mViewParent = mContext.findViewById(android.R.id.content);
		}
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mAdView.setLayoutParams(params);
		mViewParent.addView(mAdView);
		mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mAdView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int _keyCode, android.view.KeyEvent evt) {
				return onKeyOkDown(v, _keyCode, evt);
			}

		});
		// A click becomes a synthetic DPAD_CENTER key-up, so it goes through the same path as the
		// OK key.
		mAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyOkDown(v, KeyEvent.KEYCODE_DPAD_CENTER,
						new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
			}
		});
		// The touch listener consumes ACTION_UP, so a tap is handled here once, and the view's own
		// click handling does not run for that touch.
		mAdView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onKeyOkDown(v, KeyEvent.KEYCODE_DPAD_CENTER,
							new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyMenuDown(View v, int _keyCode, KeyEvent evt) {
		// Menu keys are not consumed by this ad.
		return false;
	}

	@Override
	public boolean onKeyOkDown(View v, int _keyCode, KeyEvent evt) {
		// Acts only on key-up, with a listener set and an ad chosen, so a press and its release
		// count as one click.
		if (mListener != null && !TextUtils.isEmpty(adId) && evt.getAction() == KeyEvent.ACTION_UP) {
			InfoEntity infoEntity = AdCache.getInstance(mContext).find(adId);
			// The click is counted and saved only when Utils.canStartClick accepts the click params.
			if (null != infoEntity && Utils.canStartClick(mContext, infoEntity.getClickparams())) {
				if (mListener != null) {
					mListener.onAdClick();
				}
				Utils.startClick(mContext, infoEntity.getClickparams());
				NetClient.getInstance(mContext).ping(
						infoEntity.getClickUrls());
				infoEntity.setClicktimes(infoEntity
						.getClicktimes() + 1);
				AdCache.getInstance(mContext).save(infoEntity);
				// The view leaves the screen at once. mAdView itself stays set, so the 0 message
				// below still reaches the close path in handleCmd.
				mViewParent.removeView(mAdView);
				// When the ad is showing, 0 runs the normal close: impression counted and
				// reported, callbacks fired, timers cancelled.
				mHandler.sendEmptyMessage(0);
			}
		}
		// Every key event reaching the view is consumed, accepted click or not.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.db.android.api.type.BaseAd#loadData()
	 */
	@Override
	public void loadData() {
		// Assumes getFromLoc set adId and urls and that the entry is still cached.
		InfoEntity infoEntity = AdCache.getInstance(mContext).find(adId);
		// 判断广告类型
		if (infoEntity.getAdType() == 1) {
			// The post-increment means each call shows the next picture; handleCmd stops calling
			// once picIndex reaches picNum.
			ImageLoader.getInstance(mContext).load(((PictureAdView) mAdView).imageView, (String) urls.get(picIndex++), new ImageLoader.ImageLoadingListener() {
						@Override
						public void onLoadingComplete(Bitmap loadedImage) {
							if (!isShowing) {
								isShowing = true;
								openTime = System.currentTimeMillis();
								// Only the first picture starts both timers, the total countdown
								// and the first switch at perShowTime ms; later pictures rely on
								// handleCmd to schedule switches.
								mHandler.sendEmptyMessage(showTime);
								// 开启切换下一张图片的定时
								mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
								if (mListener != null) {
									mListener.onAdOpened(true);
								}
							}
						}

						@Override
						public void onLoadingFailed() {
							// Once shown, a picture that fails closes the ad; a first one fails the open.
							AdCache.getInstance(mContext).delete(adId);
							mHandler.sendEmptyMessage(isShowing ? 0 : -1);
							if (!isShowing && mAdView != null && mListener != null) {
								mListener.onAdOpened(false);
							}
						}

						@Override
						public void onLoadingCancelled() {
							AdCache.getInstance(mContext).delete(adId);
							mHandler.sendEmptyMessage(isShowing ? 0 : -1);
							if (!isShowing && mAdView != null && mListener != null) {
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
		// Clears all queued messages and nulls mAdView, so handleCmd ignores anything delivered
		// afterwards.
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) {
			mViewParent.removeView(mAdView);
			mAdView.clear();
			mAdView = null;
		}
		ImageLoader.getInstance(mContext).cancelAll();
	}

	/**
	 * Reports only the end of the video; closing still waits for the countdown to reach zero.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mListener != null) {
				mListener.onAdVideoEnd();
			}
		}
	};

	/**
	 * openTime is reset when the video is prepared, so the time spent buffering is not included.
	 */
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// 视频准备完成，显示计时框
			openTime = System.currentTimeMillis();
			if (mListener != null) {
				mListener.onAdVideoStart();
			}
		}
	};

	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// onClear runs first, so the -1 sent next returns early in handleCmd.
			onClear();
			mHandler.sendEmptyMessage(-1);
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	@Override
	public void open() {
		open(true);
	}

	@Override
	public void open(boolean isAutoRemove) {
		// Initialised: show from the cache, then refresh it. Otherwise, verify with the server
		// first and run the same steps only on success.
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
			// 未初始化时先进行验证
			NetClient.getInstance(mContext).verify(mContext, new NetClient.OnVerifyListener() {
				@Override
				public void onVerifyResult(boolean result) {
					if (result) {
						// Clears messages queued before verification finished, so an old tick
						// cannot act on the new view.
						mHandler.removeCallbacksAndMessages(null);
						try {
							SplashAd.this.isAutoRemove = isAutoRemove;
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
			});
		}
	}

	@Override
	public void postDataToNet() {
		// Called only from handleCmd after find(adId) returned an entry. The dbadvalidate field is
		// added only when isLoadLib is set, and a failure while computing it still sends the
		// report.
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
