package jp.co.melvovo.android.localplayer.core.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;

/**
 * Checkbox rows are visible only for writable folders; ticking one clears every other tick.
 */
public class FolderSelectDialog$FileItemAdapter extends ArrayAdapter<MediaItem> implements View.OnClickListener {
        final FolderSelectDialog dialog;
        private LayoutInflater inflater;

        public FolderSelectDialog$FileItemAdapter(FolderSelectDialog dialog, Context context, List<MediaItem> items) {
            super(context, -1, items);
            this.dialog = dialog;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderSelectDialog$ViewHolder holder;
            // Reused rows keep their holder in the tag and already have the click listener, so it
            // is attached once per row view.
            if (convertView != null) {
                holder = (FolderSelectDialog$ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.list_item_folder, parent, false);
                holder = new FolderSelectDialog$ViewHolder(dialog, convertView);
                convertView.setTag(holder);
                holder.checkBox.setOnClickListener(this);
            }

            MediaItem item = getItem(position);
            holder.nameView.setText(item.path);
            holder.checkBox.setChecked(item.selected);
            // The row's item is stored on the checkbox so onClick can tell which entry was tapped.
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
            for(int i = 0 ; i < getCount() ; i++ ){
                MediaItem i2 = getItem(i);
                // Identity comparison selects the exact row object. Tapping a ticked row unticks
                // it, leaving no selection.
                if(i2 == item) {
                    i2.selected = !i2.selected;
                } else {
                    i2.selected = false;
                }
            }
            // Redraws so the other rows show their cleared state.
            notifyDataSetChanged();
        }
}
