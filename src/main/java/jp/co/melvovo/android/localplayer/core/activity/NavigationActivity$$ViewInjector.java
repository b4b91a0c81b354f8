package jp.co.melvovo.android.localplayer.core.activity;

import android.support.v4.widget.DrawerLayout;

import butterknife.ButterKnife.Finder;

public class NavigationActivity$$ViewInjector
{
  public static void inject(Finder finder, final NavigationActivity activity, Object source)
  {
    // A missing view makes findRequiredView fail, so injection cannot leave this field null.
    activity.drawerLayout = ((DrawerLayout)finder.findRequiredView(source, 2131427462, "field 'mDrawerLayout'"));
  }

  public static void reset(NavigationActivity activity)
  {
    // Clears the injected reference so the view is not kept past reset.
    activity.drawerLayout = null;
  }
}
