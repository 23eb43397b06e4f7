package com.db.android.api.view;

import android.content.Context;

/**
 * gif 广告 view
 */
public class GifAdView extends BaseAdView {

	public GifView fv;

	public GifAdView(Context context) {
		super(context);
		fv = new GifView(context);
		addView(fv, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void clear() {
		fv.setBytes(null);
	}
}
