/*
 * Builds the paths of the app's folders under external storage and of the files kept in them. Each
 * getter goes through getDir, which calls mkdirs every time it runs. Stream cache files are named
 * by the MD5 hex of their source URI, so one URI always maps to the same .dat file while
 * downloading and the same cache file once finished. getFileForSource and getLyricsFile choose the
 * local file for a URI from its scheme.
 */
package jp.co.melvovo.android.localplayer.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

/**
 * The app's folders on external storage (beside the crash report folder) and the files kept in
 * them. Each folder is created when it is asked for.
 */
public class Environments {
    private static final String APP_DIR = "data/jp.co.melvovo.android.localplayer";

    private static File getDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR + "/" + name);
        // Runs on every call; a folder that already exists is left as it is.
        dir.mkdirs();
        return dir;
    }

    /** Finished copies of streamed tracks. */
    public static File getCacheDir(Context context) {
        return getDir("cache");
    }

    /** Files being downloaded (.dat) and files fetched from a cloud to be read at once. */
    public static File getMediaCacheDir(Context context) {
        return getDir("temp");
    }

    /**
     * Same folder as getMediaCacheDir, so the .dat files sit beside the cloud files.
     */
    public static File getTempCacheDir(Context context) {
        return getMediaCacheDir(context);
    }

    /** The playlist (.index) files. */
    public static File getPlaylistDir(Context context) {
        return getDir("playlist");
    }

    /** The finished cache file of a streamed source uri (it may not exist yet). */
    public static File getCacheFile(Context context, String uri) {
        String ext = FileUtil.getExtension(MiscUtils.toSafeString(Uri.parse(uri).getLastPathSegment()));
        // Only a plain extension is kept, so that tag readers know the format.
        return new File(getCacheDir(context), hash(uri) + (ext.matches("[A-Za-z0-9]{1,5}") ? "." + ext : ""));
    }

    /** The file a stream is written into until it is complete. */
    public static File getTempCacheFile(Context context, String uri) {
        return new File(getTempCacheDir(context), hash(uri) + ".dat");
    }

    /**
     * The local file that holds a source: the file itself for a file uri, the cache file for a
     * streamed source; null for anything else.
     */
    public static File getFileForSource(Context context, String uri) {
        if (uri == null) {
            return null;
        }
        String scheme = Uri.parse(uri).getScheme();
        if ("file".equals(scheme)) {
            return new File(Uri.parse(uri).getPath());
        }
        // Other schemes count only when StreamCacheClient supports them, and the finished cache
        // file is returned whether or not it exists yet.
        return StreamCacheClient.isSupportedScheme(scheme) ? getCacheFile(context, uri) : null;
    }

    /** The lyrics text a user puts beside a track: <track file name without extension>.txt. */
    public static File getLyricsFile(Context context, String uri) {
        // A string with no scheme is taken as a plain file path; /music/a.mp3 gives /music/a.txt.
        File file = uri != null && Uri.parse(uri).getScheme() == null ? new File(uri) : getFileForSource(context, uri);
        return file == null ? null : new File(file.getParentFile(), FileUtil.removeExtension(file.getName()) + ".txt");
    }

    private static String hash(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            // %032x pads with leading zeros, so the name is always 32 hex digits, even when the
            // digest starts with zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
