/*
 * Plain file entry adding nothing to the JSON-backed SkyDriveObject base.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDriveFile
  extends SkyDriveObject
{
  public SkyDriveFile(JSONObject json)
  {
    super(json);
  }
}
