package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.util.MediaUtils;

/**
 * Handler for PlaylistParser. The cover path and sibling media info are cached in this instance
 * after their first successful lookup.
 */
final class PlaylistLoader$2 implements PlaylistParser.PlaylistHandler {
    private String coverPath;
    private MediaMetaInfo metaInfo;
    final Context context;

    PlaylistLoader$2(Context context1) {
        context = context1;
    }

    @Override
    public File getFile(FileViewItem fileviewitem) {
        return (File) fileviewitem.getData();
    }

    /**
     * Scans the folder of the playlist file. The first image file whose name starts with cover,
     * art, disc or front is chosen. A null result is not cached, so the scan runs again on the
     * next call.
     */
    @Override
    public String getCoverPath(FileViewItem fileviewitem) {
        if (coverPath == null) {
            File afile[] = ((File) fileviewitem.getData()).getParentFile().listFiles();
            if (afile != null) {
                int i = 0;
                do {
                    while (i >= afile.length) {
                        return coverPath;
                    }
                    String s = afile[i].getName().toLowerCase();
                    if (s.startsWith("cover") || s.startsWith("art") || s.startsWith("disc")
                            || s.startsWith("front")) {
                        // このファイルは画像ファイルか？
                        MediaFile.MediaFileType mediafiletype = MediaFile
                                .getFileType(afile[i]
                                        .getName());
                        if (mediafiletype != null && MediaFile.isImageFileType(mediafiletype.fileType)) {
                            coverPath = afile[i].getAbsolutePath();
                            break;
                        }
                    }
                    i++;
                } while (true);
            }
        }
        return coverPath;
    }

    @Override
    public MediaMetaInfo findSiblingMediaInfo(FileViewItem fileviewitem) {
        if (metaInfo == null) {
            File afile[] = ((File) fileviewitem.getData()).getParentFile().listFiles();
            if (afile != null) {
                String s = ((File) fileviewitem.getData()).getName();
                // 全ファイルを走査して同名で始まるメディアファイルを検索
                int i = 0;
                do {
                    if (i >= afile.length) {
                        break;
                    }
                    if (afile[i].getName().startsWith(s)) {
                        MediaFile.MediaFileType mediafiletype = MediaFile
                                .getFileType(afile[i]
                                        .getName());
                        if (mediafiletype != null && MediaFile.isAudioFileType(mediafiletype.fileType)) {
                            metaInfo = new MediaMetaInfo(afile[i].getAbsolutePath(),
                                    mediafiletype.mimeType);
                            break;
                        }
                    }
                    i++;
                } while (true);
            }
        }
        return metaInfo;
    }

    @Override
    public MediaMetaInfo resolveMediaInfo(FileViewItem fileviewitem, String s) {
        File file1 = new File(s);
        File file;
        if (!file1.isAbsolute()) {
            file = new File(((File) fileviewitem.getData()).getParentFile(), s);
        } else {
            file = file1;
        }
        if (file.exists()) {
            MediaFile.MediaFileType mediafiletype = MediaFile.getFileType(file.getName());
            if (mediafiletype != null && MediaFile.isAudioFileType(mediafiletype.fileType))
                return MediaUtils.getMediaMetaInfo(context, file);
        }
        return null;
    }
}
