/*
 * Reads a playlist file as UTF-8 and turns each trimmed line that is kept into an M3UItem, in file
 * order.
 */
package jp.co.melvovo.android.localplayer.media.playlist.m3u;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an m3u/m3u8 playlist: one path per line, relative or absolute; blank lines and lines
 * starting with '#' (comments, #EXTM3U, #EXTINF) are skipped.
 */
public class M3UParser {

    public List<M3UItem> parse(File file) throws IOException {
        List<M3UItem> items = new ArrayList<M3UItem>();
        // A missing or unreadable file throws here, before the try block, so the exception reaches
        // the caller directly.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new M3UItem(line));
                }
            }
        } finally {
            // The reader is closed even when reading fails; the IOException still reaches the
            // caller, and no partial list is returned.
            reader.close();
        }
        return items;
    }

    public static class M3UItem {
        private String path;

        public M3UItem(String path) {
            this.path = path;
        }

        /**
         * The entry as written; a relative path is relative to the playlist's folder.
         */
        public String getPath() {
            return path;
        }
    }
}
