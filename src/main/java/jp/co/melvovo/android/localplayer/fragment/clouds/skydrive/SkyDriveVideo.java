/*
 * Video item type; hands its JSON metadata unchanged to SkyDriveObject.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDriveVideo extends SkyDriveObject {

	public SkyDriveVideo(JSONObject jsonObject) {
		super(jsonObject);
	}

}
