/*
 * Copies the three required views of a bookmark row, found by id in the inflated layout, into a
 * BookmarkItemHolder's fields, and reset nulls them again. The field description passed to
 * findRequiredView names the field in the error raised when its id is absent.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import jp.co.melvovo.android.localplayer.R;

public class BookmarkAdapter$BookmarkItemHolder$$ViewInjector
{
  public static void inject(Finder finder, BookmarkAdapter.BookmarkItemHolder holder, Object source)
  {
    holder.imageIcon = ((ImageView)finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'"));
    holder.textName = ((TextView)finder.findRequiredView(source, R.id.textName, "field 'textName'"));
    holder.textContents = ((TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'"));
  }

  public static void reset(BookmarkAdapter.BookmarkItemHolder holder)
  {
    holder.imageIcon = null;
    holder.textName = null;
    holder.textContents = null;
  }
}
