/*
 * Reads a playlist index file line by line into IndexItem objects. Each trimmed line is split at
 * its first space into a tag and a value, with one pair of surrounding quotes removed. Lines
 * before the first TRACK line set the parser's album and artwork, which getAlbum and getArtwork
 * return after parse; every later line fills the most recent track. The header fields are not
 * reset between calls, so a second parse on the same instance keeps any header tag that the new
 * file lacks.
 */
package jp.co.melvovo.android.localplayer.media.playlist.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Reads the index format that IndexWriter writes: optional header tags, then one "TRACK n" block
 * per track with FILE, TITLE, ARTIST, ALBUM, ALBUMART, POSITION, DURATION and CONTROL tags.
 */
public class IndexParser {
    private static final String TAG = IndexParser.class.getSimpleName();

    private String album;
    private String artwork;

    /**
     * A read error is logged and ends the parse; the tracks read up to then are returned.
     */
    public List<IndexItem> parse(File file) {
        List<IndexItem> items = new ArrayList<IndexItem>();
        BufferedReader reader = null;
        try {
            // No charset is given, so the file is decoded with the platform's default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            IndexItem item = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int sp = line.indexOf(' ');
                // A line without a space, including an empty one, has no value and is skipped.
                if (sp < 0) {
                    continue;
                }
                String tag = line.substring(0, sp);
                // TITLE "Song A" gives tag TITLE and value Song A; only the first space splits, so
                // a value may contain spaces.
                String value = unquote(line.substring(sp + 1).trim());
                if ("TRACK".equals(tag)) {
                    item = new IndexItem();
                    // A non-numeric track number throws NumberFormatException, which is not caught
                    // here and leaves parse.
                    item.trackNumber = Integer.parseInt(value);
                    items.add(item);
                } else if (item == null) {
                    if ("ALBUM".equals(tag)) {
                        album = value;
                    } else if ("ALBUMART".equals(tag)) {
                        artwork = value;
                    }
                } else if ("FILE".equals(tag)) {
                    item.path = value;
                } else if ("TITLE".equals(tag)) {
                    item.title = value;
                } else if ("ARTIST".equals(tag)) {
                    item.artist = value;
                } else if ("ALBUM".equals(tag)) {
                    item.album = value;
                } else if ("ALBUMART".equals(tag)) {
                    item.imagePath = value;
                } else if ("POSITION".equals(tag)) {
                    item.position = parseTime(value);
                } else if ("DURATION".equals(tag)) {
                    item.duration = parseTime(value);
                } else if ("CONTROL".equals(tag)) {
                    item.playControl = Integer.parseInt(value);
                }
            }
        } catch (IOException e) {
            // An IOException keeps the items added so far, and they are still returned.
            LogUtil.error(TAG, "parse error:" + file, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtwork() {
        return artwork;
    }

    /**
     * Strips one pair of surrounding double quotes; the length check keeps a lone quote character
     * unchanged.
     */
    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * "mm:ss" as written by IndexWriter, in milliseconds; minutes may exceed 59.
     */
    private static long parseTime(String value) {
        // 75:30 gives (75*60+30)*1000 = 4530000 ms; a value without ':' makes indexOf return -1
        // and substring throw.
        int colon = value.indexOf(':');
        return (Long.parseLong(value.substring(0, colon)) * 60
                + Long.parseLong(value.substring(colon + 1))) * 1000;
    }

    /**
     * One track of the index; its fields are set only by IndexParser, and a field whose tag is
     * missing stays null or 0.
     */
    public static class IndexItem {
        private String path;
        private String title;
        private String artist;
        private String album;
        private String imagePath;
        private long position;
        private long duration;
        private int playControl;
        private int trackNumber;

        public String getPath() {
            return path;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        public String getAlbum() {
            return album;
        }

        public String getImagePath() {
            return imagePath;
        }

        /**
         * Start of the track in its file, in milliseconds.
         */
        public long getPosition() {
            return position;
        }

        /**
         * 0 when the index gives none: the track runs to the next track's position.
         */
        public long getDuration() {
            return duration;
        }

        public int getPlayControl() {
            return playControl;
        }

        public int getTrackNumber() {
            return trackNumber;
        }

        /**
         * Takes the type that MediaFile derives from the path; null when MediaFile knows no type
         * for it.
         */
        public String getMimeType() {
            MediaFile.MediaFileType type = MediaFile.getFileType(path);
            return type != null ? type.mimeType : null;
        }
    }
}
