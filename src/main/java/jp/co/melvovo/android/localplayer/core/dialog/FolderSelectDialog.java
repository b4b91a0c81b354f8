/*
 * Shows a dialog for browsing the file system and choosing a writable folder, reporting the choice
 * to a FolderSelectDialogCallback. Navigation is kept in pathStack: clicking a folder pushes its
 * path, clicking the parent entry pops one, and each change runs BuildListTask. That task lists
 * the top directory in the background through listItems, sorts the entries and installs a new
 * FileItemAdapter. The adapter lets the user tick a single writable folder, and on OK
 * getSelectedFolder returns that folder, or otherwise the current directory if it is writable.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import java.util.Collections;
import java.util.Comparator;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;

public class FolderSelectDialog extends DialogFragment
        implements AdapterView.OnItemClickListener {
    ListView listView;
    FolderSelectDialog.FolderSelectDialogCallback callback;
    /**
     * Absolute path of the external storage directory, used as the target of the storage root
     * entry.
     */
    private final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() ;

    /**
     * Directories entered so far, last element being the one currently listed; an empty stack
     * means the top level, which lists "/" plus the storage root entry.
     */
    List<String> pathStack = new ArrayList<String>();

    public static FolderSelectDialog newInstance(String parameter) {
        FolderSelectDialog dialog = new FolderSelectDialog();
        Bundle bundle = new Bundle();
        bundle.putString("parameter", parameter);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view =  inflater.inflate(R.layout.list_folder_select, null, false);
        listView = (ListView)view.findViewById(android.R.id.list);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Folder");
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File dir = getSelectedFolder();
                if (callback != null && dir != null) {
                    callback.onFolderSelected(dir);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = builder.create();
        // Prevents an outside tap from closing the dialog while browsing.
        dialog.setCanceledOnTouchOutside(false);

        listView.setOnItemClickListener(this);

        // Starts the asynchronous listing of the current directory; the list stays empty until
        // BuildListTask finishes.
        reloadList();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Folder rows are distinguished by mediaType; audio files (type 5) fall through both
        // branches and clicks on them do nothing.
        MediaItem item = (MediaItem)listView.getItemAtPosition(position);
        // 1: storage root, 2: folder, 0: parent folder
        if(item.mediaType == 1 || item.mediaType == 2){
            // The item data holds the absolute path, which becomes the new current directory.
            pathStack.add(toPathString(item.data));
            reloadList();
        } else if(item.mediaType == 0){
            if(pathStack.size() > 0){
                // Popping at an empty stack is skipped, so the top level simply reloads.
                pathStack.remove(pathStack.size() - 1);
            }
            reloadList();
        }
    }

    public void setCallback(FolderSelectDialog.FolderSelectDialogCallback callback){
        this.callback = callback;
    }

    /**
     * Collects items whose selected flag is set; since the adapter's click handler clears every
     * other item, this holds at most one entry from checkbox clicks.
     */
    public final List<MediaItem> getSelectedItems() {
        List<MediaItem> selectedItems = new ArrayList<MediaItem>();
        for(int i = 0 ; i < listView.getCount() ; i++) {
            MediaItem item = (MediaItem) listView.getItemAtPosition(i);
            if(item.selected){
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Prefers a ticked folder; otherwise falls back to the directory currently shown, but only if
     * it is writable, and returns null at the top level or for a read-only directory, in which
     * case OK does nothing.
     */
    final File getSelectedFolder(){
        List<MediaItem> selected = getSelectedItems();
        File dir = null;
        if(selected.size() > 0){
            MediaItem item = selected.get(0);
            dir = new File((String)item.data);
        } else if(pathStack.size() > 0) {
            String path = pathStack.get(pathStack.size() - 1);
            File subdir = new File(path);
            if(subdir.canWrite()){
                dir = subdir;
            }
        }
        return dir;
    }

    private void reloadList() {
        FolderSelectDialog.BuildListTask task = new FolderSelectDialog.BuildListTask(this, getActivity());
        task.execute();
    }

    private String toPathString(Object data) {
        return (String) data;
    }

    public List<MediaItem> listItems(List<MediaItem> items, String path) {
        if (path != null) {
            // A non-null path is a subdirectory, so a parent entry of type 0 is added first to let
            // the user go back.
            MediaItem item = new MediaItem(getString(R.string.trak_away_folder), 0, null);
            item.index = R.drawable.folder_up;
            items.add(item);
        } else {
            // At the top level the file system root is listed, preceded by the storage root entry
            // when external storage is mounted.
            path = "/";
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                MediaItem item = new MediaItem(rootPath+ getString(R.string.trak_sd_folder), 1, rootPath);
                item.index = R.drawable.folder_sd;
                items.add(item);
            }
        }

        File f = new File(path);
        File[] files = f.listFiles();
        // listFiles returns null for unreadable or missing directories, leaving only the
        // navigation entry in the list.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Directories become type 2 entries; plain files are kept only when MediaFile
                // recognises them as audio, as type 5 entries.
                if(files[i].isDirectory()){
                    /*フォルダ*/
                    MediaItem item = new MediaItem(files[i].getName(), 2, files[i].getAbsolutePath());
                    item.index = R.drawable.folder_close;
                    items.add(item);
                } else {
                    MediaFile.MediaFileType fileType = MediaFile.getFileType(file.getName());
                    if(fileType != null && MediaFile.isAudioFileType(fileType.fileType)){
                        MediaItem item = new MediaItem(files[i].getName(), 5, files[i].getAbsolutePath());
                        item.index = R.drawable.music;
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Builds the item list for the top of pathStack off the UI thread and hands it to a new
     * adapter; a spinner blocks the screen meanwhile.
     */
    public static class BuildListTask extends AsyncTask<Void, Integer, List<MediaItem>> {

            private Context context;
            private ProgressDialog progressDialog;
            final FolderSelectDialog dialog;

            public BuildListTask(FolderSelectDialog dialog, Context context) {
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
                // Not cancelable, so the user cannot interact with the list while it is rebuilt.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected List<MediaItem> doInBackground(Void... params) {
                return loadItems(params);
            }

            protected List<MediaItem> loadItems(Void... params) {
                List<MediaItem> items = new ArrayList<MediaItem>();
                String firstPath = null;
                // Reads the current directory from the stack; null means the top level.
                if(dialog.pathStack.size() > 0){
                    firstPath = dialog.pathStack.get(dialog.pathStack.size() - 1);
                }

                dialog.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                List<MediaItem> items2 = dialog.listItems(items, firstPath);

                // Sorts by the numeric type followed by path as a string, so types group in the
                // order 0, 1, 2, 5 and names sort alphabetically within each, e.g. "2Music" before
                // "5song.mp3".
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

            protected void showItems(List<MediaItem> items) {
                // Runs on the UI thread, closing the spinner and replacing the whole adapter
                // rather than updating the old one.
                progressDialog.dismiss();
                FolderSelectDialog.FileItemAdapter adapter = new FolderSelectDialog.FileItemAdapter(dialog, context, items);
                dialog.listView.setAdapter(adapter);
            }
    }

    /**
     * Renders each entry with icon, name and a checkbox, and keeps folder selection to a single
     * item.
     */
    public static class FileItemAdapter extends ArrayAdapter<MediaItem> implements View.OnClickListener {
            final FolderSelectDialog dialog;
            private LayoutInflater inflater;

            public FileItemAdapter(FolderSelectDialog dialog, Context context, List<MediaItem> items) {
                super(context, -1, items);
                this.dialog = dialog;
                inflater = LayoutInflater.from(context);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FolderSelectDialog.ViewHolder holder;
                // Recycled rows already carry their ViewHolder in the tag, so views are looked up
                // only when a row is first inflated.
                if (convertView != null) {
                    holder = (FolderSelectDialog.ViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.list_item_folder, parent, false);
                    holder = new FolderSelectDialog.ViewHolder(dialog, convertView);
                    convertView.setTag(holder);
                    holder.checkBox.setOnClickListener(this);
                }

                MediaItem item = getItem(position);
                holder.nameView.setText(item.path);
                holder.checkBox.setChecked(item.selected);
                // The checkbox tag holds the item so onClick can find which entry was toggled.
                holder.checkBox.setTag(item);
                // only writable folders can be selected
                if(item.mediaType == 2){
                    File dir = new File((String)item.data);
                    if(dir.canWrite()) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                holder.iconView.setImageResource(item.index);
                return convertView;
            }

            @Override
            public void onClick(View v) {
                MediaItem item = (MediaItem)v.getTag();
                // Matches by identity: the clicked item toggles, every other item is cleared,
                // giving single selection.
                for(int i = 0 ; i < getCount() ; i++ ){
                    MediaItem i2 = getItem(i);
                    if(i2 == item) {
                        i2.selected = !i2.selected;
                    } else {
                        i2.selected = false;
                    }
                }
                notifyDataSetChanged();
            }
    }

    public interface FolderSelectDialogCallback {
            public void onFolderSelected(File dir);
    }

    /**
     * Caches the row's views, filled from the row by ButterKnife in the constructor.
     */
    public static class ViewHolder {
            ImageView iconView;
            TextView nameView;
            CheckBox checkBox;
            final FolderSelectDialog dialog;

            public ViewHolder(FolderSelectDialog dialog, View view) {
                this.dialog = dialog;
                ButterKnife.inject(this, view);
            }
    }
}
