/*
 * Looks up the icon, name and contents views of a file-list row by resource id and stores them in
 * a FileItemViewHolder, and reset clears those references again.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;

public class LocalFileAdapter$FileItemViewHolder$$ViewInjector {
	public static void inject(ButterKnife.Finder finder, final LocalFileAdapter.FileItemViewHolder holder, Object source) {
		// findRequiredView fails with a message naming the field when the row layout lacks this
		// id, so a layout change without the matching view is caught at bind time.
		holder.imageIcon = ((ImageView) finder.findRequiredView(source, R.id.image_icon, "field 'imageIcon'"));
		holder.textName = ((TextView) finder.findRequiredView(source, R.id.text_name, "field 'textName'"));
		holder.textContents = ((TextView) finder.findRequiredView(source, R.id.text_contents, "field 'textContents'"));
	}

	public static void reset(LocalFileAdapter.FileItemViewHolder holder) {
		holder.imageIcon = null;
		holder.textName = null;
		holder.textContents = null;
	}
}
