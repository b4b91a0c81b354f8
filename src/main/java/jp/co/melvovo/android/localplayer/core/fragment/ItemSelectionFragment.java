/*
 * Manages multi-selection over a recycler list through ItemSelectionSupport and a toolbar action
 * mode, then turns the selected items into media operations. These include play actions, adding to
 * or replacing the play order, writing playlist files, tag editing, cover-art search, cache
 * deletion and rating. Subclasses supply the tracker, the selection support, the adapter and the
 * item selector. startSelection opens the action mode and checks rows, and toggleItemChecked
 * updates the title count. finishActionMode resets the list, and a back press on the visible page
 * ends the selection first before it falls through to clearSelection. An Index row works as a
 * group header, covering the consecutive MediaItem or FileItem rows that follow it.
 */
package jp.co.melvovo.android.localplayer.core.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity.SaveStateFragment;
import jp.co.melvovo.android.localplayer.activity.MainActivity.ViewPagerDragListener;
import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.SearchCoverArt;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.core.dialog.CacheDeleteDialog;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.core.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.fragment.cachelist.DeleteCacheTask;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaSelectActionTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemSelectionSupport;

public abstract class ItemSelectionFragment extends
        BaseFragment implements SaveStateFragment,
        ViewPagerDragListener {
    private static final String logTag = ItemSelectionFragment.class
            .getSimpleName();
    /**
     * Non-null only while a selection is in progress. startSelection does nothing while it is set.
     */
    private ActionMode actionMode;

    public abstract AbsListView.MultiChoiceModeListener getTracker();

    public abstract ItemSelectionSupport getItemSelection();

    public abstract BaseRecyclerViewAdapter<RecyclerItem> getAdapter();

    public abstract ItemSelector getItemSelector();

    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Called from the tracker's onDestroyActionMode. It forgets the mode, unchecks every row and
     * sets choice mode to NONE, so taps stop selecting.
     */
    public void finishActionMode() {
        actionMode = null;
        getItemSelection().clearChoices();
        getItemSelection().setChoiceMode(ItemSelectionSupport.ChoiceMode.NONE);
    }

    /**
     * 戻る操作を処理した場合はtrueを返す。
     */
    public boolean clearSelection() {
        // By default the back press is not consumed. FolderSelectionFragment overrides this to pop
        // a folder level.
        return false;
    }

    /**
     * プレイリストパーサ
     */
    public PlaylistParser getPlaylistParser() {
        // A null parser is passed as-is to the media and playlist tasks built below.
        return null;
    }

    /**
     * プレイリスト登録完了コールバック
     */
    public void onPlaylistRegistered() {

    }

    /**
     * Redraws every row after a track change. Does nothing when the subclass has no adapter yet.
     */
    @Override
    public void onTrackUpdated() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * アイテムの選択時のチェック制御
     */
    public void toggleItemChecked(int position) {
        // Expects an active action mode. For an Index row, it flips each following MediaItem or
        // FileItem row and stops at the first other row. Example: an index at 3 with tracks at 4
        // to 6 and an index at 7 flips rows 4, 5 and 6. For a media or file row, the check state
        // is not changed here, and only the count in the title is refreshed.
        RecyclerItem item = getAdapter().getItem(position);
        if (item != null) {
            if (item.getType() == RecyclerItemType.Index) {
                int pos = position + 1;
                for (int i = pos; i < getAdapter().getItemCount(); i++) {
                    RecyclerItem subItem = getAdapter().getItem(i);
                    if (subItem != null
                            && (subItem.getType() == RecyclerItemType.MediaItem
                            || subItem.getType() == RecyclerItemType.FileItem)) {
                        boolean check = getItemSelection().isItemChecked(i);
                        getItemSelection().setItemChecked(i, !check);
                    } else {
                        break;
                    }
                }
                int sel = getItemSelection().getCheckedItemCount();
                // If a group toggle leaves fewer than two rows checked, selection ends entirely.
                // Example: unchecking a group of three that were the only checks leaves zero,
                // which finishes the mode.
                if (sel < 2) {
                    getItemSelection().clearChoices();
                    actionMode.finish();
                    actionMode = null;
                } else {
                    getActionMode().setTitle(
                            getResources()
                                    .getQuantityString(R.plurals.str_numselect, sel, sel));
                }
            } else if (item.getType() == RecyclerItemType.MediaItem
                    || item.getType() == RecyclerItemType.FileItem) {
                boolean check = getItemSelection().isItemChecked(position);
                Log.d(logTag, "setItemChecked:" + check);
                int sel = getItemSelection().getCheckedItemCount();
                getActionMode().setTitle(
                        getResources()
                                .getQuantityString(R.plurals.str_numselect, sel, sel));
            }
        }
    }

    /**
     * 選択を開始する
     */
    public void startSelection(int position) {
        // A position of -1 checks every MediaItem and FileItem row in the list. For any other
        // position, an Index row checks its group, and any other row type checks just itself. If
        // the adapter has no item at that position, the method returns before any mode starts. A
        // call made while a mode is active is ignored.
        if (actionMode == null) {
            if (position == -1) {
                actionMode = getToolbar().startActionMode(getTracker());
                getItemSelection().setChoiceMode(ItemSelectionSupport.ChoiceMode.MULTIPLE);
                for (int i = 0; i < getAdapter().getItemCount(); i++) {
                    RecyclerItem subItem = getAdapter().getItem(i);
                    if (subItem != null
                            && (subItem.getType() == RecyclerItemType.MediaItem
                            || subItem.getType() == RecyclerItemType.FileItem)) {
                        getItemSelection().setItemChecked(i, true);
                    }
                }
            } else {
                RecyclerItem item = getAdapter().getItem(position);
                if (item == null) {
                    return;
                }
                actionMode = getToolbar().startActionMode(getTracker());
                getItemSelection().setChoiceMode(ItemSelectionSupport.ChoiceMode.MULTIPLE);
                if (item.getType() == RecyclerItemType.Index) {
                    int pos = position + 1;
                    for (int i = pos; i < getAdapter().getItemCount(); i++) {
                        RecyclerItem subItem = getAdapter().getItem(i);
                        if (subItem != null
                                && (subItem.getType() == RecyclerItemType.MediaItem
                                || subItem.getType() == RecyclerItemType.FileItem)) {
                            getItemSelection().setItemChecked(i, true);
                        } else {
                            break;
                        }
                    }
                } else {
                    getItemSelection().setItemChecked(position, true);
                }
            }
        } else {
            return;
        }
        // The title shows the checked count through a plural resource. Example: starting on a
        // group of three tracks shows the form for 3.
        int sel = getItemSelection().getCheckedItemCount();
        actionMode.setTitle(
                getResources()
                        .getQuantityString(R.plurals.str_numselect, sel, sel));
    }

    @Override
    public boolean usesToolbarOffset() {
        boolean result = false;
        if (actionMode != null) {
            getItemSelection().clearChoices();
            actionMode.finish();
            actionMode = null;
            result = true;
        } else {
            result = clearSelection();
        }
        return result;
    }

    /**
     * 選択されたアイテムを取得します
     */
    public List<RecyclerItem> getSelectedItems() {
        // The sparse array can hold positions that were unchecked and now map to false, so only
        // entries with a true value are collected. The items come out in ascending position order.
        SparseBooleanArray checked = getItemSelection().getCheckedItemPositions();
        List<RecyclerItem> result = new ArrayList<RecyclerItem>();
        if (checked != null) {
            int count = checked.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    if (checked.valueAt(i)) {
                        RecyclerItem media = getAdapter().getItem(
                                checked.keyAt(i));
                        result.add(media);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Opens a dialog that rates the given items.
     */
    public void showRatingDialog(List<RecyclerItem> items) {
        // 選択アイテムを評価するダイアログ
        RatingDialog dialog = new RatingDialog(getActivity(), items);
        dialog.show();

    }

    /**
     * The task result is unboxed and compared to 0. A result of zero shows a short not-found
     * message, and any other value shows nothing extra.
     */
    public void searchCoverArt(final ITrack[] tracks) {
        // カバーアートを再取得する
        SearchCoverArt coverArt = new SearchCoverArt(getActivity()) {
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result == 0) {
                    Toast.makeText(getActivity(),
                            R.string.err_cannot_find_covertart, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
        coverArt.execute(tracks);
    }

    /**
     * The track paths are passed to the tag editor under the key.target.uris extra.
     */
    public void editTags(String[] uris) {
        // タグ情報を編集する
        Intent intent = new Intent(getActivity(),
                EditTagActivity.class);
        intent.putExtra("key.target.uris", uris);
        startActivity(intent);
    }

    /**
     * Runs the media action on the given items in a background task, using this fragment's
     * selector and playlist parser.
     */
    public void runMediaAction(RecyclerItem[] items) {
        MediaSelectActionTask mediaSelectActionTask = new MediaSelectActionTask(
                getActivity(), getItemSelector(), getPlaylistParser());
        mediaSelectActionTask.execute(items);
    }

    /**
     * 対象アイテムのキャッシュ状態を削除確認するためのダイアログを表示します
     *
     * @param items 対象アイテム
     */
    public void confirmDeleteCache(final RecyclerItem[] items) {
        CacheDeleteDialog dialog = new CacheDeleteDialog();
        dialog.setListener(new CacheDeleteDialog.CacheDeleteDialogListener() {
            @Override
            public void onConfirmDelete(CacheDeleteDialog dialog) {
                DeleteCacheTask task = new DeleteCacheTask(getActivity(), dialog.isDeleteFilesChecked());
                task.execute(items);
            }

            @Override
            public void onCancelDelete(CacheDeleteDialog dialog) {
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "DeleteCacheIndex");
    }

    /**
     * Waveform captures are ignored by this base class.
     */
    @Override
    public void onWaveformCapture(Visualizer visualizer, byte[] waveform,
                                  int samplingRate) {
    }

    /**
     * While pages are dragged, a page that is not visible drops its selection. This keeps an open
     * action bar from belonging to an off-screen page.
     */
    @Override
    public void onScrollActive() {
        LogUtil.debug(logTag, "onDragging #" + pageNumber);
        if (!isPageVisible() && actionMode != null) {
            getItemSelection().clearChoices();
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onPageChanged(int position) {
        LogUtil.debug(logTag, "onSettling");
        // Only the fragment whose stored page position matches the settled page calls
        // setDragEnabled(false).
        if (position == pagePosition) {
            setDragEnabled(false);
        }
    }

    @Override
    public void onScrollIdle() {
        LogUtil.debug(logTag, "onPageIdle #" + pageNumber);
    }

    /**
     * Only the visible page reacts to back, so hidden pages in the pager never swallow it.
     */
    @Override
    public boolean consumesBackPress() {
        if (isPageVisible()) {
            return usesToolbarOffset();
        }
        return false;
    }

    /**
     * 指定されたトラックの配列を再生順序に置き換えます
     */
    public void replacePlayOrder(RecyclerItem[] items) {
        // After the base result message, onPlaylistRegistered is called so subclasses can react to
        // the new play order.
        RegisterPlayOrderTask registPlayOrderTask = new RegisterPlayOrderTask(
                getActivity(), getItemSelector(), getPlaylistParser(), RegisterType.Replace) {
            @Override
            protected void showResult(String message) {
                super.showResult(message);
                onPlaylistRegistered();
            }
        };
        registPlayOrderTask.execute(items);
    }

    /**
     * プレイオーダーやプレイリストとしてアイテムに追加を行うダイアログを表示します
     */
    public void showAddOptions(final RecyclerItem[] items) {
        // Builds the default playlist file name. It is "playlist" followed by a twelve-digit
        // year-to-minute stamp and ".index", with US digits whatever the device locale.
        final java.text.DateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMddHHmm", Locale.US);

        final CharSequence[] items2 = new CharSequence[]{
                getString(R.string.btn_insert_playorder),
                getString(R.string.btn_inject_playorder),
                getString(R.string.btn_register_playlist)};

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setItems(items2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 registers with RegisterType.Add and choice 1 with RegisterType.Insert.
                // Both finish by calling onPlaylistRegistered.
                if (which == 0 || which == 1) {
                    // Add or Insert
                    RegisterPlayOrderTask registPlayOrderTask = new RegisterPlayOrderTask(
                            getActivity(), getItemSelector(), getPlaylistParser(), which == 0 ? RegisterType.Add : RegisterType.Insert) {
                        @Override
                        protected void showResult(String message) {
                            super.showResult(message);
                            onPlaylistRegistered();
                        }
                    };
                    registPlayOrderTask.execute(items);

                } else if (which == 2) {
                    // Playlist
                    final String name = "playlist"
                            + dateFormat.format(new Date()) + ".index";
                    // The folder dialog opens in the app's playlist directory with the generated
                    // name prefilled.
                    final IndexFileSelectDialog dialog2 = IndexFileSelectDialog
                            .newInstance(Environments.getPlaylistDir(getActivity()).getAbsolutePath(),
                                    name);
                    dialog2.show(getFragmentManager(), "dialog");
                    // The register task starts only when a folder is chosen, and that folder is
                    // passed to it. Closing the dialog without a choice registers nothing.
                    dialog2.setCallback(new IndexFileSelectDialog.FolderSelectDialogCallback() {
                        @Override
                        public void onFolderSelected(final File folder) {
                            RegisterPlaylistTask task = new RegisterPlaylistTask(
                                    getActivity(), getItemSelector(), getPlaylistParser(), folder, RegisterType.Add) {
                                @Override
                                protected void showResult(String message) {
                                    super.showResult(message);
                                    onPlaylistRegistered();
                                }
                            };
                            task.execute(items);
                        }
                    });
                }
            }
        });
        dialog.create().show();
    }

    /**
     * A null title leaves the dialog untitled, and null text leaves the field empty. The callback
     * gets the entered text only when OK is pressed and is skipped if null. Cancel just closes the
     * dialog.
     */
    public void showEditDialog(String title, String text, final CallbackEditDialog callback) {
        // ダイアログの作成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        final EditText editText = new EditText(getActivity());
        if (text != null) {
            editText.setText(text);
        }
        builder.setView(editText);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // OK button pressed
                        if (callback != null) {
                            callback.onTextEntered(editText.getText().toString());
                        }
                    }
                });
        builder.setNegativeButton(R.string.btn_cancel, null);
        // ダイアログの表示
        builder.create().show();
    }

    /**
     * Receives the text entered in showEditDialog when its OK button is pressed.
     */
    public interface CallbackEditDialog {
        void onTextEntered(String value);
    }
}
