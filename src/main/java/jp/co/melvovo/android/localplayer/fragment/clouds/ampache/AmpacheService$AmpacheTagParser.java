package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;

import org.xml.sax.Attributes;

/**
 * Builds one tag per tag element.
 */
class AmpacheService$AmpacheTagParser extends AmpacheService$AmpacheHandler {

    private AmpacheTag tag;

    public AmpacheService$AmpacheTagParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if (localName.equals("tag")) {
            tag = new AmpacheTag();
            tag.id = atts.getValue("id");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        // Child elements update the tag most recently started, so they must follow a tag start
        // tag.
        if (localName.equals("name")) {
            tag.name = buffer.toString();
        } else if (localName.equals("albums")) {
            tag.tagColor = buffer.toString();
        } else if (localName.equals("artists")) {
            tag.tagName = buffer.toString();
        } else if (localName.equals("tag")) {
            items.add(tag);
        }
    }
}
