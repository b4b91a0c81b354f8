/*
 * Folder entry whose getCount reads the JSON "count" key with optInt, giving 0 when absent.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDriveFolder
  extends SkyDriveObject
{
  public SkyDriveFolder(JSONObject json)
  {
    super(json);
  }
  
  public int getCount()
  {
    return this.json.optInt("count");
  }
}
