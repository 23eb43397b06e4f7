package com.db.android.api.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * 视频广告 view
 */
public class VideoAdView extends BaseAdView {

	public VideoView videoView;

	public VideoAdView(Context context) {
		super(context);
		videoView = new VideoView(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		addView(videoView, 0, params);
	}

	@Override
	public void clear() {
		videoView.stopPlayback();
	}
}
