package org.cmc.music.myid3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;

@RunWith(RobolectricTestRunner.class)
public class MyID3Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tagsWrittenAsTheTagEditorDoesAreReadBackIntoTheLibraryRow() throws Exception {
        // 3 s of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), tagged track 7 of 12, Jazz
        File raw = tmp.newFile("raw.mp3");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < 115; i++) out.write(frame);
        }
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("old");
        tag.setTrack("7/12");
        tag.setGenreDescription("Jazz");
        mp3.setId3v2Tag(tag);
        File file = new File(tmp.getRoot(), "song.mp3");
        mp3.save(file.getPath());

        // as UpdateTagTask writes the edited tags and the cover
        MyID3 myID3 = new MyID3();
        MusicMetadataSet metadataSet = myID3.read(file);
        MusicMetadata metadata = (MusicMetadata) metadataSet.getSimplified();
        metadata.setArtist("Artist A");
        metadata.setAlbum("Album B");
        metadata.setSongTitle("夜の歌");
        metadata.setLyrics("la la");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        Vector<ImageData> imageDataVector = new Vector<ImageData>();
        imageDataVector.add(new ImageData(jpeg, "", "", 3));
        metadata.setPictureList(imageDataVector);
        myID3.update(file, metadataSet, metadata);

        // as CacheIndexHelper reads a file that the retriever gave no title for
        MediaMetaInfo info = new MediaMetaInfo();
        info.loadFromMusicMetadata((MusicMetadata) new MyID3().read(file).getSimplified(), file, "UTF-8");
        assertEquals("夜の歌", info.title);
        assertEquals("Artist A", info.artist);
        assertEquals("Album B", info.album);
        assertEquals("Jazz", info.getGenre());
        assertEquals(7, info.getTrackNumber2());
        assertEquals(3000, info.duration);
        assertEquals("audio/mpeg", info.mimeType);
        // lyrics and cover as the served library reads them
        ID3v2 written = new Mp3File(file).getId3v2Tag();
        assertEquals("la la", written.getLyrics());
        assertArrayEquals(jpeg, written.getAlbumImage());
    }
}
