/*
 * Tags a remote object as a photo for the cover search; behaviour is inherited.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDrivePhoto extends SkyDriveObject {

    public SkyDrivePhoto(JSONObject jsonObject) {
        super(jsonObject);
    }
}
