package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import jp.co.melvovo.android.localplayer.R;

/**
 * Load failure listener for artist images. On failure it shows the placeholder and drops the tag,
 * so a later bind requests the image again.
 */
class AmpacheAdapter$2 extends SimpleImageLoadingListener {
	final AmpacheAdapter adapter;
	
	AmpacheAdapter$2(AmpacheAdapter adapter)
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
