/*
 * Turns the item picked in a track action mode into a numeric code and sends it to the given
 * Handler together with the position of the row that opened the mode. Items are recognized by
 * comparing their title with localized strings from mContext, so the titles a subclass adds must
 * come from the same string resources. The base class builds no menu; subclasses such as the one
 * in GenresListFragment add the items and override creation.
 */
package jp.co.melvovo.android.localplayer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.melvovo.android.localplayer.R;

public class MediaContentActionCallback implements ActionMode.Callback {
	Context mContext;
	int mSelectedIndex;
	Handler mHandler;
	public MediaContentActionCallback(Context context, int selectedIndex,
			Handler handler) {
		mContext = context;
		mSelectedIndex = selectedIndex;
		mHandler = handler;
	}

	@Override
	public boolean onCreateActionMode(ActionMode me, Menu menu) {
		// Returning false keeps the mode from starting, so a subclass must override this and
		// return true to show a menu.
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode me, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode me, MenuItem mi) {
		// Stays -1 when no title matches, and that -1 is still sent below.
		int msg = -1;
		if (mi.getTitle().equals(mContext.getString(R.string.sub_mnu_rating))) {
			msg = 1000;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_play))) {
			msg = 1001;
		} else if (mi.getTitle()
				.equals(mContext.getString(R.string.sub_mnu_order))) {
			msg = 1002;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_album))) {
			msg = 1012;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.txt_web_more))) {
			msg = 1003;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_albumart))) {
			msg = 1004;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_download))) {
			msg = 1006;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_clearcache))) {
			msg = 1005;
		} else if (mi.getTitle()
				.equals(mContext.getString(R.string.txt_web_lyrics))) {
			msg = 1007;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.txt_web_youtube))) {
			msg = 1008;
		} else if (mi.getTitle()
				.equals(mContext.getString(R.string.sub_mnu_love))) {
			msg = 1009;
		} else if (mi.getTitle()
				.equals(mContext.getString(R.string.sub_mnu_ban))) {
			msg = 1010;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_remove))) {
			msg = 1011;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_artist))) {
			msg = 1013;
		} else if (mi.getTitle().equals(
				mContext.getString(R.string.sub_mnu_edit))) {
			msg = 1014;
		}
		// The row position travels as the message object, so the receiver handles the row chosen
		// when the mode opened even if the list has changed since.
		Message m = mHandler.obtainMessage(msg, new Integer(mSelectedIndex));
		mHandler.sendMessage(m);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

}
