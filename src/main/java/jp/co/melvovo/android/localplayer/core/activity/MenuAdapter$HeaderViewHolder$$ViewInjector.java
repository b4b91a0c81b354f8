/*
 * Fills a HeaderViewHolder's title view by id and nulls it again on reset. findRequiredView throws
 * when the id is absent, naming the field in the message.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;

public class MenuAdapter$HeaderViewHolder$$ViewInjector {
  public static void inject(Finder finder, final MenuAdapter.HeaderViewHolder target, Object source) {
    target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
  }

  public static void reset(MenuAdapter.HeaderViewHolder target) {
    target.textTitle = null;
  }
}
