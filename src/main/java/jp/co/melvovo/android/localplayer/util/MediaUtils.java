package jp.co.melvovo.android.localplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.setting.Setting;

/**
 * Reads the tags of audio files and the lyrics files.
 */
public class MediaUtils {
    private static final String TAG = MediaUtils.class.getSimpleName();

    /**
     * A tag the platform read as ISO-8859-1 is decoded again in the user's tag encoding (e.g.
     * Shift_JIS); text with other characters, an empty encoding or an unknown one is left as it is.
     */
    public static String convertEncoding(String text, String encoding) {
        if (text == null || MiscUtils.isEmpty(encoding) || !text.matches("[\\u0000-\\u00ff]*")) {
            return text;
        }
        try {
            return new String(text.getBytes("ISO-8859-1"), encoding);
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The tags of an audio file; the file name stands for a missing title. Null when the file
     * cannot be read.
     */
    public static MediaMetaInfo getMediaMetaInfo(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            MediaMetaInfo info = new MediaMetaInfo(retriever, file, new Setting(context).getDefaultEncodingValue());
            if (MiscUtils.isEmpty(info.getTitle2())) {
                info.setTitle(file.getName());
            }
            return info;
        } catch (RuntimeException e) {
            LogUtil.errorWithException(TAG, "could not read " + file, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogUtil.errorWithException(TAG, "release", e);
            }
        }
    }

    /** The text of a lyrics file (UTF-8); null when it cannot be read. */
    public static String readLyrics(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtil.errorWithException(TAG, "could not read " + path, e);
            return null;
        }
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
