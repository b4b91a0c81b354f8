/*
 * Writes track data as a line-based text index: a header of optional FILE, TITLE, ARTIST, ALBUM,
 * ALBUMART and DURATION tags, then one numbered TRACK block per track with tab-indented tags. The
 * output stream and the running track number are shared state. writeHeader or setOutputWithTrackNo
 * must set the stream before writeTrack is called once per track. Every line passes through
 * writeLine, which ends it with CR LF and rethrows an IOException without declaring it.
 */
package jp.co.melvovo.android.localplayer.media.playlist.index;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * The transformer for the playlist track data into annotated format.
 */
public class IndexWriter {

    private String file;
    private long duration;
    private String title;
    private String artist;
    private String album;
    private String albumArt;
    private OutputStream output;
    /**
     * Holds the last number written. writeTrack pre-increments it, so after writeHeader the first
     * track is TRACK 1, and after setOutputWithTrackNo(out, 5) the next one is TRACK 6.
     */
    private int trackNo;

    /**
     * Starts a fresh index on the given stream: numbering restarts at zero and the header tags are
     * written at once.
     */
    public void writeHeader(OutputStream output) {
        this.output = output;
        this.trackNo = 0;
        writeHeaderTags();
    }

    /**
     * Switches to a stream without writing a header, so numbering continues from the given value.
     */
    public void setOutputWithTrackNo(OutputStream output, int trackNo) {
        this.output = output;
        this.trackNo = trackNo;
    }

    /**
     * Each tag is written only when its field is non-empty, and DURATION only when positive, so
     * absent data produces no line at all.
     */
    private void writeHeaderTags() {
        if(!MiscUtils.isEmpty(file)) {
            writeLine(String.format("%s \"%s\"", "FILE", file));
        }
        if(!MiscUtils.isEmpty(title)) {
            writeLine(String.format("%s \"%s\"", "TITLE", title));
        }
        if(!MiscUtils.isEmpty(artist)) {
            writeLine(String.format("%s \"%s\"", "ARTIST", artist));
        }
        if(!MiscUtils.isEmpty(album)) {
            writeLine(String.format("%s \"%s\"", "ALBUM", album));
        }
        if(!MiscUtils.isEmpty(albumArt)) {
            writeLine(String.format("%s \"%s\"", "ALBUMART", albumArt));
        }
        if(duration > 0) {
            writeLine(String.format("%s %s", "DURATION", formatTime(duration)));
        }
    }

    public void writeTrack(Context context, ITrack track) {
        writeLine(String.format("%s %d", "TRACK", ++trackNo));

        if(!MiscUtils.isEmpty(track.getPath())) {
            writeLine(String.format("\t%s \"%s\"", "FILE", track.getPath()));
        }
        if(!MiscUtils.isEmpty(track.getTitle2())) {
            writeLine(String.format("\t%s \"%s\"", "TITLE", track.getTitle2()));
        }
        if(!MiscUtils.isEmpty(track.getArtist())) {
            writeLine(String.format("\t%s \"%s\"", "ARTIST", track.getArtist()));
        }
        if(!MiscUtils.isEmpty(track.getAlbum())) {
            writeLine(String.format("\t%s \"%s\"", "ALBUM", track.getAlbum()));
        }
        // Album art is written only when MediaFile recognises the path as an image type; a null
        // type or a non-image path produces no line.
        if(!MiscUtils.isEmpty(track.getAlbumArtPath())) {
            MediaFile.MediaFileType type = MediaFile.getFileType(track.getAlbumArtPath());
            if(type != null && MediaFile.isImageFileType(type.fileType)) {
                writeLine(String.format("\t%s \"%s\"", "ALBUMART", track.getAlbumArtPath()));
            }
        }
        // POSITION is always written, formatted from getDateAdded. DURATION and a year-valued
        // CONTROL follow only when getDateModified is positive; otherwise CONTROL is written as 0.
        writeLine(String.format("\t%s %s", "POSITION", formatTime(track.getDateAdded())));
        if(track.getDateModified() > 0) {
            writeLine(String.format("\t%s %s", "DURATION", formatTime(track.getDateModified())));
            writeLine(String.format("\t%s %d", "CONTROL", track.getYear()));
        }else {
            writeLine(String.format("\t%s %d", "CONTROL", 0));
        }
    }

    private void writeLine(String line) {
        try {
            // getBytes uses the platform default charset.
            output.write(line.getBytes());
            output.write('\r');
            output.write('\n');
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler, and
            // callers receive the original IOException.
            throw IndexWriter.<RuntimeException>sneakyThrow(e);
        }
    }

    private String formatTime(long timeinMillis) {
        // Minutes are not wrapped at an hour. 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
        // "02:05", while 3725000 ms gives "62:05".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeinMillis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeinMillis)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeinMillis));
        return String.format("%02d:%02d", minutes, seconds);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast performs no check and the original throwable is
        // thrown unchanged.
        throw (T) thrown;
    }
}
