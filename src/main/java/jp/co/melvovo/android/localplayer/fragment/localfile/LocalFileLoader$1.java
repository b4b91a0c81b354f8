package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.content.Context;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.MediaUtils;

/**
 * Caches coverPath and siblingInfo after the first non-null result, so one instance answers for a
 * single playlist only; createPlaylistParser makes a fresh one each call.
 */
final class LocalFileLoader$1 implements PlaylistParser.PlaylistHandler {
    private String coverPath;
    private MediaMetaInfo siblingInfo;
    final Context context;

    LocalFileLoader$1(Context context) {
        this.context = context;
    }

    @Override
    public File getFile(FileViewItem folder) {
        return (File) folder.getData();
    }

    @Override
    public String getCoverPath(FileViewItem folder) {
        // A null result is not cached, so the directory is rescanned on every call until something
        // is found.
        if(coverPath == null) {
            File file = (File) folder.getData();
            // The cover is looked up in the playlist file's folder.
            File[] files = file.getParentFile().listFiles();
            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    String name = files[i].getName().toLowerCase();
                    // Name prefixes are checked lowercased, but the type lookup uses the original
                    // name.
                    if(name.startsWith("cover") || name.startsWith("art") || name.startsWith("disc")
                            || name.startsWith("front")) {
                        MediaFile.MediaFileType type = jp.co.melvovo.android.localplayer.media.MediaFile.getFileType(files[i].getName());
                        if(type != null && jp.co.melvovo.android.localplayer.media.MediaFile.isImageFileType(type.fileType)) {
                            coverPath = files[i].getAbsolutePath();
                            break;
                        }
                    }
                }
            }
        }
        return coverPath;
    }

    @Override
    public MediaMetaInfo findSiblingMediaInfo(FileViewItem folder) {
        if(siblingInfo == null) {
            File file = (File) folder.getData();
            File[] files = file.getParentFile().listFiles();
            if(files != null) {
                String base = file.getName();
                for(int i = 0; i < files.length; i++) {
                    // Prefix match on the full playlist name, so "a.index" matches "a.index.mp3"
                    // but not "a.mp3".
                    if(files[i].getName().startsWith(base)) {
                        MediaFile.MediaFileType type = jp.co.melvovo.android.localplayer.media.MediaFile.getFileType(files[i].getName());
                        if(type != null && jp.co.melvovo.android.localplayer.media.MediaFile.isAudioFileType(type.fileType)) {
                            siblingInfo = new MediaMetaInfo(
                                    files[i].getAbsolutePath(),
                                    type.mimeType);
                            break;
                        }
                    }
                }
            }
        }
        return siblingInfo;
    }

    @Override
    public MediaMetaInfo resolveMediaInfo(FileViewItem playlistFile,
                                          String relativePath) {
        File base = (File) playlistFile.getData();
        File file = new File(relativePath);
        // Relative entries resolve against the playlist's directory, e.g. "x/a.mp3" in /m/p.m3u
        // becomes /m/x/a.mp3.
        if(!file.isAbsolute()) {
            file = new File(base.getParentFile(), relativePath);
        }
        // Missing or non-audio targets yield null, which callers skip or replace with a fallback.
        if(file.exists()) {
            MediaFile.MediaFileType type = jp.co.melvovo.android.localplayer.media.MediaFile.getFileType(file.getName());
            if(type != null && jp.co.melvovo.android.localplayer.media.MediaFile.isAudioFileType(type.fileType)) {
                MediaMetaInfo mediaMetaInfo = MediaUtils.getMediaMetaInfo(context, file);
                return mediaMetaInfo;
            }
        }
        return null;
    }
}
