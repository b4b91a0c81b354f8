package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.xml.sax.Attributes;

/**
 * Builds one artist per artist element. Counts go through MiscUtils.toInt and rating through
 * MiscUtils.toRating.
 */
class AmpacheService$AmpacheArtistParser extends AmpacheService$AmpacheHandler {
    private AmpacheArtist artist;

    public AmpacheService$AmpacheArtistParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if (localName.equals("artist")) {
            artist = new AmpacheArtist();
            artist.id = atts.getValue("id");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        // Child elements update the artist most recently started, so they must follow an artist
        // start tag.
        if (localName.equals("name")) {
            artist.name = buffer.toString();
        } else if (localName.equals("albums")) {
            artist.albumCount = MiscUtils.toInt(buffer.toString());
        } else if (localName.equals("songs")) {
            artist.songCount = MiscUtils.toInt(buffer.toString());
        } else if (localName.equals("rating")) {
            artist.rating = MiscUtils.toRating(buffer.toString());
        } else if (localName.equals("artist")) {
            items.add(artist);
        }
    }
}
