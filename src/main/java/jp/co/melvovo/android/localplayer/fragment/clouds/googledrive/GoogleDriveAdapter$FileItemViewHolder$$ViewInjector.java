/*
 * Binds the three views of one Google Drive file row to the holder's fields, then clears them.
 * inject looks up each view by its id in the source and casts it to the field's type, and reset
 * nulls the same fields so that the holder drops its references to that row's views.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;

/**
 * The views of GoogleDriveAdapter.FileItemViewHolder's @InjectView fields, as ButterKnife's processor writes them.
 */
public class GoogleDriveAdapter$FileItemViewHolder$$ViewInjector
{
  /**
   * The Finder decides how the source is searched. Each lookup is a required one: an id the layout
   * lacks is reported under the quoted field name instead of leaving a null field behind.
   */
  public static void inject(Finder finder, GoogleDriveAdapter.FileItemViewHolder holder, Object source)
  {
    holder.imageIcon = ((ImageView)finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'"));
    holder.textName = ((TextView)finder.findRequiredView(source, R.id.textName, "field 'textName'"));
    holder.textContents = ((TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'"));
  }

  /**
   * After reset, inject must run again before the holder's fields are used.
   */
  public static void reset(GoogleDriveAdapter.FileItemViewHolder holder)
  {
    holder.imageIcon = null;
    holder.textName = null;
    holder.textContents = null;
  }
}
