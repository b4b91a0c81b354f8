package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import jp.co.melvovo.android.localplayer.R;

/**
 * On a failed album-art load, shows the default image and drops the tag so the next bind retries.
 */
class BoxAdapter$1 extends SimpleImageLoadingListener {
    final BoxAdapter adapter;

    BoxAdapter$1(BoxAdapter adapter) {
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
