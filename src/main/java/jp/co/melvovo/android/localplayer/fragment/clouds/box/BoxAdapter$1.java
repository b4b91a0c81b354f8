package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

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
            imageView.setImageResource(2130837558);
            imageView.setTag(null);
        }
    }
}
