/*
 * Shows a dialog that lets the user browse storage one folder at a time and pick one image file,
 * which goes to a callback before the dialog closes. dirStack holds absolute paths from the
 * filesystem root down, and its last entry is the folder on screen. An empty stack means the top
 * level: "/" plus the external storage entry when it is mounted. Every tap that changes the stack
 * calls loadList. That starts a BuildListTask, which lists and sorts the top folder off the UI
 * thread through listItems, then sets a new FileItemAdapter on listView on the UI thread.
 */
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
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;

public class ImageFileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    
    /**
     * Receives the picked file; may stay null, in which case a pick only closes the dialog.
     */
    private ImageFileSelectDialog.FolderSelectDialogCallback callback;
    /**
     * Read once when the fragment object is built; it becomes the data of the top-level storage
     * entry.
     */
    private final String storageRoot = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    ListView listView;
    /**
     * Changed only on the UI thread and read by BuildListTask on its worker thread; e.g. ["/",
     * "/storage", "/storage/emulated"] shows /storage/emulated with a back entry.
     */
    List<String> dirStack  = new ArrayList<String>();

    /**
     * The start folder travels in the fragment arguments under "dir" and is read back in
     * onCreateDialog.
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
            // Without arguments the browse starts at the external storage root.
            dir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }
        // Seeding the stack with every level lets the back entry climb above the start folder, one
        // level per tap.
        addPathChain(new File(dir));
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
                R.layout.dialog_file_select, null, false);
        // the name input of the shared layout is not used when picking an image
        layout.findViewById(R.id.new_folder_input).setVisibility(View.GONE);
        listView = ((ListView) layout.findViewById(android.R.id.list));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_select_file);
        builder.setView(layout);
        // CANCELの処理
        builder.setNegativeButton(R.string.btn_cancel, null);

        Dialog dialog = builder.create();
        // Outside touches do not close it; only cancel, the back key or an image pick do.
        dialog.setCanceledOnTouchOutside(false);
        
        // The task fills the list later, so the dialog first appears with an empty list.
        listView.setOnItemClickListener(this);
        loadList();
        
        return dialog;
    }
    
    // pushes the directory and its existing ancestors, root first
    private void addPathChain(File baseFile) {
        // Recursion runs from child to parent and inserts each existing level at index 0, which is
        // why the root lands first: /storage/emulated/0/Pictures yields "/", "/storage",
        // "/storage/emulated", "/storage/emulated/0", then the Pictures path. A missing start
        // folder is skipped, but its existing ancestors are still added.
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
        // For storage, folder and image entries, data holds an absolute path; the back entry has
        // null data.
        MediaItem item = (MediaItem)listView.getItemAtPosition(position);
        // types: 1 storage root, 2 folder, 5 image file, 0 back to parent
        if (item.mediaType == 1 || item.mediaType == 2) {
            dirStack.add(toPath(item.data));
            loadList();
        }else if (item.mediaType == 5) {
            File file = new File((String)item.data);
            if (callback != null) {
                // Called with the image's absolute path, on the UI thread, before the dismiss.
                callback.onFolderSelected(file);
            }
            dismiss();
        }else if(item.mediaType == 0) {
            // The size check keeps a pop from failing on an empty stack. Trace: ["/", "/storage"]
            // becomes ["/"], which lists "/" with a back entry; another back gives [], the top
            // level without one.
            if (dirStack.size() > 0) {
                dirStack.remove(dirStack.size() - 1);
            }
            loadList();
        }
    }

    public void setCallback(ImageFileSelectDialog.FolderSelectDialogCallback callback) {
        this.callback = callback;
    }

    private void loadList() {
        // Each call builds a fresh task, and that task builds a fresh adapter.
        ImageFileSelectDialog.BuildListTask buildListTask = new ImageFileSelectDialog.BuildListTask(this, getActivity());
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
            // Top level: the storage entry, labelled with its path plus a suffix, is added only
            // when storage is mounted, then the contents of "/" follow.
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
                    MediaFile.MediaFileType type = MediaFile.getFileType(filename);
                    // Only files that MediaFile classes as images are listed; a null type drops
                    // the file.
                    if (type != null && MediaFile.isImageFileType(type.fileType)) {
                        MediaItem item = new MediaItem(filename, 5,
                                files[i].getAbsolutePath());
                        // The adapter loads a thumbnail from name when it is non-null and
                        // otherwise draws the index drawable, so this line decides how the row is
                        // drawn.
                        item.name = files[i].getAbsolutePath();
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
    	final ImageFileSelectDialog dialog;

    	public BuildListTask(ImageFileSelectDialog dialog, Context context) {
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
    				// The key is the type digit joined to the display text and compared as a
    				// string, case-sensitively: the back entry "0..." comes first, then "1..."
    				// storage, and among folders "2Zeta" sorts before "2alpha", both before
    				// "5a.jpg".
    				return (mediaitem.mediaType + mediaitem.path).compareTo(mediaitem1.mediaType + mediaitem1.path);
    			}
    		});
    		return list1;
    	}

    	protected void showList(List<MediaItem> list) {
    		// Runs on the UI thread; the progress dialog from onPreExecute closes before the new
    		// adapter replaces any earlier one.
    		progressDialog.dismiss();
    		ImageFileSelectDialog.FileItemAdapter fileitemadapter = new ImageFileSelectDialog.FileItemAdapter(dialog, context, list);
    		dialog.listView.setAdapter(fileitemadapter);
    	}
    }

    /**
     * ArrayAdapter gets -1 as its row layout because getView inflates its own.
     */
    public static class FileItemAdapter extends ArrayAdapter<MediaItem> {

    	private LayoutInflater inflater;
    	private DisplayImageOptions options;
    	final ImageFileSelectDialog dialog;

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ImageFileSelectDialog.ViewHolder viewholder;
    		// Recycled rows carry their holder in the view tag, so the view lookups happen once
    		// per row view.
    		if (convertView != null)
    			viewholder = (ImageFileSelectDialog.ViewHolder) convertView.getTag();
    		else {
    			convertView = inflater.inflate(R.layout.cloud_information, parent, false);
    			viewholder = new ImageFileSelectDialog.ViewHolder(dialog, convertView);
    			convertView.setTag(viewholder);
    		}
    		MediaItem mediaitem = (MediaItem) getItem(position);
    		viewholder.textName.setText(mediaitem.path);
    		// A recycled row may still be loading the previous item's image; cancelling keeps that
    		// image from landing on this row.
    		ImageLoader.getInstance().cancelDisplayTask(viewholder.imageIcon);
    		if (mediaitem.name != null) {
    			File file = new File(mediaitem.name);
    			Uri uri = Uri.fromFile(file);
    			ImageLoader.getInstance().displayImage(uri.toString(), viewholder.imageIcon, options);
    		} else {
    			viewholder.imageIcon.setImageResource(mediaitem.index);
    		}
    		return convertView;
    	}

    	public FileItemAdapter(ImageFileSelectDialog dialog, Context context, List list) {
    		super(context, -1, list);
    		this.dialog = dialog;
    		inflater = LayoutInflater.from(context);
    		// Thumbnails are cached in memory and on disk and rotated per EXIF. RGB_565 decoding
    		// takes 2 bytes per pixel against ARGB_8888's 4.
    		options = (new DisplayImageOptions.Builder())
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
    	}
    }

    /**
     * Implemented by the caller and set through setCallback; it gets the picked image file.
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
    	final ImageFileSelectDialog dialog;

    	public ViewHolder(ImageFileSelectDialog dialog, View view) {
    		super();
    		this.dialog = dialog;
    		ButterKnife.inject(this, view);
    	}
    }
}
