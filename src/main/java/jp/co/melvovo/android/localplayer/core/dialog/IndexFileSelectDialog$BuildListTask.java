package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;

/**
 * Builds the item list off the main thread while a non-cancelable progress dialog blocks input.
 */
public class IndexFileSelectDialog$BuildListTask extends AsyncTask<Void, Integer, List<MediaItem>> {

	@Override
	protected List<MediaItem> doInBackground(Void... params) {
		return buildList(params);
	}

	@Override
	protected void onPostExecute(List<MediaItem> result) {
		showList(result);
	}

	private Context context;
	private ProgressDialog progressDialog;
	final IndexFileSelectDialog dialog;

	public IndexFileSelectDialog$BuildListTask(IndexFileSelectDialog dialog, Context context) {
		super();
		this.dialog = dialog;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(dialog.getString(2131624225));
		progressDialog.setProgressStyle(0);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected List<MediaItem> buildList(Void... params) {
		List list;
		list = new ArrayList();
		String s = null;
		// An empty stack gives a null path, which lists the top level.
		if (dialog.dirStack.size() > 0)
			s = (String) dialog.dirStack.get(-1 + dialog.dirStack.size());
		dialog.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
		List list1 = dialog.listItems(list, s);
		// orders by item type first, then by display name
		Collections.sort(list1, new Comparator() {

			@Override
			public int compare(Object obj, Object obj1) {
				return compare((MediaItem) obj, (MediaItem) obj1);
			}

			public int compare(MediaItem mediaitem, MediaItem mediaitem1) {
				// Type numbers are single digits here, so string comparison keeps them in numeric
				// order.
				return (mediaitem.mediaType + mediaitem.path).compareTo(mediaitem1.mediaType + mediaitem1.path);
			}
		});
		return list1;
	}

	protected void showList(List<MediaItem> list) {
		// Runs on the main thread, which is the only place the list view may be touched.
		progressDialog.dismiss();
		IndexFileSelectDialog$FileItemAdapter fileitemadapter = new IndexFileSelectDialog$FileItemAdapter(dialog, context, list);
		dialog.listView.setAdapter(fileitemadapter);
	}
}
