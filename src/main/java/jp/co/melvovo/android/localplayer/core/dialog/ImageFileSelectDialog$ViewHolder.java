package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Caches a row's views so recycled rows skip the lookups.
 */
public class ImageFileSelectDialog$ViewHolder {
	ImageView imageIcon;
	TextView textName;
	final ImageFileSelectDialog dialog;

	public ImageFileSelectDialog$ViewHolder(ImageFileSelectDialog dialog, View view) {
		super();
		this.dialog = dialog;
		ButterKnife.inject(this, view);
	}
}
