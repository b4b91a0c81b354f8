/*
 * Search hint carrying an Ampache id and a display label.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.core.bean.SearchHint;

public class AmpacheSearchHint extends SearchHint {
	public String hintId;
	public String hintLabel;
}
