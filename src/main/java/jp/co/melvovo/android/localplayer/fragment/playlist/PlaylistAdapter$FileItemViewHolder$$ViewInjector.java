/*
 * Binds the three views of PlaylistAdapter.FileItemViewHolder for ButterKnife: inject finds
 * imageIcon, textName and textContents by id in the source and casts them onto the holder, and
 * reset sets them back to null.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;

public class PlaylistAdapter$FileItemViewHolder$$ViewInjector {
    /**
     * If an id is absent from the layout, findRequiredView fails and names the field in its error.
     */
    public static void inject(ButterKnife.Finder finder, final PlaylistAdapter.FileItemViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.imageIcon = (ImageView)view;

        view = finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.textName = (TextView)view;

        view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.textContents = (TextView)view;
    }

    public static void reset(PlaylistAdapter.FileItemViewHolder target) {
        target.imageIcon = null;
        target.textName = null;
        target.textContents = null;
    }
}
