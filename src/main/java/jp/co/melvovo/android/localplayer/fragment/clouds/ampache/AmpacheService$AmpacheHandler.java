package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import java.io.CharArrayWriter;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler. It collects parsed objects in items and the API error code and message.
 */
public class AmpacheService$AmpacheHandler extends DefaultHandler {
    public ArrayList<AmpacheObject> items;
    public String errorMessage;
    public int errorCode;
    protected CharArrayWriter buffer;

    public AmpacheService$AmpacheHandler() {
        items = new ArrayList<AmpacheObject>();
        errorMessage = null;
        errorCode = 0;
        buffer = new CharArrayWriter();
    }

    public void startDocument() {

    }

    public void endDocument() {
    }

    /**
     * Text is appended until the next start tag clears the buffer. The buffer therefore holds the
     * text since the last start tag.
     */
    public void characters(char ch[], int start, int length) {
        buffer.write(ch, start, length);
    }

    public void startElement(String uri, String localName, String qName, Attributes attr) {

        // The code attribute is read here; its text is captured in endElement.
        if (localName.equals("error")) {
            errorCode = MiscUtils.toInt(attr.getValue("code"));
        }
        // The reset happens on every start tag, so text read at an end tag belongs to the
        // innermost element.
        buffer.reset();
    }

    public void endElement(String uri, String localName, String name) {
        if (localName.equals("error")) {
            errorMessage = buffer.toString();
        }
    }
}
