/*
 * Stores and restores the scroll position of grid and list views in the default shared
 * preferences, under keys built from a caller's tag. Lists also keep the top offset of their first
 * visible child, so a restore returns to the same pixel position.
 */
package jp.co.melvovo.android.localplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

public class FragmentUtil {
    public static void saveState(Context context, GridView gridview, String tag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(tag+".FirstVisiblePosition", gridview.getFirstVisiblePosition());
        edit.commit();
    }
    public static void saveState(Context context, ListView listview, String tag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(tag+".FirstVisiblePosition", listview.getFirstVisiblePosition());
        // The offset is 0 when the list has no child views yet. For example, the tag albums gives
        // the keys albums.FirstVisiblePosition and albums.Top.
        edit.putInt(tag+".Top", (listview.getChildAt(0) != null) ? listview.getChildAt(0).getTop() : 0);
        edit.commit();
    }
    public static void restoreState(Context context, GridView gridview, String tag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int firstPos = pref.getInt(tag+".FirstVisiblePosition", 0);
        // Position 0 is skipped, leaving the grid where it already is.
        if(firstPos > 0){
            gridview.setSelection(firstPos);
        }        
    }
    public static void restoreState(Context context, ListView listview, String tag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int firstPos = pref.getInt(tag+".FirstVisiblePosition", 0);
        int firstPosTop = pref.getInt(tag+".Top", 0);
        // A saved position of 0 restores nothing, so any offset saved with it is ignored.
        if(firstPos > 0){
            listview.setSelectionFromTop(firstPos, firstPosTop);
        }        
    }
}
