package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;

import org.xml.sax.Attributes;

/**
 * Builds one video per video element.
 */
class AmpacheService$AmpacheVideoParser extends AmpacheService$AmpacheHandler {

    private AmpacheVideo video;

    public AmpacheService$AmpacheVideoParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if (localName.equals("video")) {
            video = new AmpacheVideo();
            video.id = atts.getValue("id");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        // Child elements update the video most recently started, so they must follow a video start
        // tag.
        if (localName.equals("title")) {
            video.name = buffer.toString();
        } else if (localName.equals("mime")) {
            video.title = buffer.toString();
        } else if (localName.equals("resolution")) {
            video.artistName = buffer.toString();
        } else if (localName.equals("size")) {
            video.albumName = buffer.toString();
        } else if (localName.equals("url")) {
            video.mediaUrl = buffer.toString();
        } else if (localName.equals("video")) {
            items.add(video);
        }
    }
}
