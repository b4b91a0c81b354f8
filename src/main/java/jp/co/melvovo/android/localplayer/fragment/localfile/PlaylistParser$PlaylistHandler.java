package jp.co.melvovo.android.localplayer.fragment.localfile;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;

/**
 * Supplies the file access PlaylistParser needs, so the parser never reads the filesystem itself.
 */
public interface PlaylistParser$PlaylistHandler {
    File getFile(FileViewItem folder);

    /**
     * Returns null when the path cannot be resolved to a usable audio entry.
     */
    MediaMetaInfo resolveMediaInfo(FileViewItem playlistFile,
            String relativePath);

    String getCoverPath(FileViewItem folder);

    /**
     * May return null; index parsing then drops entries it cannot otherwise resolve.
     */
    MediaMetaInfo findSiblingMediaInfo(FileViewItem folder);

}
