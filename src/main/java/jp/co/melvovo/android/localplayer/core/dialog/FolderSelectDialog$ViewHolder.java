package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Caches a row's views so getView avoids repeated lookups; the fields are filled by
 * ButterKnife.inject.
 */
public class FolderSelectDialog$ViewHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;
        final FolderSelectDialog dialog;

        public FolderSelectDialog$ViewHolder(FolderSelectDialog dialog, View view) {
            this.dialog = dialog;
            ButterKnife.inject(this, view);
        }
}
