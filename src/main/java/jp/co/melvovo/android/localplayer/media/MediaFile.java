/*
 * Maps file extensions to a media kind (audio, video or image) and a MIME type. The static block
 * fills the map once when the class loads; getFileType lower-cases the extension of a path and
 * looks it up, and the is-methods test the kind codes.
 */
package jp.co.melvovo.android.localplayer.media;

import java.util.HashMap;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.util.FileUtil;

/**
 * File type and MIME type of a media file, looked up by its extension.
 */
public class MediaFile {
    public static final int FILE_TYPE_AUDIO = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_IMAGE = 3;

    /**
     * Written only by the static block during class loading and only read after that.
     */
    private static final HashMap<String, MediaFileType> fileTypeMap = new HashMap<String, MediaFileType>();

    static {
        // Keys must be lower case, because getFileType lower-cases the extension before looking it
        // up.
        addFileType("mp3", FILE_TYPE_AUDIO, "audio/mpeg");
        addFileType("m4a", FILE_TYPE_AUDIO, "audio/mp4");
        addFileType("aac", FILE_TYPE_AUDIO, "audio/aac");
        addFileType("ogg", FILE_TYPE_AUDIO, "audio/ogg");
        // Several extensions may share one MIME type; here three extensions map to audio/ogg.
        addFileType("oga", FILE_TYPE_AUDIO, "audio/ogg");
        addFileType("opus", FILE_TYPE_AUDIO, "audio/ogg");
        addFileType("flac", FILE_TYPE_AUDIO, "audio/flac");
        addFileType("wav", FILE_TYPE_AUDIO, "audio/x-wav");
        addFileType("wma", FILE_TYPE_AUDIO, "audio/x-ms-wma");
        addFileType("amr", FILE_TYPE_AUDIO, "audio/amr");
        addFileType("mid", FILE_TYPE_AUDIO, "audio/midi");
        addFileType("midi", FILE_TYPE_AUDIO, "audio/midi");
        addFileType("mp4", FILE_TYPE_VIDEO, "video/mp4");
        addFileType("m4v", FILE_TYPE_VIDEO, "video/mp4");
        addFileType("3gp", FILE_TYPE_VIDEO, "video/3gpp");
        addFileType("webm", FILE_TYPE_VIDEO, "video/webm");
        addFileType("mkv", FILE_TYPE_VIDEO, "video/x-matroska");
        addFileType("jpg", FILE_TYPE_IMAGE, "image/jpeg");
        addFileType("jpeg", FILE_TYPE_IMAGE, "image/jpeg");
        addFileType("png", FILE_TYPE_IMAGE, "image/png");
        addFileType("gif", FILE_TYPE_IMAGE, "image/gif");
        addFileType("bmp", FILE_TYPE_IMAGE, "image/x-ms-bmp");
        addFileType("webp", FILE_TYPE_IMAGE, "image/webp");
    }

    /**
     * A repeated extension would replace the earlier entry, since put keeps the last value.
     */
    private static void addFileType(String extension, int fileType, String mimeType) {
        fileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
    }

    /**
     * Returns null when the name has no extension or an unknown one; case is ignored.
     */
    public static MediaFileType getFileType(String path) {
        // Lower-casing with Locale.US makes an extension such as MP3 find the mp3 entry whatever
        // the device's locale.
        return path == null ? null : fileTypeMap.get(FileUtil.getExtension(path).toLowerCase(Locale.US));
    }

    /**
     * Compares kind codes such as MediaFileType.fileType and not the extension.
     */
    public static boolean isAudioFileType(int fileType) {
        return fileType == FILE_TYPE_AUDIO;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType == FILE_TYPE_IMAGE;
    }

    /**
     * Audio and video files; MediaPlayer plays the sound of both.
     */
    public static boolean isPlayableFileType(int fileType) {
        return fileType == FILE_TYPE_AUDIO || fileType == FILE_TYPE_VIDEO;
    }

    /**
     * Immutable, and its package-private constructor means that only this package creates
     * instances; all paths with the same extension share one instance.
     */
    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }
}
