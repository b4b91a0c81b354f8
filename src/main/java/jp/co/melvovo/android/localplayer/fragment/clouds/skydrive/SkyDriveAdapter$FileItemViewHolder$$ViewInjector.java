/*
 * Binds the three views of a file or folder row to a holder's fields, looking each up by id in the
 * source; reset clears them again.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import jp.co.melvovo.android.localplayer.R;

public class SkyDriveAdapter$FileItemViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, SkyDriveAdapter.FileItemViewHolder holder, Object source)
  {
    // findRequiredView fails if the id is absent, so the inflated row layout must contain all
    // three ids.
    holder.imageIcon = ((ImageView)finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'"));
    holder.textName = ((TextView)finder.findRequiredView(source, R.id.textName, "field 'textName'"));
    holder.textContents = ((TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'"));
  }
  
  public static void reset(SkyDriveAdapter.FileItemViewHolder holder)
  {
    holder.imageIcon = null;
    holder.textName = null;
    holder.textContents = null;
  }
}
