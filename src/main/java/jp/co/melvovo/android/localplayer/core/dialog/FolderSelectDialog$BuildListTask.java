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
 * Lists the current folder off the UI thread and shows a non-cancelable spinner until the adapter
 * is set.
 */
public class FolderSelectDialog$BuildListTask extends AsyncTask<Void, Integer, List<MediaItem>> {

        private Context context;
        private ProgressDialog progressDialog;
        final FolderSelectDialog dialog;

        public FolderSelectDialog$BuildListTask(FolderSelectDialog dialog, Context context) {
            super();
            this.dialog = dialog;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(dialog.getString(R.string.lbl_query));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            return loadItems(params);
        }

        /**
         * Reads the top of pathStack; a null firstPath means the top level.
         */
        protected List<MediaItem> loadItems(Void... params) {
            List<MediaItem> items = new ArrayList<MediaItem>();
            String firstPath = null;
            if(dialog.pathStack.size() > 0){
                firstPath = dialog.pathStack.get(dialog.pathStack.size() - 1);
            }

            dialog.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            List<MediaItem> items2 = dialog.listItems(items, firstPath);

            // The sort key is mediaType followed by path. For example, the parent entry gives
            // "0..", a folder "2Music" and an audio file "5a.mp3", so the parent entry comes
            // first, then the root, folders and files. Within a type, entries sort by name.
            Collections.sort(items2, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem lhs, MediaItem rhs) {
                    return compareItems(lhs, rhs);
                }

                public int compareItems(MediaItem item1, MediaItem item2) {
                    return (item1.mediaType + item1.path).compareTo(item2.mediaType + item2.path);
                }
            });

            return items2;
        }

        @Override
        protected void onPostExecute(List<MediaItem> items) {
            showItems(items);
        }

        /**
         * Runs on the UI thread. It dismisses the spinner and replaces the adapter, which drops
         * any earlier selection.
         */
        protected void showItems(List<MediaItem> items) {
            progressDialog.dismiss();
            FolderSelectDialog$FileItemAdapter adapter = new FolderSelectDialog$FileItemAdapter(dialog, context, items);
            dialog.listView.setAdapter(adapter);
        }
}
