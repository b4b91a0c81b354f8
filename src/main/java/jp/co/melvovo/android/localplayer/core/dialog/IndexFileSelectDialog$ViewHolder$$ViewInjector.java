/*
 * Fills the icon and name fields of an index-picker row holder from a row view by resource id, and
 * nulls them again in reset.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import jp.co.melvovo.android.localplayer.R;

public class IndexFileSelectDialog$ViewHolder$$ViewInjector {

	public static void inject(Finder finder, final IndexFileSelectDialog.ViewHolder target, Object source) {
		// Required lookups, so a row layout lacking either id fails here.
		target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
		target.textName = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
	}

	public static void reset(IndexFileSelectDialog.ViewHolder target) {
		target.imageIcon = null;
		target.textName = null;
	}
}
