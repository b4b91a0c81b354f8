/*
 * Name helpers split at the last dot, and every copy path ends in writeToFile, which pumps an
 * InputStream into a file through a 48 KB buffer: copyToFile calls it directly, copy calls
 * copyFile, and copyFile opens the source, passes it in and closes it afterwards. Each method
 * closes only the stream it opened, so a caller of writeToFile or copyToFile keeps ownership of
 * its input. clearDirectory walks folders depth-first, and both size formatters return
 * MiscUtils.formatSize unchanged.
 */
package jp.co.melvovo.android.localplayer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name, copy and size helpers.
 */
public class FileUtil {

    /** The extension without its dot, e.g. "mp3" for "a.mp3"; "" when there is none. */
    public static String getExtension(String name) {
        // Only the last dot counts: "a.tar.gz" gives "gz", and ".nomedia" gives "nomedia".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The name without its extension, e.g. "list" for "list.index". */
    public static String removeExtension(String name) {
        // ".nomedia", whose only dot is its first character, becomes the empty string.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** Writes the rest of the stream into the file (replacing it); the stream is left open. */
    public static void writeToFile(InputStream in, File file) throws IOException {
        // Append is false, so an existing file is truncated; the output is closed in finally even
        // when a read or write throws.
        OutputStream out = new FileOutputStream(file, false);
        try {
            byte[] buf = new byte[48 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    public static void copyToFile(InputStream in, File file) throws IOException {
        writeToFile(in, file);
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            writeToFile(in, dst);
        } finally {
            in.close();
        }
    }

    public static void copy(File src, File dst) throws IOException {
        copyFile(src, dst);
    }

    /** Deletes everything inside the folder, keeping the folder. */
    public static void clearDirectory(File dir) {
        // listFiles gives null when dir is no folder or cannot be listed, and the loop is then
        // skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are emptied before their own delete, because File.delete does not
                    // remove a folder that still has entries.
                    clearDirectory(file);
                }
                file.delete();
            }
        }
    }

    public static String formatFileSize(long size) {
        return MiscUtils.formatSize(size);
    }

    public static String formatSize(long size) {
        return MiscUtils.formatSize(size);
    }
}
