/*
 * Copies the required view with id drawer_layout from source into the activity's drawerLayout
 * field through the ButterKnife Finder, and reset sets that field back to null.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.support.v4.widget.DrawerLayout;

import butterknife.ButterKnife.Finder;
import jp.co.melvovo.android.localplayer.R;

public class NavigationActivity$$ViewInjector
{
  public static void inject(Finder finder, final NavigationActivity activity, Object source)
  {
    activity.drawerLayout = ((DrawerLayout)finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'"));
  }

  public static void reset(NavigationActivity activity)
  {
    activity.drawerLayout = null;
  }
}
