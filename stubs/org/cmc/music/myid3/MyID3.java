// Stands in for MyID3 (org.cmc.music, not served); the tag work is handed on to mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class MyID3 {

    public MusicMetadataSet read(File file) throws IOException, ID3ReadException {
        try {
            return new MusicMetadataSet(new Mp3File(file));
        } catch (UnsupportedTagException | InvalidDataException e) {
            throw new ID3ReadException(file + ": " + e.getMessage(), e);
        }
    }

    /** Writes the non-null values into the file's ID3v2 tag (made when missing); other frames stay. */
    public void update(File file, MusicMetadataSet set, MusicMetadata values)
            throws UnsupportedEncodingException, ID3WriteException, IOException {
        ID3v2 tag = set.file.hasId3v2Tag() ? set.file.getId3v2Tag() : new ID3v24Tag();
        if (values.getSongTitle() != null) tag.setTitle(values.getSongTitle());
        if (values.getArtist() != null) tag.setArtist(values.getArtist());
        if (values.getAlbum() != null) tag.setAlbum(values.getAlbum());
        if (values.getLyrics() != null) tag.setLyrics(values.getLyrics());
        Vector<ImageData> pictures = values.getPictureList();
        if (pictures != null && !pictures.isEmpty()) {
            ImageData picture = pictures.get(0);
            // ID3v2 reads an omitted MIME type as "image/"; mp3agic writes no picture without one
            String mimeType = picture.mimeType == null || picture.mimeType.length() == 0 ? "image/" : picture.mimeType;
            tag.setAlbumImage(picture.imageData, mimeType, (byte) picture.pictureType, picture.description);
        }
        set.file.setId3v2Tag(tag);
        // mp3agic will not save over the file it reads the audio from
        File tmp = new File(file.getPath() + ".id3tmp");
        try {
            set.file.save(tmp.getPath());
        } catch (NotSupportedException e) {
            tmp.delete();
            throw new ID3WriteException(file + ": " + e.getMessage(), e);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot replace " + file);
        }
    }
}
