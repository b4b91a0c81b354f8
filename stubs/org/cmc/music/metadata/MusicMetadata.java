// Stands in for MyID3 (org.cmc.music, not served); the tag work is handed on to mp3agic.
package org.cmc.music.metadata;

import java.util.Vector;

/** Tag values of one file; null where the file has none. */
public class MusicMetadata {
    String songTitle;
    String artist;
    String album;
    String genreName;
    Number trackNumber;
    Number durationSeconds;
    String mimeType;
    String lyrics;
    Vector<ImageData> pictures;

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenreName() {
        return genreName;
    }

    public Number getTrackNumberNumeric() {
        return trackNumber;
    }

    public Number getDurationSeconds() {
        return durationSeconds;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    /** Pictures set to be written; null when none were set. */
    public Vector<ImageData> getPictureList() {
        return pictures;
    }

    public void setPictureList(Vector<ImageData> pictures) {
        this.pictures = pictures;
    }
}
