package jp.co.melvovo.android.localplayer.core.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;

/**
 * Shows one row per item, with an image thumbnail where the item carries a file path and a
 * resource icon otherwise.
 */
public class ImageFileSelectDialog$FileItemAdapter extends ArrayAdapter<MediaItem> {

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	final ImageFileSelectDialog dialog;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageFileSelectDialog$ViewHolder viewholder;
		if (convertView != null)
			viewholder = (ImageFileSelectDialog$ViewHolder) convertView.getTag();
		else {
			convertView = inflater.inflate(2130903132, parent, false);
			viewholder = new ImageFileSelectDialog$ViewHolder(dialog, convertView);
			convertView.setTag(viewholder);
		}
		MediaItem mediaitem = (MediaItem) getItem(position);
		viewholder.textName.setText(mediaitem.path);
		// Called before each row is filled, since recycled rows may still hold an image from
		// another item.
		ImageLoader.getInstance().a(viewholder.imageIcon);
		if (mediaitem.name != null) {
			File file = new File(mediaitem.name);
			Uri uri = Uri.fromFile(file);
			ImageLoader.getInstance().displayImage(uri.toString(), viewholder.imageIcon, options);
		} else {
			// Image file items never set index, so they always take the thumbnail branch above.
			viewholder.imageIcon.setImageResource(mediaitem.index);
		}
		return convertView;
	}

	/**
	 * The resource id of -1 is unused because getView inflates its own rows.
	 */
	public ImageFileSelectDialog$FileItemAdapter(ImageFileSelectDialog dialog, Context context, List list) {
		super(context, -1, list);
		this.dialog = dialog;
		inflater = LayoutInflater.from(context);
		options = (new DisplayImageOptions.Builder())
                .a(true)
                .b(true)
                .c(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .a();
	}
}
