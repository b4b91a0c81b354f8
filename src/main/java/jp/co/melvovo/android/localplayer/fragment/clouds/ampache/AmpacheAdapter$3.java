package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import jp.co.melvovo.android.localplayer.R;

/**
 * Load failure listener for song art. It resets the image and clears the tag, so the song's art is
 * requested again on the next bind.
 */
class AmpacheAdapter$3 extends SimpleImageLoadingListener {
	final AmpacheAdapter adapter;
	
	AmpacheAdapter$3(AmpacheAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}
	
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        ImageView imageView = (ImageView) view;
        if (imageView != null) {
            imageView.setImageResource(R.drawable.album_noart);
            imageView.setTag(null);
        }       
    }
}
