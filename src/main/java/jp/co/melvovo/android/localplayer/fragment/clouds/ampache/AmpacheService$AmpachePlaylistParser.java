package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;

import org.xml.sax.Attributes;

/**
 * Builds one playlist per playlist element.
 */
class AmpacheService$AmpachePlaylistParser extends AmpacheService$AmpacheHandler {

    private AmpachePlaylist playlist;

    public AmpacheService$AmpachePlaylistParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if (localName.equals("playlist")) {
            playlist = new AmpachePlaylist();
            playlist.id = atts.getValue("id");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        // Child elements update the playlist most recently started, so they must follow a playlist
        // start tag.
        if (localName.equals("name")) {
            playlist.name = buffer.toString();
        } else if (localName.equals("owner")) {
            playlist.ownerName = buffer.toString();
        } else if (localName.equals("items")) {
            playlist.description = buffer.toString();
        } else if (localName.equals("playlist")) {
            items.add(playlist);
        }
    }
}
