package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile$MediaFileType;

/**
 * Lets the user browse folders from the storage root down and pick one image file, which is handed
 * to the callback as a File before the dialog closes.
 */
public class ImageFileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    
    private ImageFileSelectDialog$FolderSelectDialogCallback callback;
    private final String storageRoot = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    ListView listView;
    List<String> dirStack  = new ArrayList<String>();

    /**
     * The directory in "dir" is where browsing starts; its existing ancestors are pushed too, so
     * going back can climb above it.
     */
    public static ImageFileSelectDialog newInstance(String dir) {
        ImageFileSelectDialog frag = new ImageFileSelectDialog();
        Bundle args = new Bundle();
        args.putString("dir", dir);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dir;
        Bundle args = getArguments();
        if (args != null) {
            dir = args.getString("dir");
        } else {
            // Without arguments browsing starts at the external storage directory.
            dir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }
        // Must run before loadList, since the list is built from the last entry of dirStack.
        addPathChain(new File(dir));
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
                2130903091, null, false);
        // the name input of the shared layout is not used when picking an image
        layout.findViewById(R.id.new_folder_input).setVisibility(View.GONE);
        listView = ((ListView) layout.findViewById(android.R.id.list));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(2131624164);
        builder.setView(layout);
        // CANCELの処理
        builder.setNegativeButton(2131624120, null);

        Dialog dialog = builder.create();
        // Only the cancel button, the back key or picking a file can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        
        listView.setOnItemClickListener(this);
        loadList();
        
        return dialog;
    }
    
    // pushes the directory and its existing ancestors, root first
    private void addPathChain(File baseFile) {
        if (baseFile.exists()) {
            dirStack.add(0, baseFile.getAbsolutePath());
        }
        File parent = baseFile.getParentFile();
        if (parent != null) {
            addPathChain(parent);
        }
    }
    
    @Override
    public  void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaItem item = (MediaItem)listView.getItemAtPosition(position);
        // types: 1 storage root, 2 folder, 5 image file, 0 back to parent
        if (item.mediaType == 1 || item.mediaType == 2) {
            // A folder entry pushes its absolute path; the list is then rebuilt for the new top of
            // the stack.
            dirStack.add(toPath(item.data));
            loadList();
        }else if (item.mediaType == 5) {
            File file = new File((String)item.data);
            if (callback != null) {
                // The dialog is dismissed even when no callback is set.
                callback.onFolderSelected(file);
            }
            dismiss();
        }else if(item.mediaType == 0) {
            // Popping the last entry leaves the stack empty, and the next list then shows the root
            // view with the storage entry.
            if (dirStack.size() > 0) {
                dirStack.remove(dirStack.size() - 1);
            }
            loadList();
        }
    }

    public void setCallback(ImageFileSelectDialog$FolderSelectDialogCallback callback) {
        this.callback = callback;
    }

    private void loadList() {
        ImageFileSelectDialog$BuildListTask buildListTask = new ImageFileSelectDialog$BuildListTask(this, getActivity());
        buildListTask.execute();
    }
    
    private String toPath(Object object) {
        return (String)object;
    }

    /**
     * A null path means the top level: the storage entry if the medium is mounted, then the
     * contents of "/". Any other path starts with a back entry. Unreadable directories, where
     * listFiles returns null, add nothing more.
     */
    public List<MediaItem> listItems(List<MediaItem> list, final String path) {
        final File target;
        if (path == null) {
            final String mediaState = Environment
                    .getExternalStorageState();
            if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
                MediaItem item = new MediaItem(storageRoot
                        + getString(2131624106),
                        1, storageRoot);
                item.index = 2130837684;
                list.add(item);
            }
            target = new File("/");

        } else {
            target = new File(path);
            MediaItem item = new MediaItem(
                    getString(2131624104),
                    0, null);
            item.index = 2130837664;
            list.add(item);
        }
        File files[] = target.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    MediaItem item = new MediaItem(files[i].getName(),
                            2, files[i].getAbsolutePath());
                    item.index = 2130837680;
                    list.add(item);
                } else {
                    String filename = files[i].getName();
                    MediaFile$MediaFileType type = MediaFile.getFileType(filename);
                    // Files are kept only when their name maps to an image type; unknown
                    // extensions give a null type and are skipped.
                    if (type != null && MediaFile.isImageFileType(type.fileType)) {
                        MediaItem item = new MediaItem(filename, 5,
                                files[i].getAbsolutePath());
                        // A non-null name makes the adapter show the file itself as a thumbnail
                        // instead of a resource icon.
                        item.name = files[i].getAbsolutePath();
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }
    
}
