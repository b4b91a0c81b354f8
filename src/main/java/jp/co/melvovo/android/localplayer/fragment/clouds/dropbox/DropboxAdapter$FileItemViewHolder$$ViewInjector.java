/*
 * Wires the three views of a file or folder row into FileItemViewHolder's fields, and clears them
 * again. inject looks up each view by id in the source through ButterKnife's Finder and casts it
 * to the field's type. reset sets every field back to null.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;

public class DropboxAdapter$FileItemViewHolder$$ViewInjector {

  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.FileItemViewHolder target, Object source) {
    target.imageIcon = (android.widget.ImageView) finder.findRequiredView(source, R.id.image_icon, "field 'imageIcon'");
    target.textName = (android.widget.TextView) finder.findRequiredView(source, R.id.text_name, "field 'textName'");
    target.textContents = (android.widget.TextView) finder.findRequiredView(source, R.id.text_contents, "field 'textContents'");
  }

  public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.FileItemViewHolder target) {
    target.imageIcon = null;
    target.textName = null;
    target.textContents = null;
  }
}
