package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import jp.co.melvovo.android.localplayer.R;

/**
 * Image load listener that falls back to the placeholder art when loading fails.
 */
class LocalFileAdapter$1 extends SimpleImageLoadingListener {
	final LocalFileAdapter adapter;

	LocalFileAdapter$1(LocalFileAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason r) {
		ImageView v = (ImageView) view;
		if (v != null) {
			v.setImageResource(R.drawable.no_album);
			// Clearing the tag lets the next bind retry the same URL rather than skip it as
			// already shown.
			v.setTag(null);
		}
	}
}
