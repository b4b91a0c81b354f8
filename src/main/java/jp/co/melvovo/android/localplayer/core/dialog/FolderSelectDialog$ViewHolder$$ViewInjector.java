/*
 * Fills the three view fields of a FolderSelectDialog.ViewHolder from a row view by resource id,
 * and clears them again.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import butterknife.ButterKnife;
import jp.co.melvovo.android.localplayer.R;

public class FolderSelectDialog$ViewHolder$$ViewInjector {
  /**
   * Every lookup is required, so a row layout lacking imageIcon, textName or checkBox makes the
   * finder throw with the named field.
   */
  public static void inject(ButterKnife.Finder finder, final FolderSelectDialog.ViewHolder target, Object source) {
    target.iconView = (android.widget.ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.nameView = (android.widget.TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
    target.checkBox = (android.widget.CheckBox) finder.findRequiredView(source, R.id.checkBox, "field 'checkBox'");
  }

  /**
   * Drops the view references so the holder stops pointing at the row's views.
   */
  public static void reset(FolderSelectDialog.ViewHolder target) {
    target.iconView = null;
    target.nameView = null;
    target.checkBox = null;
  }
}
