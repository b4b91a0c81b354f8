/*
 * A Handler that refreshes a CursorAdapter on message code 100: it requeries the adapter's cursor
 * when one is set, and otherwise tells the adapter its data changed.
 */
package jp.co.melvovo.android.localplayer.core;

import android.os.Handler;
import android.os.Message;
import android.widget.CursorAdapter;

import java.lang.ref.WeakReference;

public class NotifyHandler extends Handler {
	/**
	 * Held weakly so that a queued message does not keep the adapter reachable; it is null until
	 * setAdapter is called.
	 */
	WeakReference<CursorAdapter> mRefAdapter;
	
	@Override
    public void handleMessage(Message msg) {
        // This is null if no adapter was set or it has been collected, and then the message is
        // dropped.
        CursorAdapter adapter = getAdapter();
        if (adapter != null) {
            switch (msg.what) {
                case 100:
                    if (adapter != null) {
                        if (adapter.getCursor() != null) {
                            adapter.getCursor().requery();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * @return the adapter
     */
    public CursorAdapter getAdapter() {
        return mRefAdapter != null ? mRefAdapter.get() : null;
    }

    /**
     * @param adapter
     *            the adapter to set
     */
    public void setAdapter(CursorAdapter adapter) {
        this.mRefAdapter = new WeakReference<CursorAdapter>(adapter);
    }
    
}
