/*
 * Dialog preference that lets the user switch six play-screen views on or off, each stored as a
 * boolean under a visible.* key in the default shared preferences. Opening the dialog rebuilds
 * items from the stored values, and a row tap flips one item in memory. Only a positive close
 * writes all six back and shows a notice. The position of each item in items is what links it to
 * its key, so loading and saving must list the keys in the same order.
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

public class ChoosePlayViewPreference extends DialogPreference implements AdapterView.OnItemClickListener {
    /**
     * Backing list shared by the adapter, onItemClick and onDialogClosed; indexes 0 to 5 map to
     * albumart, songs, visualizer, wikipedia, youtube and lyrics.
     */
    ArrayList<ValueItem> items = new ArrayList<ValueItem>();
    BooleanListAdapter adapter;
    public ChoosePlayViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ChoosePlayViewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) this
                .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.checkboxlist, null);
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Cleared and refilled on each opening, so toggles from a cancelled dialog are dropped and
        // the boxes show the stored values again. Missing keys default to on for the first three
        // views and off for the last three.
        items.clear();
        items.add(new ValueItem(getContext().getString(R.string.txt_web_albumart), pref.getBoolean("visible.albumartview", true)));
        items.add(new ValueItem(getContext().getString(R.string.txt_web_songs), pref.getBoolean("visible.songsview", true)));
        items.add(new ValueItem(getContext().getString(R.string.txt_web_visualizer), pref.getBoolean("visible.visualizerview", true)));
        items.add(new ValueItem(getContext().getString(R.string.txt_web_wikipedia), pref.getBoolean("visible.wikipediaview", false)));
        items.add(new ValueItem(getContext().getString(R.string.txt_web_youtube), pref.getBoolean("visible.youtubeview", false)));
        items.add(new ValueItem(getContext().getString(R.string.txt_web_lyrics), pref.getBoolean("visible.lyricsview", false)));
        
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
            edt.putBoolean("visible.albumartview", items.get(0).checked);
            edt.putBoolean("visible.songsview", items.get(1).checked);
            edt.putBoolean("visible.visualizerview", items.get(2).checked);
            edt.putBoolean("visible.wikipediaview", items.get(3).checked);
            edt.putBoolean("visible.youtubeview", items.get(4).checked);
            edt.putBoolean("visible.lyricsview", items.get(5).checked);
            // commit writes synchronously, so the new values are stored before the notice appears.
            edt.commit();
            
            Toast.makeText(getContext(), getContext().getString(R.string.txt_pref_changed_notice), Toast.LENGTH_SHORT).show();
        }
        super.onDialogClosed(positiveResult);
    }
    class BooleanListAdapter extends ArrayAdapter<ValueItem> {
        public BooleanListAdapter(Context context,
                List<ValueItem> objects) {
            // The -1 resource is never inflated because getView builds its own CheckBox rows.
            super(context, -1, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows can only be CheckBoxes created below, so the cast holds.
            CheckBox box = (CheckBox)convertView;
            if(box == null){
                box = new CheckBox(getContext());
                // The box takes neither focus nor clicks, so a tap falls through to the ListView
                // row and reaches onItemClick.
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
        // Example: lyrics at position 5, never stored, reads false; a tap sets it to true and the
        // redraw shows it ticked, but nothing is saved until a positive close.
        items.get(position).checked = !items.get(position).checked;
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }
}
