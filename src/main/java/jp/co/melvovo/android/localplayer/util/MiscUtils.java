/*
 * Stateless static helpers, many of them several names for one body: each alias forwards to a
 * single method, so changing formatTime, formatSize, getAlbumArtUri, normalizeName, parseLong or
 * isPlayableMimeType changes every alias with it. The number parsers swallow every exception,
 * including the NullPointerException of a null string, and return a fixed fallback that differs
 * per method. Display text uses Locale.US so digits and the decimal point do not follow the
 * device, while sort keys lower-case in the device locale.
 */
package jp.co.melvovo.android.localplayer.util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import org.apache.commons.lang.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * String, number, time and image-uri helpers shared by the lists and the stream clients.
 */
public class MiscUtils {

    public static boolean isEmpty(String s) {
        // True for null and for "", but not for " ".
        return StringUtils.isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // Also true for text of only whitespace, such as " ".
        return StringUtils.isBlank(s);
    }

    public static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String toSafeString(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Case-insensitive key for sorting names. */
    public static String toSortKey(Object o) {
        // Lower-casing uses the device locale, so keys can differ between locales (in Turkish, "I"
        // becomes a dotless ı); null sorts as "".
        return toSafeString(o).toLowerCase(Locale.getDefault());
    }

    public static String toSortString(Object o) {
        return toSortKey(o);
    }

    /** The form album and artist names are stored and looked up in: trimmed, blank as null. */
    public static String normalizeName(String name) {
        // "  Abba " becomes "Abba"; "   " and null both become null, so blank names share one null
        // key.
        return isBlank(name) ? null : name.trim();
    }

    public static String normalize(String name) {
        return normalizeName(name);
    }

    /** 0 when the text is no number. */
    public static int toInt(String s) {
        try {
            // Spaces around the number are trimmed first; null, "1.5" or a value beyond int range
            // such as "3000000000" all land in the catch and give 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** -1 when the text is no number. */
    public static long toLong(String s) {
        try {
            // The -1 fallback lets callers tell "no number" from a real 0, unlike parseLong below,
            // which returns 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** 0 when the text is no number. */
    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseNumber(String s) {
        return parseLong(s);
    }

    /** A size in bytes; -1 (unknown) when the text is no number. */
    public static long toSize(String s) {
        return toLong(s);
    }

    public static float toRating(String s) {
        try {
            // Accepts decimals such as "4.5"; anything unparsable, null included, gives 0.
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int compare(long lhs, long rhs) {
        // Compared without subtraction, so the sign stays right even where lhs - rhs would
        // overflow a long.
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(long millis) {
        // Sub-second remainders are dropped: 75999 ms gives sec 75 and "1:15".
        long sec = millis / 1000;
        if (sec >= 3600) {
            // Example: 3725000 ms is 3725 s, giving 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5,
            // so "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
        }
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }

    public static String formatMillis(long millis) {
        return formatTime(millis);
    }

    public static String formatPosition(long millis) {
        return formatTime(millis);
    }

    public static String formatDuration(long millis) {
        return formatTime(millis);
    }

    /** Bytes as e.g. "512 B", "3.4 KB", "1.2 MB". */
    public static String formatSize(long size) {
        // Anything below 1024, negative sizes included, is printed as whole bytes, e.g. "1023 B".
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides by 1024 per unit and stops at TB: 1572864 bytes gives 1536.0 KB, then 1.5 MB; a
        // value past 1024 TB stays in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String formatFileSize(long size) {
        return formatSize(size);
    }

    /**
     * The uri the image loader shows for an item: its art when it has one, else its source (whose
     * embedded picture may serve); a bare file path becomes a file uri; null when both are empty.
     */
    public static String getAlbumArtUri(Context context, String path, String art) {
        String uri = isEmpty(art) ? path : art;
        if (isEmpty(uri)) {
            return null;
        }
        // Only strings starting with "/" are treated as paths; anything else is taken to be a uri
        // already and returned as it is.
        return uri.startsWith("/") ? Uri.fromFile(new File(uri)).toString() : uri;
    }

    public static String getAlbumArtUrl(Context context, String path, String art) {
        return getAlbumArtUri(context, path, art);
    }

    public static String getImageUri(Context context, String path, String art) {
        return getAlbumArtUri(context, path, art);
    }

    public static String getImageUrl(Context context, String path, String art) {
        return getAlbumArtUri(context, path, art);
    }

    public static String getThumbnailUrl(Context context, String path, String thumbnail) {
        return getAlbumArtUri(context, path, thumbnail);
    }

    public static String getArtPath(Context context, String artistArt, String albumArt) {
        return getAlbumArtUri(context, artistArt, albumArt);
    }

    public static String getTrackInfo(Context context, String uri, String albumArt) {
        return getAlbumArtUri(context, uri, albumArt);
    }

    /** The source a uri streams from (its scheme, e.g. "dropbox"); null for local files. */
    public static String getUriLabel(String uri) {
        // A bare path such as "/sdcard/a.mp3" parses with no scheme and so also yields null, the
        // same as a "file" uri.
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        return "file".equals(scheme) ? null : scheme;
    }

    /** The last segment of a uri or path, e.g. "a.mp3" for "file:///sdcard/a.mp3". */
    public static String getFileName(String uri) {
        return uri == null ? null : Uri.parse(uri).getLastPathSegment();
    }

    /** The file format shown in lists: the upper-case extension, e.g. "MP3". */
    public static String getFileFormat(String uri) {
        String name = getFileName(uri);
        // A name without a dot gives "", not null; Locale.US keeps upper-casing independent of the
        // device locale.
        return name == null ? null : FileUtil.getExtension(name).toUpperCase(Locale.US);
    }

    public static boolean isPlayableMimeType(String mimeType) {
        // Prefixes are matched case-sensitively, so "audio/mpeg" and "application/ogg" pass but
        // "Audio/MPEG" and "video/mp4" do not.
        return mimeType != null
                && (mimeType.startsWith("audio/") || mimeType.startsWith("application/ogg"));
    }

    public static boolean isSupportedMimeType(String mimeType) {
        return isPlayableMimeType(mimeType);
    }

    public static boolean isSupportedContentType(String contentType) {
        return isPlayableMimeType(contentType);
    }

    /** The values of one header joined as HTTP folds them ("a, b"); null when there are none. */
    public static String joinValues(List<String> values) {
        // An empty list gives "" rather than null; ["a", "b"] gives "a, b".
        return values == null ? null : StringUtils.join(values, ", ");
    }

    public static String joinHeaderValues(List<String> values) {
        return joinValues(values);
    }

    /** The colour at fraction f (0..1) between from and to, channel by channel. */
    public static int interpolateColor(float f, int from, int to) {
        // f is clamped first, so values below 0 or above 1 give from or to exactly.
        f = Math.max(0f, Math.min(1f, f));
        // Each channel is interpolated and rounded on its own: black to white at 0.5 gives 0 + 255
        // × 0.5 = 127.5, rounded to 128, so opaque 0xFF808080.
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
