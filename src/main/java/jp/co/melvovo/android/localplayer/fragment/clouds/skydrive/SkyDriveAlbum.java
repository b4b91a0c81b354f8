/*
 * Album entry whose getCount reads the JSON "count" key with optInt, yielding 0 when it is
 * missing.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDriveAlbum
  extends SkyDriveObject
{
  public SkyDriveAlbum(JSONObject json)
  {
    super(json);
  }
  
  public int getCount()
  {
    return this.json.optInt("count");
  }
}
