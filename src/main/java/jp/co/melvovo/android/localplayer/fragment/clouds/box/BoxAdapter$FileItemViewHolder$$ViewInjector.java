/*
 * Connects a BoxAdapter file or folder row to its views. inject looks up the icon, name and
 * contents views by id in the source through ButterKnife's Finder, casts each one and stores it in
 * the holder. reset sets the same three fields back to null.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;

public class BoxAdapter$FileItemViewHolder$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final BoxAdapter.FileItemViewHolder target, Object source) {
        target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.textName = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.textContents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    }

    public static void reset(BoxAdapter.FileItemViewHolder target) {
        target.imageIcon = null;
        target.textName = null;
        target.textContents = null;
    }
}
