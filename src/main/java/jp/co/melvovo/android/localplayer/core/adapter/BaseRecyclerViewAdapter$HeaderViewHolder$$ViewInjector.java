/*
 * Binds the two views of a header row into a BaseRecyclerViewAdapter.HeaderViewHolder and clears
 * them again; the HeaderViewHolder constructor reaches inject through ButterKnife.inject.
 */
package jp.co.melvovo.android.localplayer.core.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import jp.co.melvovo.android.localplayer.R;

// Generated code from Butter Knife. Do not modify!
public class BaseRecyclerViewAdapter$HeaderViewHolder$$ViewInjector {
  /**
   * Looks each view up by id under source and casts it; findRequiredView fails with the quoted
   * field name when the layout lacks that id.
   */
  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder target, Object source) {
    target.textName = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
    target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
  }

  public static void reset(jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder target) {
    target.textName = null;
    target.imageIcon = null;
  }
}
