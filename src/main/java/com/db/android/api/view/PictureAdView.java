package com.db.android.api.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * 图片广告 view
 */
public class PictureAdView extends BaseAdView {

	public ImageView fw;

	public PictureAdView(Context context) {
		super(context);
		fw = new ImageView(context);
		fw.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(fw, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void clear() {
		fw.setImageDrawable(null);
	}
}
