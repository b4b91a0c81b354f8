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
import jp.co.melvovo.android.localplayer.media.MediaFile$MediaFileType;

/**
 * Browses folders from the filesystem root and returns one writable folder through the callback.
 */
public class FolderSelectDialog extends DialogFragment
        implements AdapterView.OnItemClickListener {
    ListView listView;
    FolderSelectDialog$FolderSelectDialogCallback callback;
    private final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() ;

    /**
     * Navigation history: the last entry is the folder being shown, and an empty stack means the
     * top level.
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
                // Nothing is reported when no folder qualifies, but the dialog still closes.
                if (callback != null && dir != null) {
                    callback.onFolderSelected(dir);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = builder.create();
        // Prevents an accidental outside tap from closing the dialog and losing the navigation
        // state.
        dialog.setCanceledOnTouchOutside(false);

        listView.setOnItemClickListener(this);

        // Must run after the listener is set and listView exists, because the task fills listView
        // asynchronously.
        reloadList();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Type 1 is the storage root, 2 a folder, 0 the parent entry, and 5 an audio file. Type 5
        // entries do nothing here.
        MediaItem item = (MediaItem)listView.getItemAtPosition(position);
        // 1: storage root, 2: folder, 0: parent folder
        if(item.mediaType == 1 || item.mediaType == 2){
            pathStack.add(toPathString(item.data));
            reloadList();
        } else if(item.mediaType == 0){
            // The guard keeps a parent entry on an empty stack from throwing.
            if(pathStack.size() > 0){
                pathStack.remove(pathStack.size() - 1);
            }
            reloadList();
        }
    }

    public void setCallback(FolderSelectDialog$FolderSelectDialogCallback callback){
        this.callback = callback;
    }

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
     * A ticked folder wins. Otherwise the current folder is used, but only if it is writable. When
     * neither applies, the result is null.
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
        FolderSelectDialog$BuildListTask task = new FolderSelectDialog$BuildListTask(this, getActivity());
        task.execute();
    }

    private String toPathString(Object data) {
        return (String) data;
    }

    /**
     * Adds to the given list and returns it. A null path lists "/" and adds a storage-root entry
     * only while external storage is mounted; any other path starts with a parent entry.
     */
    public List<MediaItem> listItems(List<MediaItem> items, String path) {
        if (path != null) {
            MediaItem item = new MediaItem(getString(R.string.trak_away_folder), 0, null);
            item.index = R.drawable.folder_up;
            items.add(item);
        } else {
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
        // listFiles returns null for unreadable paths, which leaves only the header entries.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if(files[i].isDirectory()){
                    /*フォルダ*/
                    MediaItem item = new MediaItem(files[i].getName(), 2, files[i].getAbsolutePath());
                    item.index = R.drawable.folder_close;
                    items.add(item);
                } else {
                    MediaFile$MediaFileType fileType = MediaFile.getFileType(file.getName());
                    // Files are kept only when their name maps to an audio type.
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
}
