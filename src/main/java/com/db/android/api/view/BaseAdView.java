package com.db.android.api.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 广告 view 基类: 右上角显示剩余秒数和关闭标记
 */
public class BaseAdView extends RelativeLayout {

	private final TextView mTime;
	private final TextView mClose;

	public BaseAdView(Context context) {
		super(context);
		mTime = label(context, RelativeLayout.ALIGN_PARENT_RIGHT);
		mClose = label(context, RelativeLayout.ALIGN_PARENT_LEFT);
		mClose.setText("Close");
		mClose.setVisibility(GONE);
	}

	private TextView label(Context context, int side) {
		TextView text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(0x80000000);
		text.setPadding(8, 4, 8, 4);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(side);
		addView(text, params);
		return text;
	}

	/**
	 * 显示或隐藏关闭标记
	 */
	public void showClose(boolean show) {
		mClose.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * 显示剩余秒数
	 */
	public void setText(int seconds) {
		mTime.setText(String.valueOf(seconds));
	}

	/**
	 * 获取焦点,使按键监听收到按键
	 */
	public void takeFocus() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/**
	 * 释放显示的内容
	 */
	public void clear() {
	}
}
