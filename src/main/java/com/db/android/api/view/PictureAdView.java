package com.db.android.api.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * 图片广告 view
 */
public class PictureAdView extends BaseAdView {

	public ImageView imageView;

	public PictureAdView(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void clear() {
		imageView.setImageDrawable(null);
	}
}
