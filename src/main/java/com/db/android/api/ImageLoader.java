package com.db.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载: 后台下载,在主线程设置图片并回调
 */
public class ImageLoader {

	public interface ImageLoadingListener {
		void onLoadingComplete(Bitmap loadedImage);

		void onLoadingFailed();

		void onLoadingCancelled();
	}

	private static ImageLoader instance;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	// 尚未回调的加载,只在主线程访问
	private final List<ImageLoadingListener> pending = new ArrayList<ImageLoadingListener>();

	private ImageLoader(Context context) {
		mContext = context;
	}

	public static synchronized ImageLoader getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.mContext != app) {
			instance = new ImageLoader(app);
		}
		return instance;
	}

	public void load(final ImageView view, final String url, final ImageLoadingListener listener) {
		pending.add(listener);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						bitmap = BitmapFactory.decodeStream(conn.getInputStream());
					}
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap loaded = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!pending.remove(listener)) {
							return;// 已取消
						}
						if (loaded == null) {
							listener.onLoadingFailed();
						} else {
							view.setImageBitmap(loaded);
							listener.onLoadingComplete(loaded);
						}
					}
				});
			}
		});
	}

	/**
	 * 取消尚未完成的加载
	 */
	public void cancelAll() {
		List<ImageLoadingListener> cancelled = new ArrayList<ImageLoadingListener>(pending);
		pending.clear();
		for (ImageLoadingListener listener : cancelled) {
			listener.onLoadingCancelled();
		}
	}
}
