/*
 * Fills a MenuItemHolder's icon and title views by id, and reset nulls both fields.
 * findRequiredView throws when either id is missing from the row layout, and the message names the
 * field.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;

public class MenuAdapter$MenuItemHolder$$ViewInjector {
  public static void inject(Finder finder, final MenuAdapter.MenuItemHolder target, Object source) {
    target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
  }

  public static void reset(MenuAdapter.MenuItemHolder target) {
    target.imageIcon = null;
    target.textTitle = null;
  }
}
