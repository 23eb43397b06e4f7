package com.db.android.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * 用 Movie 播放 gif; 无法解码时不绘制
 */
public class GifView extends View {

	private Movie mMovie;
	private long mStart;

	public GifView(Context context) {
		super(context);
	}

	public void setBytes(byte[] bytes) {
		mMovie = bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
		invalidate();
	}

	/**
	 * 开始播放
	 */
	public void start() {
		mStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mStart == 0) {
			return;
		}
		int duration = mMovie.duration();
		mMovie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - mStart) % duration) : 0);
		mMovie.draw(canvas, 0, 0);
		invalidate();
	}
}
