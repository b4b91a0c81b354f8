package jp.co.melvovo.android.localplayer.core.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;

/**
 * Shows one row per item with the item's resource icon and label.
 */
public class IndexFileSelectDialog$FileItemAdapter extends ArrayAdapter<MediaItem> {

	private LayoutInflater inflater;
	final IndexFileSelectDialog dialog;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexFileSelectDialog$ViewHolder viewholder;
		if (convertView != null)
			viewholder = (IndexFileSelectDialog$ViewHolder) convertView.getTag();
		else {
			convertView = inflater.inflate(2130903132, parent, false);
			viewholder = new IndexFileSelectDialog$ViewHolder(dialog, convertView);
			convertView.setTag(viewholder);
		}
		MediaItem mediaitem = (MediaItem) getItem(position);
		viewholder.textName.setText(mediaitem.path);
		// Every item built for this dialog sets index, so each row gets an icon.
		viewholder.imageIcon.setImageResource(mediaitem.index);
		return convertView;
	}

	/**
	 * The resource id of -1 is unused because getView inflates its own rows.
	 */
	public IndexFileSelectDialog$FileItemAdapter(IndexFileSelectDialog dialog, Context context, List list) {
		super(context, -1, list);
		this.dialog = dialog;
		inflater = LayoutInflater.from(context);
	}
}
