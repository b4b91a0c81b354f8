package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import jp.co.melvovo.android.localplayer.R;

/**
 * Load failure listener for album covers. It restores the placeholder and clears the tag, so the
 * next bind retries the load.
 */
class AmpacheAdapter$1 extends SimpleImageLoadingListener {
	final AmpacheAdapter adapter;
	
	AmpacheAdapter$1(AmpacheAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}
	
	/**
	 * A cast is needed because the loader reports a plain View. The null check covers a view that
	 * is no longer available.
	 */
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		ImageView imageView = (ImageView) view;
		if (imageView != null) {
			imageView.setImageResource(R.drawable.album_noart);
			imageView.setTag(null);
		}		
	}
}
