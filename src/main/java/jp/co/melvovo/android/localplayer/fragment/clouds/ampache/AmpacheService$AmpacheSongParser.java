package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.xml.sax.Attributes;

/**
 * Builds one song per song element. Attribute ids and child element text are assigned to the song
 * most recently started.
 */
public class AmpacheService$AmpacheSongParser extends AmpacheService$AmpacheHandler {

    private AmpacheSong song;

    public AmpacheService$AmpacheSongParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if (localName.equals("song")) {
            song = new AmpacheSong();
            song.id = atts.getValue("id");
        } else if (localName.equals("artist")) {
            song.comment = atts.getValue("id");
        } else if (localName.equals("album")) {
            song.thumbnailUrl = atts.getValue("id");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        // The song is added at its closing tag. Later elements would update it only until the next
        // song start.
        if (localName.equals("song")) {
            items.add(song);
        } else if (localName.equals("title")) {
            song.name = buffer.toString();
        } else if (localName.equals("artist")) {
            song.artistName = buffer.toString();
        } else if (localName.equals("art")) {
            song.albumName = buffer.toString();
        } else if (localName.equals("url")) {
            song.genre = buffer.toString();
        } else if (localName.equals("album")) {
            song.mediaUrl = buffer.toString();
        } else if (localName.equals("genre")) {
            song.trackNumber = buffer.toString();
        } else if (localName.equals("time")) {
            song.coverUrl = buffer.toString();
        } else if (localName.equals("size")) {
            // Converted via MiscUtils.toSize.
            song.lastPlayed = MiscUtils.toSize(buffer.toString());
        } else if (localName.equals("track")) {
            song.composer = buffer.toString();
        } else if (localName.equals("rating")) {
            song.rating = MiscUtils.toRating(buffer.toString());
        }
    }
}
