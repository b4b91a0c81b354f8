/*
 * Lets the user reorder, select and remove the tracks of one list, then save the result back to
 * its source: an index file, a stored playlist, or the current play order. onCreate turns the
 * fragment arguments into recyclerItem and starts the loader; PlaylistLoader then fills the
 * EditListAdapter in onLoadFinished. The list view built in onCreateView supports dragging by a
 * handle and a multi-choice action mode. Its actions collect checked rows from the adapter and
 * pass them to register tasks or dialogs. The options-menu save passes every adapter row to
 * commitItems, which replaces or deletes the source and then closes the activity.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.SearchCoverArt;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog.FolderSelectDialogCallback;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.db.PlaylistHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class EditPlaylistFragment extends BaseFragment implements
		LoaderCallbacks<SearchResult> {
	static final String TAG = EditPlaylistFragment.class
			.getSimpleName();

	/**
	 * Passed as the selector to each register task created in this class; its selectItems always
	 * answers null.
	 */
	ItemSelector itemSelector = new ItemSelector() {
		@Override
		public List<RecyclerItem> selectItems(RecyclerItem recyclerItem) {
			return null;
		}
	};

	/**
	 * Created once in onCreateView together with the root view; it holds the rows and each row's
	 * selected flag, which getCheckedItems and getCheckedTracks read.
	 */
	EditListAdapter adapter;

	/**
	 * Cached so that later onCreateView calls reuse the same view tree and adapter instead of
	 * inflating again.
	 */
	private View rootView;

	/**
	 * Wraps the source being edited; the type of its wrapped item (FileViewItem, PlaylistViewItem
	 * or PlayOrderRecyclerItem) decides how commitItems saves or deletes.
	 */
	private RecyclerItem recyclerItem;
	/**
	 * Non-null only while multi-choice mode is open; usesToolbarOffset and onDestroyActionMode
	 * clear it.
	 */
	ActionMode actionMode;

	/**
	 * The intent's extras become the arguments that onCreate reads ("type", "id", "isAudioStore",
	 * "extra"); an intent without extras gives null arguments, which selects the play-order
	 * source.
	 */
	public static EditPlaylistFragment newInstance(Intent intent) {
		EditPlaylistFragment fragment = new EditPlaylistFragment();
		Bundle args = intent.getExtras();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// A view can have only one parent, so the cached root is detached from its old container
		// before being returned again.
		if (rootView != null) {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(getLayoutId(), container, false);

			absListView = (DynamicListView) rootView
					.findViewById(android.R.id.list);
			// The header and footer are added as non-selectable rows, so list positions are one
			// ahead of adapter positions; both listeners below correct for this.
			absListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			absListView.setMultiChoiceModeListener(choiceModeListener);
			((ListView) absListView).addHeaderView(
					inflater.inflate(R.layout.fragment_playlist_header, null),
					null, false);
			((ListView) absListView).addFooterView(
					inflater.inflate(R.layout.commons_list_footer, null), null,
					false);
			((ListView) absListView).setFooterDividersEnabled(false);
			// Headers and footers are added before setAdapter, which older Android versions
			// require.
			adapter = new EditListAdapter(getActivity());

			absListView.setAdapter(adapter);
			((DynamicListView) absListView).enableDragAndDrop();
			((DynamicListView) absListView)
					.setDraggableManager(new TouchViewDraggableManager(R.id.drag_handle));
			((DynamicListView) absListView)
					.setOnItemMovedListener(new MyOnItemMovedListener());
			((DynamicListView) absListView)
					.setOnItemLongClickListener(new MyOnItemLongClickListener());
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A "PlaylistViewItem" source stores the "isAudioStore" flag in the item's selected flag,
		// and commitItems skips database writes when that flag is true. A "FileViewItem" source
		// takes its index file from "extra". When there is no "type" key, the current play order
		// is edited. A type other than these two leaves recyclerItem unset.
		if (getArguments() != null && getArguments().containsKey("type")) {
			String type = getArguments().getString("type");
			if ("PlaylistViewItem".equals(type)) {
				long id = getArguments().getLong("id");
				PlaylistViewItem canmDummyViewItem = new PlaylistViewItem(id,
						null, null, null);
				canmDummyViewItem.setSelected(getArguments().getBoolean(
						"isAudioStore"));
				recyclerItem = new RecyclerItem(canmDummyViewItem);
			} else if ("FileViewItem".equals(type)) {
				File file = (File) getArguments().getSerializable("extra");
				FileViewItem fileViewItem = new FileViewItem(null, file, 0);
				recyclerItem = new RecyclerItem(fileViewItem);
			}
		} else {
			PlayOrderRecyclerItem playOrderViewItem = new PlayOrderRecyclerItem();
			recyclerItem = new RecyclerItem(playOrderViewItem);
		}

		// Runs after recyclerItem is set, because onCreateLoader hands that item to
		// PlaylistLoader.
		initLoaderOnce();
	}

	public int getLayoutId() {
		return R.layout.fragment_edit_playlist;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first replaces any items other parts of the screen added, so only the playlist
		// menu shows.
		menu.clear();
		menuInflater.inflate(R.menu.playlist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save passes every row in its current order, checked or not, and leaves result false.
		// menu_cancel opens the playlist register options for all rows and does not discard
		// anything.
		int id = item.getItemId();
		boolean result = false;
		if (id == R.id.menu_playlist_choiceall) {
			checkAll();
			result = true;
		} else if (id == R.id.menu_playlist_save) {
			commitItems(getTracker());
		} else if (id == R.id.menu_cancel) {
			List<RecyclerItem> items = getTracker();
			if (items.size() > 0) {
				showPlaylistOptions(items.toArray(new RecyclerItem[0]));
			}
			result = true;
		}
		return result;
	}

	@Override
	public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
		// The progress dialog stays up until onLoadFinished or onLoaderReset hides it; forceLoad
		// starts the load at once.
		this.showProgressDialog();
		PlaylistLoader loader = new PlaylistLoader(this, recyclerItem);
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<SearchResult> loader, SearchResult result) {
		this.hideProgressDialog();

		// The loaded rows replace the adapter's contents completely, so edits made before a reload
		// are lost.
		adapter.clear();
		adapter.addAll(result.extras);

		adapter.notifyDataSetChanged();

	}

	@Override
	public void onLoaderReset(Loader<SearchResult> loader) {
		this.hideProgressDialog();
	}

	@Override
	public boolean usesToolbarOffset() {
		// Closes an open action mode and reports true; reports false when none is open.
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			return true;
		}
		return false;
	}

	/**
	 * Lets the anonymous task subclasses below close the host activity once they report a result.
	 */
	final void finishActivity() {
		getActivity().finish();
	}

	/**
	 * save; an empty list deletes the playlist
	 */
	public void commitItems(List<RecyclerItem> items) {
		// For a file or the play order, saving runs as a task and the activity closes only in
		// showResult. For a stored playlist, replacePlaylistItems runs directly and the activity
		// closes immediately. A null list is handled like an empty one.
		if (items != null && items.size() > 0) {
			if (recyclerItem.getItem() instanceof FileViewItem) {
				File file = (File) ((FileViewItem) recyclerItem.getItem())
						.getData();
				new RegisterPlaylistTask(getActivity(), itemSelector, null,
						file, RegisterType.Replace) {

					@Override
					protected void showResult(String msg) {
						super.showResult(msg);
						finishActivity();
					}

				}.execute(items.toArray(new RecyclerItem[0]));
			} else if (recyclerItem.getItem() instanceof PlaylistViewItem) {
				PlaylistViewItem playlistViewItem = (PlaylistViewItem) recyclerItem
						.getItem();
				if (!playlistViewItem.isSelected()) {
					PlaylistHelper.replacePlaylistItems(getActivity(),
							playlistViewItem.getId(),
							items.toArray(new RecyclerItem[0]));
				}
				finishActivity();
			} else if (recyclerItem.getItem() instanceof PlayOrderRecyclerItem) {
				new RegisterPlayOrderTask(getActivity(), itemSelector, null,
						RegisterType.Replace) {

					@Override
					protected void showResult(String msg) {
						super.showResult(msg);
						finishActivity();
					}

				}.execute(items.toArray(new RecyclerItem[0]));
			}
		} else {
			// The result of File.delete is ignored, so the activity closes even if the file could
			// not be removed.
			if (recyclerItem.getItem() instanceof FileViewItem) {
				File file = (File) ((FileViewItem) recyclerItem.getItem())
						.getData();
				if (file.exists()) {
					file.delete();
				}
				finishActivity();
			} else if (recyclerItem.getItem() instanceof PlaylistViewItem) {
				PlaylistViewItem playlistViewItem = (PlaylistViewItem) recyclerItem
						.getItem();
				if (!playlistViewItem.isSelected()) {
					// The playlist's item rows are removed by f_playlist_id first, then the
					// playlist row itself by its id URI.
					getActivity()
							.getContentResolver()
							.delete(PlaylistContentProvider.playlistItemUri,
									"f_playlist_id = ?",
									new String[] { String
											.valueOf(playlistViewItem.getId()) });

					getActivity()
							.getContentResolver()
							.delete(ContentUris
									.withAppendedId(
											PlaylistContentProvider.playlistUri,
											playlistViewItem.getId()), null,
									null);
				}
				finishActivity();
			} else if (recyclerItem.getItem() instanceof PlayOrderRecyclerItem) {
				// All play-order rows are deleted, then MediaPlayerService receives the "reset"
				// action so playback state matches the emptied order.
				getActivity().getContentResolver().delete(
						PlayOrderContentProvider.playOrderUri, null, null);
				Intent intent = new Intent(getActivity(),
						MediaPlayerService.class);
				intent.setAction("reset");
				getActivity().startService(intent);
				finishActivity();
			}
		}
	}

	/**
	 * playlist options
	 * 
	 * @param items
	 */
	public void showPlaylistOptions(final RecyclerItem[] items) {
		// The pattern gives twelve digits, so the proposed name is "playlist", twelve digits, then
		// ".index"; two saves in the same minute propose the same name.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm",
				Locale.US);
		CharSequence[] seq = new CharSequence[2];
		seq[0] = getString(R.string.menu_playlist_playlist_register);
		seq[1] = getString(R.string.menu_playlist_playlist_file_register);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(seq, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choice 0 replaces the play order with the items. Choice 1 asks for a file in the
				// playlist directory and overwrites it with the items (RegisterType.Replace).
				if (which == 0) {
					new RegisterPlayOrderTask(getActivity(), itemSelector,
							null, RegisterType.Replace) {

						@Override
						protected void showResult(String msg) {
							super.showResult(msg);
							refresh();
						}

					}.execute(items);

				} else if (which == 1) {
					String filename = "playlist" + sdf.format(new Date())
							+ ".index";
					IndexFileSelectDialog dialog2 = IndexFileSelectDialog
							.newInstance(Environments.getPlaylistDir(
									getActivity()).getAbsolutePath(), filename);
					dialog2.show(getFragmentManager(), "dialog");
					dialog2.setCallback(new FolderSelectDialogCallback() {

						@Override
						public void onFolderSelected(File file) {
							new RegisterPlaylistTask(getActivity(),
									itemSelector, null, file,
									RegisterType.Replace) {

								@Override
								protected void showResult(String msg) {
									super.showResult(msg);
									refresh();
								}

							}.execute(items);
						}
					});
				}
			}

		});
		builder.create().show();
	}

	/**
	 * Replaces the play order with the checked items. If the task reports an empty message and the
	 * host is SubMainActivity, that activity closes; otherwise refresh runs.
	 */
	public void replaceItems(final RecyclerItem[] items) {
		new RegisterPlayOrderTask(getActivity(), itemSelector, null,
				RegisterType.Replace) {

			@Override
			protected void showResult(String msg) {
				super.showResult(msg);
				if (MiscUtils.isEmpty(msg)
						&& getActivity() instanceof SubMainActivity) {
					getActivity().finish();
				} else {
					refresh();
				}
			}

		}.execute(items);
	}

	/**
	 * Choices 0 and 1 add or insert the items into the play order. Choice 2 appends them to a
	 * chosen index file with RegisterType.Add, unlike showPlaylistOptions, which replaces the
	 * file.
	 */
	public void showInsertOptions(final RecyclerItem[] items) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm",
				Locale.US);
		CharSequence[] seq = new CharSequence[3];
		seq[0] = getString(R.string.menu_playlist_add);
		seq[1] = getString(R.string.menu_playlist_insert);
		seq[2] = getString(R.string.menu_playlist_file_register);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(seq, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0 || which == 1) {
					new RegisterPlayOrderTask(getActivity(), itemSelector,
							null, which == 0 ? RegisterType.Add
									: RegisterType.Insert) {

						@Override
						protected void showResult(String msg) {
							super.showResult(msg);
							refresh();
						}

					}.execute(items);
				} else if (which == 2) {
					String filename = "playlist" + sdf.format(new Date())
							+ ".index";
					IndexFileSelectDialog dialog2 = IndexFileSelectDialog
							.newInstance(Environments.getPlaylistDir(
									getActivity()).getAbsolutePath(), filename);
					dialog2.show(getFragmentManager(), "dialog");
					dialog2.setCallback(new FolderSelectDialogCallback() {

						@Override
						public void onFolderSelected(File file) {
							new RegisterPlaylistTask(getActivity(),
									itemSelector, null, file,
									RegisterType.Add) {

								@Override
								protected void showResult(String msg) {
									super.showResult(msg);
									refresh();
								}

							}.execute(items);
						}
					});
				}
			}

		});
		builder.create().show();
	}

	/**
	 * Has no body here, so the task callbacks that call it leave the list unchanged.
	 */
	public void refresh() {
	}

	/**
	 * Caps the list view's checked count at the number of adapter rows; for example, 5 checked
	 * positions with 4 rows gives 4.
	 */
	public int getCheckedCount() {
		int count = absListView.getCheckedItemCount();
		int acount = adapter.getCount();
		if (count <= acount) {
			return count;
		}
		return acount;
	}

	public void checkAll() {
		// ListView's count includes the header and footer rows, so the loop also reaches those
		// positions.
		int count = absListView.getCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				absListView.setItemChecked(i, true);
			}
		}
	}

	/**
	 * Collects every adapter row in the adapter's current order; commitItems saves exactly this
	 * list.
	 */
	public List<RecyclerItem> getTracker() {
		List<RecyclerItem> items = new ArrayList<RecyclerItem>();
		for (int i = 0; i < adapter.getCount(); i++) {
			RecyclerItem item = adapter.getRecyclerItem(i);
			items.add(item);
		}
		return items;
	}

	/**
	 * Reads each row's selected flag, not the list view's checked positions; choiceModeListener
	 * keeps that flag in step with the list view.
	 */
	public RecyclerItem[] getCheckedItems() {
		List<RecyclerItem> items = new ArrayList<RecyclerItem>();
		for (int i = 0; i < adapter.getCount(); i++) {
			RecyclerItem item = adapter.getRecyclerItem(i);
			if (item.isSelected()) {
				items.add(item);
			}
		}
		return items.toArray(new RecyclerItem[0]);
	}

	public ITrack[] getCheckedTracks() {
		List<ITrack> items = new ArrayList<ITrack>();
		for (int i = 0; i < adapter.getCount(); i++) {
			RecyclerItem item = adapter.getRecyclerItem(i);
			if (item.isSelected()) {
				// Every selected row's wrapped item must implement ITrack, or this cast throws
				// ClassCastException.
				items.add((ITrack) item.getItem());
			}
		}
		return items.toArray(new ITrack[0]);
	}

	/**
	 * Removes rows from the adapter only; nothing is stored until commitItems runs. The toast
	 * reports targets.length.
	 */
	final void removeItems(RecyclerItem[] targets) {
		for (int i = 0, c = targets.length; i < c; i++) {
			RecyclerItem recyclerItem = targets[i];
			LogUtil.debug(TAG, i + " : " + recyclerItem.getTitle());
			adapter.remove(recyclerItem);
		}
		Toast.makeText(getActivity(), getString(R.string.msg_removed_count, Integer.toString(targets.length)), Toast.LENGTH_SHORT).show();
	}

	private MultiChoiceModeListener choiceModeListener = new MultiChoiceModeListener() {

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// the list has a header view in front of the adapter items
			int i = position - 1;
			// The list view has already updated its count when this callback runs, so checking a
			// third row titles the mode with 3.
			int count = getCheckedCount();
			if (checked) {
				adapter.setItemChecked(i, checked);
				mode.setTitle(getResources().getQuantityString(
						R.plurals.playlist_choice, count, count));
			} else {
				adapter.uncheckItem(i);
				mode.setTitle(getResources().getQuantityString(
						R.plurals.playlist_choice, count, count));
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Kept so that usesToolbarOffset can close the mode from outside.
			actionMode = mode;
			getActivity().getMenuInflater().inflate(
					R.menu.playlist_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Each action finishes the mode, and onDestroyActionMode then clears the selection;
			// the method always returns false.
			switch (item.getItemId()) {
			case R.id.menu_tag_edit:
				ITrack[] targets = getCheckedTracks();
				String[] uris = new String[targets.length];
				for (int i = 0; i < targets.length; i++) {
					uris[i] = targets[i].getPath();
				}

				Intent intent = new Intent(getActivity(), EditTagActivity.class);
				// Passes the file path of each checked track under "key.target.uris"; request code
				// 0.
				intent.putExtra("key.target.uris", uris);
				startActivityForResult(intent, 0);
				adapter.clearSelection();
				mode.finish();
				break;
			case R.id.menu_coverart_update: {
				SearchCoverArt task = new SearchCoverArt(getActivity()) {

					@Override
					protected void onTrackUpdated(ITrack track) {
						super.onTrackUpdated(track);
						// notifyDataSetChanged must run on the UI thread, so the refresh is posted
						// there.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}

						});
					}

				};
				ITrack[] tracks = getCheckedTracks();
				task.execute(tracks);
				adapter.clearSelection();
				mode.finish();
				break;
			}
			case R.id.menu_add_playlist: {
				RecyclerItem[] items = getCheckedItems();
				if (items != null && items.length > 0) {
					showInsertOptions(items);
				}
				adapter.clearSelection();
				mode.finish();
				break;
			}
			case R.id.menu_replace_playlist:
				RecyclerItem[] items = getCheckedItems();
				if (items != null && items.length > 0) {
					replaceItems(items);
				}
				adapter.clearSelection();
				mode.finish();
				break;
			case R.id.remove_playlist:
				// Targets are read before clearSelection and mode.finish, which would otherwise
				// reset the selected flags that getCheckedItems relies on.
				RecyclerItem[] targets3 = getCheckedItems();
				adapter.clearSelection();
				mode.finish();
				removeItems(targets3);
				break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			adapter.clearSelection();
		}
	};

	private class MyOnItemMovedListener implements OnItemMovedListener {
		@Override
		public void onItemMoved(int originalPosition, int newPosition) {
			// Only logs the move, naming the item now found at newPosition in the adapter.
			LogUtil.debug(
					TAG,
					String.format("'%1$s' moved to position %2$s",
							adapter.getRecyclerItem(newPosition),
							newPosition));
		}
	}

	private class MyOnItemLongClickListener implements OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View arg1,
				int position, long id) {
			// the list has a header view in front of the adapter items
			position -= ((ListView) parent).getHeaderViewsCount();
			// Returns true in every case, so the long press is consumed even when no drag starts.
			if (absListView != null
					&& adapter.getRecyclerItem(position) != null) {
				((DynamicListView) absListView).startDragging(position);
			}
			return true;
		}

	}
}
