/*
 * Serves a fully cached track file as an HTTP response on the given output stream. process picks a
 * MIME type and reads the start offset from a Range header. It then writes full or partial
 * response headers through the base strategy and copies the file from that offset in chunks, until
 * the end of the file or until the client reports it has stopped. I/O failures are printed and
 * swallowed, so the caller always sees a normal return.
 */
package jp.co.melvovo.android.localplayer.net;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class LocalFileWriter extends StreamCacheStrategyCreator.StreamCacheStrategy {
    public LocalFileWriter(File cacheFile) {
        super(cacheFile);
    }

    @Override
    public void process(StreamCacheClient strategy, HttpRequest request, BufferedOutputStream writer, Track track) {
        String mime = track.getMimeType();
        // When the track has no MIME type, it is probed from the cached file on Jelly Bean and
        // later, where MediaExtractor is available; on older versions it is assumed to be
        // audio/mpeg.
        if(mime == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mime = getMimeType(cacheFile.getAbsolutePath());
            } else {
                mime = "audio/mpeg";
            }
        }

        long total = cacheFile.length();
        long seek = 0;

        Header[] headers = request.getAllHeaders();
        if(headers != null) {
            for(Header header : headers) {
                if(header.getName().equals("Range")) {
                    // Keeps only the first number after bytes=; for example, bytes=1000-2000
                    // becomes 1000- and then 1000. The end of the range is ignored, and a later
                    // Range header overrides an earlier one.
                    seek = MiscUtils.parseNumber(header.getValue().replaceFirst(".*bytes=([^&]+-).*", "$1").replace("-", ""));
                }
            }
        }
        try {
            if(seek == 0) {
                writeResponseHeaders(writer, track.getPath(), mime, total);
            } else {
                // The partial length is the number of remaining bytes; for example, a 5000-byte
                // file with seek 1000 announces 4000.
                writePartialResponseHeaders(writer, track.getPath(), mime, total - seek);
            }
            // A 48 KiB copy buffer.
            byte[] buffer = new byte[49152];
            BufferedInputStream reader = null;
            try {
                reader = new BufferedInputStream(new FileInputStream(cacheFile));
                if (seek > 0) {
                    reader.skip(seek);
                }
                int read = -1;
                while ((read = reader.read(buffer)) != -1) {
                    // The stop flag is checked after each read, so the chunk just read is dropped
                    // and no further bytes are sent.
                    if (strategy.isStopped()) {
                        break;
                    }
                    writer.write(buffer, 0, read);
                }
                writer.flush();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private String getMimeType(String path) {
        MediaExtractor mex = new MediaExtractor();
        try {
            mex.setDataSource(path);
            int numTracks = mex.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mex.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null) {
                    return mime;
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            mex.release();
        }
        return "audio/mpeg";
    }
}
