// Stands in for MyID3 (org.cmc.music, not served); the tag work is handed on to mp3agic.
package org.cmc.music.metadata;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

/** The tags read from one MP3 file; {@link #merged} takes each value from ID3v2, else ID3v1. */
public class MusicMetadataSet {
    public final Mp3File file;
    public final MusicMetadata merged = new MusicMetadata();

    public MusicMetadataSet(Mp3File file) {
        this.file = file;
        ID3v1 v1 = file.getId3v1Tag();
        ID3v1 v2 = file.getId3v2Tag();
        merged.songTitle = first(v2 == null ? null : v2.getTitle(), v1 == null ? null : v1.getTitle());
        merged.artist = first(v2 == null ? null : v2.getArtist(), v1 == null ? null : v1.getArtist());
        merged.album = first(v2 == null ? null : v2.getAlbum(), v1 == null ? null : v1.getAlbum());
        merged.genreName = first(v2 == null ? null : v2.getGenreDescription(), v1 == null ? null : v1.getGenreDescription());
        String track = first(v2 == null ? null : v2.getTrack(), v1 == null ? null : v1.getTrack());
        try {
            // "3/12" is track 3 of 12
            merged.trackNumber = track == null ? null : Integer.valueOf(track.split("/")[0].trim());
        } catch (NumberFormatException e) {
            merged.trackNumber = null;
        }
        merged.lyrics = file.hasId3v2Tag() ? file.getId3v2Tag().getLyrics() : null;
        merged.durationSeconds = file.getLengthInSeconds();
        merged.mimeType = "audio/mpeg";
    }

    public MusicMetadata getSimplified() {
        return merged;
    }

    private static String first(String a, String b) {
        return a != null && a.length() > 0 ? a : b != null && b.length() > 0 ? b : null;
    }
}
