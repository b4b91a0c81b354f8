/*
 * Audio entry exposing its JSON title, album, artist and duration as strings; optString gives an
 * empty string rather than null for a missing key.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDriveAudio
  extends SkyDriveObject
{
  public SkyDriveAudio(JSONObject json)
  {
    super(json);
  }
  
  public String getTitle()
  {
    return this.json.optString("title");
  }
  
  public String getAlbum()
  {
    return this.json.optString("album");
  }
  
  public String getArtist()
  {
    return this.json.optString("artist");
  }
  
  public String getDuration()
  {
    return this.json.optString("duration");
  }
}
