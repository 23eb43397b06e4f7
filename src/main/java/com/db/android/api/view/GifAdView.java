package com.db.android.api.view;

import android.content.Context;

/**
 * gif 广告 view
 */
public class GifAdView extends BaseAdView {

	public GifView gifView;

	public GifAdView(Context context) {
		super(context);
		gifView = new GifView(context);
		addView(gifView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void clear() {
		gifView.setBytes(null);
	}
}
