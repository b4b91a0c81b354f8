/*
 * Copies the header row's add button, edit button and icon image out of an inflated view by
 * resource id into the holder's fields, and sets all three back to null on reset.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;

// ButterKnife finds this class by the holder's class name.
public class ListRecyclerAdapter$HeaderListViewHolder$$ViewInjector {
    /**
     * findRequiredView throws when an id is absent, so the header layout must contain all three
     * ids.
     */
    public static void inject(ButterKnife.Finder finder, final ListRecyclerAdapter.HeaderListViewHolder target, Object source) {
        target.buttonAdd = (Button) finder.findRequiredView(source, R.id.button_add, "field 'buttonAdd'");
        target.buttonEdit = (Button) finder.findRequiredView(source, R.id.button_edit, "field 'buttonEdit'");
        target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.image_icon, "field 'imageIcon'");
    }

    public static void reset(ListRecyclerAdapter.HeaderListViewHolder target) {
        target.buttonAdd = null;
        target.buttonEdit = null;
        target.imageIcon = null;
    }
}
