package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.melvovo.android.localplayer.R;

/**
 * Holds the row views of item_play_order so getView does not look them up on every bind.
 */
public class EditListAdapter$ViewHolder {
    TextView titleText;
    TextView contentsText;
    TextView schemeText;
    TextView durationText;
    ImageView imageView;
    final EditListAdapter adapter;

    public EditListAdapter$ViewHolder(EditListAdapter adapter, View view) {
        this.adapter = adapter;
        this.titleText = (TextView)view.findViewById(R.id.textTitle);
        this.contentsText = (TextView)view.findViewById(R.id.textContents);
        this.schemeText = (TextView) view.findViewById(R.id.schemeText);
        this.durationText = (TextView)view.findViewById(R.id.textDuration);
        this.imageView = (ImageView)view.findViewById(R.id.imageView);
    }
}
