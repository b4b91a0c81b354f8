package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.xml.sax.Attributes;

/**
 * Builds one album per album element. Values of its child elements are copied into that album as
 * each child ends.
 */
public class AmpacheService$AmpacheAlbumParser extends AmpacheService$AmpacheHandler {
    private AmpacheAlbum album;

    public AmpacheService$AmpacheAlbumParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        // An artist element is read into the album most recently started, so it must appear inside
        // an album.
        if (localName.equals("album")) {
            album = new AmpacheAlbum();
            album.id = atts.getValue("id");
        } else if (localName.equals("artist")) {
            album.coverUrl = atts.getValue("id");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        if (localName.equals("name")) {
            album.name = buffer.toString();
        } else if (localName.equals("artist")) {
            album.artistName = buffer.toString();
        } else if (localName.equals("tracks")) {
            album.genre = buffer.toString();
        } else if (localName.equals("art")) {
            album.year = buffer.toString();
        } else if (localName.equals("rating")) {
            album.rating = MiscUtils.toRating(buffer.toString());
        } else if (localName.equals("album")) {
            items.add(album);
        }
    }
}
