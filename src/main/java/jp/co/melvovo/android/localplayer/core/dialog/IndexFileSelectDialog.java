/*
 * Shows a dialog for choosing the folder and name of an index file, and hands the resulting File
 * to a callback when OK is pressed. dirStack holds absolute paths from the root down; its last
 * entry is the folder on screen. Each tap pushes or pops the stack and calls loadList, whose
 * BuildListTask lists folders and existing .index files off the UI thread, then sets a
 * FileItemAdapter. Tapping an existing index file only copies its name into the name field. On OK,
 * getTargetFolder picks the folder and buildFileName forces the index extension; the callback is
 * skipped when no folder results.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import java.util.Collections;
import java.util.Comparator;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;

public class IndexFileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {
   
    /**
     * Package-private and may be null; OK then builds the file but reports nothing.
     */
    IndexFileSelectDialog.FolderSelectDialogCallback callback;
    private final String storageRoot = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    ListView listView;
    List<String> dirStack  = new ArrayList<String>();
    /**
     * Name field of the shared layout; on OK its text, not the list, decides the file name.
     */
    private EditText nameInput;
    
    /**
     * title is stored under "filename"; onCreateDialog strips its extension before showing it.
     */
    public static IndexFileSelectDialog newInstance(String dir, String title) {
        IndexFileSelectDialog frag = new IndexFileSelectDialog();
        Bundle args = new Bundle();
        args.putString("dir", dir);
        args.putString("filename", title);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dir;
        String filename;
        Bundle args = getArguments();
        if (args != null) {
            dir = args.getString("dir");
            filename = args.getString("filename");
            filename = FileUtil.removeExtension(filename);
        } else {
            // Without arguments, the name is "playlist" plus a 12-digit year-to-minute stamp, and
            // the folder is the one Environments.getPlaylistDir returns. Locale.US keeps the
            // stamp's digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            Date now = new Date();
            filename = "playlist"+sdf.format(now);
            dir = Environments.getPlaylistDir(getActivity()).getAbsolutePath();
        }
        // Seeding the stack with every level lets the back entry climb above the start folder.
        addPathChain(new File(dir));
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
                R.layout.dialog_file_select, null, false);
        nameInput = ((EditText) layout
                .findViewById(R.id.new_folder_input));
        listView = ((ListView) layout.findViewById(android.R.id.list));
        nameInput.setText(filename);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_select_file);
        builder.setView(layout);
        // OKの箇所
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        // getTargetFolder returns null when the shown folder is not writable or
                        // the stack is empty. File accepts a null parent, so targetFile is still
                        // built, but the callback is skipped; the dialog closes either way.
                        File dir = getTargetFolder();
                        File targetFile = new File(dir, buildFileName());
                        if (callback != null && dir != null) {
                            callback.onFolderSelected(targetFile);
                        }
                    }
                });
        // CANCELの処理
        builder.setNegativeButton(R.string.btn_cancel, null);

        Dialog dialog = builder.create();
        // Outside touches do not close it; only OK, cancel or the back key do.
        dialog.setCanceledOnTouchOutside(false);
        
        // The list is filled later by the task, so the dialog first appears with an empty list.
        listView.setOnItemClickListener(this);
        loadList();
        
        return dialog;
    }
    
    // pushes the directory and its existing ancestors, root first
    private void addPathChain(File baseFile) {
        // Recursion runs from child to parent and inserts each existing level at index 0:
        // /sdcard/Playlists gives "/", "/sdcard", then "/sdcard/Playlists" when all exist. A
        // missing start folder is skipped, but its ancestors are kept.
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
        // For storage, folder and index entries, data holds an absolute path; the back entry has
        // null data.
        MediaItem item = (MediaItem)listView.getItemAtPosition(position);
        // types: 1 storage root, 2 folder, 3 index file, 0 back to parent
        if (item.mediaType == 1 || item.mediaType == 2) {
            dirStack.add(toPath(item.data));
            loadList();
        }else if (item.mediaType == 3) {
            File file = new File((String)item.data);
            // The dialog stays open: the chosen file's name, minus extension, goes into the field,
            // and OK then targets that name in the folder getTargetFolder picks.
            nameInput.setText(FileUtil.removeExtension(file.getName()));
            Toast toast = Toast.makeText(getActivity(), R.string.msg_index_file_selected, Toast.LENGTH_SHORT);
            toast.show();
        }else if(item.mediaType == 0) {
            // The size check keeps a pop from failing on an empty stack; popping the last entry
            // makes the next load show the top level.
            if (dirStack.size() > 0) {
                dirStack.remove(dirStack.size() - 1);
            }
            loadList();
        }
    }
    
    // ensures the entered name carries the index extension
    final String buildFileName() {
        // The result depends on the extension FileUtil reports. With none, ".index" is appended,
        // so "mix" becomes "mix.index". "index" in any case is kept as typed. Any other extension
        // has every occurrence of its text in the name replaced by "INDEX".
        String title = nameInput.getText().toString();
        String ext = FileUtil.getExtension(title);
        if (MiscUtils.isEmpty(ext)) {
            title += ".index";
        }else if(!ext.toUpperCase(Locale.US).equals("INDEX")){
            title = title.replace(ext, "INDEX");
        }
        return title;
    }

    public void setCallback(IndexFileSelectDialog.FolderSelectDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Scans every row the list currently holds and returns those whose selected flag is set, in
     * list order.
     */
    public final List<MediaItem> getSelectedItems() {
        List<MediaItem> list = new ArrayList<MediaItem>();
        for (int i = 0; i < listView.getCount(); i++) {
            MediaItem item = (MediaItem)listView.getItemAtPosition(i);
            if (item.selected) {
                list.add(item);
            }
        }
        return list;
    }
    
    /**
     * A selected row's path comes first; otherwise the shown folder if it is writable; otherwise
     * null, as at the top level with an empty stack.
     */
    final File getTargetFolder() {
        File dir;
        final List<MediaItem> items = getSelectedItems();
        if (items.size() > 0) {
            MediaItem item = items.get(0);
            dir = new File((String)item.data);
        }else {
            if (dirStack.size() > 0) {
                String path = dirStack.get((dirStack.size() - 1));
                dir = new File(path);
                if (dir.canWrite()) {
                    return dir;
                }
            }
            dir = null;
        }
        return dir;
    }

    private void loadList() {
        // Each call builds a fresh task, and that task builds a fresh adapter.
        IndexFileSelectDialog.BuildListTask buildListTask = new IndexFileSelectDialog.BuildListTask(this, getActivity());
        buildListTask.execute();
    }
    
    private String toPath(Object object) {
        return (String)object;
    }

    /**
     * Runs on the task's worker thread; appends entries to the given list and returns that same
     * list.
     */
    public List<MediaItem> listItems(List<MediaItem> list, final String path) {
        final File target;
        if (path == null) {
            final String mediaState = Environment
                    .getExternalStorageState();
            // Top level: the storage entry is added only when storage is mounted, then the
            // contents of "/" follow.
            if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
                MediaItem item = new MediaItem(storageRoot
                        + getString(R.string.trak_sd_folder),
                        1, storageRoot);
                item.index = R.drawable.folder_sd;
                list.add(item);
            }
            target = new File("/");

        } else {
            target = new File(path);
            // Inside a folder the first entry is the back entry, type 0 with no path.
            MediaItem item = new MediaItem(
                    getString(R.string.trak_away_folder),
                    0, null);
            item.index = R.drawable.ic_info_black_24dp;
            list.add(item);
        }
        // listFiles gives null for an unreadable or non-directory path, leaving only the entry
        // added above.
        File files[] = target.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    MediaItem item = new MediaItem(files[i].getName(),
                            2, files[i].getAbsolutePath());
                    item.index = R.drawable.folder_close;
                    list.add(item);
                } else {
                    String filename = files[i].getName();
                    String ext = FileUtil.getExtension(filename);
                    // The extension check ignores case, so "Mix.Index" is listed, titled without
                    // its extension, with type 3 and the playlist icon.
                    if ("INDEX".equals(ext.toUpperCase(Locale.US))) {
                        String title = FileUtil.removeExtension(filename);
                        MediaItem item = new MediaItem(title, 3,
                                files[i].getAbsolutePath());
                        item.index = R.drawable.icons_playlist;
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }
    

    /**
     * onPreExecute shows a non-cancelable progress dialog, doInBackground builds the sorted list,
     * and onPostExecute installs the adapter. The task keeps the dialog and activity for that
     * whole span.
     */
    public static class BuildListTask extends AsyncTask<Void, Integer, List<MediaItem>> {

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

    	public BuildListTask(IndexFileSelectDialog dialog, Context context) {
    		super();
    		this.dialog = dialog;
    		this.context = context;
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		progressDialog = new ProgressDialog(context);
    		progressDialog.setMessage(dialog.getString(R.string.lbl_query));
    		progressDialog.setProgressStyle(0);
    		progressDialog.setCancelable(false);
    		progressDialog.show();
    	}

    	protected List<MediaItem> buildList(Void... params) {
    		List list;
    		list = new ArrayList();
    		String s = null;
    		// Path of the folder on top of the stack, or null for the top level.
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
    				// The key is the type digit joined to the display text, compared as a
    				// case-sensitive string: the back entry "0..." first, then "1..." storage,
    				// then folders such as "2Rock" before "2jazz", then index titles such as
    				// "3mix".
    				return (mediaitem.mediaType + mediaitem.path).compareTo(mediaitem1.mediaType + mediaitem1.path);
    			}
    		});
    		return list1;
    	}

    	protected void showList(List<MediaItem> list) {
    		// Runs on the UI thread; the progress dialog closes before the new adapter replaces
    		// any earlier one.
    		progressDialog.dismiss();
    		IndexFileSelectDialog.FileItemAdapter fileitemadapter = new IndexFileSelectDialog.FileItemAdapter(dialog, context, list);
    		dialog.listView.setAdapter(fileitemadapter);
    	}
    }

    /**
     * Rows show only the drawable in index; no images are loaded, so recycled rows need no
     * cancelling.
     */
    public static class FileItemAdapter extends ArrayAdapter<MediaItem> {

    	private LayoutInflater inflater;
    	final IndexFileSelectDialog dialog;

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		IndexFileSelectDialog.ViewHolder viewholder;
    		// Recycled rows carry their holder in the view tag, so the view lookups happen once
    		// per row view.
    		if (convertView != null)
    			viewholder = (IndexFileSelectDialog.ViewHolder) convertView.getTag();
    		else {
    			convertView = inflater.inflate(R.layout.cloud_information, parent, false);
    			viewholder = new IndexFileSelectDialog.ViewHolder(dialog, convertView);
    			convertView.setTag(viewholder);
    		}
    		MediaItem mediaitem = (MediaItem) getItem(position);
    		viewholder.textName.setText(mediaitem.path);
    		viewholder.imageIcon.setImageResource(mediaitem.index);
    		return convertView;
    	}

    	public FileItemAdapter(IndexFileSelectDialog dialog, Context context, List list) {
    		// ArrayAdapter gets -1 as its row layout because getView inflates its own.
    		super(context, -1, list);
    		this.dialog = dialog;
    		inflater = LayoutInflater.from(context);
    	}
    }

    /**
     * Gets the target on OK, the chosen folder joined with the built name; nothing here creates
     * the file.
     */
    public interface FolderSelectDialogCallback {

    	void onFolderSelected(File file);
    }

    /**
     * Fields are package-private so the injector class can fill them from the row view.
     */
    public static class ViewHolder {
    	ImageView imageIcon;
    	TextView textName;
    	final IndexFileSelectDialog dialog;

    	public ViewHolder(IndexFileSelectDialog dialog, View view) {
    		super();
    		this.dialog = dialog;
    		ButterKnife.inject(this, view);
    	}
    }
}
