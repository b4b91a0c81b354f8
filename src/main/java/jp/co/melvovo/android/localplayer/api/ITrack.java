/*
 * Describes a locally stored audio track: its id and file path can be set, while tag data such as
 * title, album, artist, track number, dates, bitrate and MIME type can only be read.
 */
package jp.co.melvovo.android.localplayer.api;

/**
 * Audio track of local access
 */
public interface ITrack {

  public long getId();

  public void setId(long val);

  public void setPath(String val);

  public String getPath();

  public int getTrackNumber();

  public String getTitle2();

  public String getAlbum();

  public String getArtist();

  public long getDateAdded();

  public long getDateModified();

  public int getYear();

  public String getAlbumArtPath();

  public int getBitrate();

  public String getMimeType();
}
