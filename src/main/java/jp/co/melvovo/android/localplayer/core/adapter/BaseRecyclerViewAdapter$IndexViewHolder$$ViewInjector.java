/*
 * Binds the single title view of an index row into a BaseRecyclerViewAdapter.IndexViewHolder, and
 * reset drops that reference again.
 */
package jp.co.melvovo.android.localplayer.core.adapter;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import jp.co.melvovo.android.localplayer.R;

// Generated code from Butter Knife. Do not modify!
public class BaseRecyclerViewAdapter$IndexViewHolder$$ViewInjector {
  /**
   * Fails through findRequiredView, naming field 'textTitle', when the layout has no view with
   * that id.
   */
  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder target, Object source) {
    target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
  }

  public static void reset(jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder target) {
    target.textTitle = null;
  }
}
