/*
 * Connects a file-row holder to its layout. inject looks up imageIcon, textName and textContents
 * by id inside source and stores them on the holder. reset sets the same three fields back to null
 * so the holder no longer references those views.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class AmpacheAdapter$FileItemViewHolder$$ViewInjector {
  public static void inject(Finder finder, final AmpacheAdapter.FileItemViewHolder target, Object source) {
    target.imageIcon = (ImageView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.imageIcon, "field 'imageIcon'");
    target.textName = (TextView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.textName, "field 'textName'");
    target.textContents = (TextView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.textContents, "field 'textContents'");
  }
  public static void reset(AmpacheAdapter.FileItemViewHolder target) {
    target.imageIcon = null;
    target.textName = null;
    target.textContents = null;
  }
}
