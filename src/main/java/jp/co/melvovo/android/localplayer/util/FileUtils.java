/*
 * Forwards to FileUtil.copyFile, which overwrites dst and closes both streams it opens.
 */
package jp.co.melvovo.android.localplayer.util;

import java.io.File;
import java.io.IOException;

/**
 * File copy under the name the download receiver calls.
 */
public class FileUtils {
    public static void copyFile(File src, File dst) throws IOException {
        FileUtil.copyFile(src, dst);
    }
}
