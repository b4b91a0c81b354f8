package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Caches a row's views so recycled rows skip the lookups.
 */
public class IndexFileSelectDialog$ViewHolder {
	ImageView imageIcon;
	TextView textName;
	final IndexFileSelectDialog dialog;

	public IndexFileSelectDialog$ViewHolder(IndexFileSelectDialog dialog, View view) {
		super();
		this.dialog = dialog;
		ButterKnife.inject(this, view);
	}
}
