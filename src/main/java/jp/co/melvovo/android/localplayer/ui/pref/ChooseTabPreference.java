/*
 * Dialog preference for choosing which of six library tabs are visible, stored as booleans under
 * visible.tag_* keys in the default shared preferences. Each opening reloads items from storage,
 * and row taps flip entries in memory. A positive close writes all six back in one commit and
 * shows a notice, while a negative close leaves storage untouched. Loading and saving address
 * entries by list position, so both lists of keys must stay in the same order.
 */
package jp.co.melvovo.android.localplayer.ui.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;

public class ChooseTabPreference extends DialogPreference implements AdapterView.OnItemClickListener {
    /**
     * Index order is album, artist, media, genres, folder, video; both onCreateDialogView and
     * onDialogClosed rely on it.
     */
    ArrayList<ValueItem> items = new ArrayList<ChooseTabPreference.ValueItem>();
    BooleanListAdapter adapter;

    public ChooseTabPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChooseTabPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) this
                .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.checkboxlist, null);
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reset before refilling so repeated openings do not append a second set of six rows, and
        // stale unsaved toggles are discarded.
        items.clear();
        // Only the album tab defaults to visible; the others default to hidden when their key has
        // never been written.
        items.add(new ValueItem(getContext().getString(R.string.lb_tab_albums), pref.getBoolean("visible.tag_album", true)));
        items.add(new ValueItem(getContext().getString(R.string.lb_tab_artist), pref.getBoolean("visible.tag_artist", false)));
        items.add(new ValueItem(getContext().getString(R.string.lb_tab_media), pref.getBoolean("visible.tag_media", false)));
        items.add(new ValueItem(getContext().getString(R.string.lb_tab_genres), pref.getBoolean("visible.tag_genres", false)));
        items.add(new ValueItem(getContext().getString(R.string.lb_tab_folder), pref.getBoolean("visible.tag_folder", false)));
        items.add(new ValueItem(getContext().getString(R.string.lb_tab_videos), pref.getBoolean("visible.tag_video", false)));
        
        adapter = new BooleanListAdapter(getContext(), items);
        ListView lv = (ListView)root.findViewById(R.id.listView1);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        return root;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor edt = pref.edit();
            // Example: with nothing stored, the user ticks folder (index 4) and presses OK; album
            // stays true, folder becomes true, and the other four are written as false.
            edt.putBoolean("visible.tag_album", items.get(0).checked);
            edt.putBoolean("visible.tag_artist", items.get(1).checked);
            edt.putBoolean("visible.tag_media", items.get(2).checked);
            edt.putBoolean("visible.tag_genres", items.get(3).checked);
            edt.putBoolean("visible.tag_folder", items.get(4).checked);
            edt.putBoolean("visible.tag_video", items.get(5).checked);
            edt.commit();
            
            Toast.makeText(getContext(), getContext().getString(R.string.txt_pref_changed_notice), Toast.LENGTH_SHORT).show();
        }
        super.onDialogClosed(positiveResult);
    }

    class BooleanListAdapter extends ArrayAdapter<ValueItem> {
        public BooleanListAdapter(Context context,
                List<ValueItem> objects) {
            // No layout resource is needed, since getView below creates the row views itself.
            super(context, -1, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBox box = (CheckBox)convertView;
            if(box == null){
                box = new CheckBox(getContext());
                // Non-focusable and non-clickable, so the row handles the tap and the checked
                // state lives only in ValueItem.
                box.setFocusable(false);
                box.setClickable(false);
            }
            ValueItem item = getItem(position);
            box.setChecked(item.checked);
            box.setText(item.name);
            return box;
        }
    }
    class ValueItem {
        String name;
        boolean checked;
        ValueItem(String name, boolean b){
            this.name = name;
            this.checked = b;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        items.get(position).checked = !items.get(position).checked;
        // Redraws the rows so each CheckBox is reset from its ValueItem's new checked value.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }
}
