/*
 * Turns one playlist file into MediaMetaInfo rows, choosing M3U or index parsing by the file's
 * extension. Locating the file, resolving entry paths, finding a cover image and finding a
 * fallback audio file all go through the PlaylistHandler given to the constructor. Index entries
 * can point into one audio file at a start position, with durations derived from the next entry.
 * M3U entries must resolve to local audio files or are dropped. In the built rows, Path carries an
 * image path and Id carries a duration or time value.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexParser;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexParser.IndexItem;
import jp.co.melvovo.android.localplayer.media.playlist.m3u.M3UParser;
import jp.co.melvovo.android.localplayer.media.playlist.m3u.M3UParser.M3UItem;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class PlaylistParser {
    private static final String TAG = PlaylistParser.class.getSimpleName();

    private Context context;
    private PlaylistParser.PlaylistHandler handler;

    public PlaylistParser(Context context,
            PlaylistParser.PlaylistHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Any extension other than m3u, m3u8 or index returns an empty list instead of failing.
     */
    public List<MediaMetaInfo> parse(FileViewItem playlistFile) throws IOException {
        File file = handler.getFile(playlistFile);
        String ext = FileUtil.getExtension(file.getName());

        if ("m3u".equals(ext) || "m3u8".equals(ext)) {
            return parseM3u(playlistFile, file);
        } else if ("index".equals(ext)) {
            return parseIndex(playlistFile, file);
        }
        return new ArrayList<>();
    }

    private List<MediaMetaInfo> parseIndex(FileViewItem folder, File file) {
        List<MediaMetaInfo> result = new ArrayList<MediaMetaInfo>();

        // The sibling audio file is the fallback source for entries with no path or an
        // unresolvable one.
        MediaMetaInfo dummyInfo = handler.findSiblingMediaInfo(folder);
        String coverPath = handler.getCoverPath(folder);

        IndexParser p = new IndexParser();
        List<IndexParser.IndexItem> items = p.parse(file);
        for (int i = 0; i < items.size(); i++) {
            IndexParser.IndexItem item = items.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append("->\n");
            sb.append(item.getTitle()).append("\n");
            MediaMetaInfo mediaInfo = null;
            if (item.getPath() != null) {// 外部ファイル
                if (item.getPath().indexOf("://") > 0) {
                    mediaInfo = new MediaMetaInfo(dummyInfo);
                    mediaInfo.setAlbum(item.getAlbum());
                    mediaInfo.setArtist(item.getArtist());
                    mediaInfo.setTitle(item.getTitle());
                    mediaInfo.setUri(item.getPath());
                    mediaInfo.setAlbum(item.getAlbum());
                    mediaInfo.setId(item.getDuration());
                } else {
                    mediaInfo = handler.resolveMediaInfo(folder, item.getPath());
                }
            }
            if (mediaInfo == null) {
                mediaInfo = dummyInfo;
            }

            // With no resolved info and no sibling fallback, the entry is skipped entirely.
            if (mediaInfo != null) {
                Uri uri = Uri.parse(mediaInfo.getPath());
                File target = Environments.getFileForSource(context, mediaInfo.getPath());
                String imagePath = item.getImagePath();
                // Image priority is the entry's own image, then the folder cover, then the
                // resolved target file's path.
                if (imagePath == null) {
                    if (coverPath != null) {
                        imagePath = coverPath;
                    } else if (target != null) {
                        imagePath = target.getAbsolutePath();
                    }
                }
                long position = item.getPosition();
                // For every entry but the last, a zero duration is the gap to the next start:
                // positions 0 and 180000 give 180000.
                if (items.size() > (i + 1)) {
                    long duration = item.getDuration();
                    if (duration == 0) {
                        duration = items.get(i + 1).getPosition() - position;
                    }

                    sb.append("duration :").append(duration).append("\n");

                    MediaMetaInfo mediaMetaInfo = new MediaMetaInfo();
                    mediaMetaInfo.setUri(uri.toString());
                    mediaMetaInfo.setTitle(item.getTitle());
                    mediaMetaInfo.setArtist(item.getArtist());
                    mediaMetaInfo.setAlbum(item.getAlbum());
                    mediaMetaInfo.setPath(imagePath);
                    mediaMetaInfo.setMimeType(item.getMimeType());
                    mediaMetaInfo.setPosition(position);
                    mediaMetaInfo.setId(duration);
                    mediaMetaInfo.setPlayControl(item.getPlayControl());

                    result.add(mediaMetaInfo);
                } else if (items.size() == (i + 1)) {
                    MediaMetaInfo mediaMetaInfo = new MediaMetaInfo();
                    mediaMetaInfo.setUri(uri.toString());
                    mediaMetaInfo.setTitle(item.getTitle());
                    mediaMetaInfo.setArtist(item.getArtist());
                    mediaMetaInfo.setAlbum(item.getAlbum());
                    mediaMetaInfo.setPath(imagePath);
                    mediaMetaInfo.setMimeType(item.getMimeType());
                    mediaMetaInfo.setPosition(position);
                    mediaMetaInfo.setId(item.getDuration());
                    mediaMetaInfo.setPlayControl(item.getPlayControl());

                    result.add(mediaMetaInfo);
                }

                LogUtil.debug(TAG, sb.toString());
            }
        }

        return result;
    }

    private List<MediaMetaInfo> parseM3u(FileViewItem playlistFile, File file)
            throws IOException {
        List<MediaMetaInfo> result = new ArrayList<MediaMetaInfo>();

        M3UParser p = new M3UParser();

        List<M3UParser.M3UItem> items = p.parse(file);

        String coverPath = handler.getCoverPath(playlistFile);
        for (int i = 0; i < items.size(); i++) {
            M3UParser.M3UItem item = items.get(i);
            LogUtil.debug(TAG, "item:" + item.getPath());
            // Entries that do not resolve to an existing local audio file are skipped, so the
            // result may be shorter than the playlist.
            MediaMetaInfo mediaInfo = handler.resolveMediaInfo(playlistFile, item.getPath());
            if (mediaInfo == null) {
                continue;
            }
            MediaMetaInfo mediaMetaInfo = new MediaMetaInfo();
            mediaMetaInfo.setUri(mediaInfo.getPath());
            mediaMetaInfo.setTitle(mediaInfo.getTitle2());
            // Duration is taken from getDateModified.
            mediaMetaInfo.setArtist(mediaInfo.getArtist());
            mediaMetaInfo.setAlbum(mediaInfo.getAlbum());
            // Embedded album art is preferred; the folder cover is used when that path is empty.
            mediaMetaInfo.setPath(MiscUtils.isEmpty(mediaInfo.getAlbumArtPath()) ? coverPath : mediaInfo
                    .getAlbumArtPath());
            mediaMetaInfo.setMimeType(mediaInfo.getMimeType());
            // Each M3U entry is a whole file, so playback starts at 0 with no play-control flags.
            mediaMetaInfo.setPosition(0L);
            mediaMetaInfo.setId(mediaInfo.getDateModified());
            mediaMetaInfo.setPlayControl(0);
            result.add(mediaMetaInfo);
        } // for

        return result;
    }

    /**
     * Callbacks the parser needs, each taking the playlist's FileViewItem. resolveMediaInfo
     * returns null when an entry cannot be used.
     */
    public interface PlaylistHandler {
        File getFile(FileViewItem folder);

        MediaMetaInfo resolveMediaInfo(FileViewItem playlistFile,
                String relativePath);

        String getCoverPath(FileViewItem folder);

        MediaMetaInfo findSiblingMediaInfo(FileViewItem folder);

    }
}
