/*
 * Turns an error element into a WSError: the trimmed text becomes the message and the code
 * attribute becomes the code.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

import org.w3c.dom.Node;

public class WSErrorBuilder {

    public WSError buildError(String method, Node errorNode) {
        Node code = errorNode.getAttributes().getNamedItem("code");
        int value = 0;
        try {
            // A missing or non-numeric code attribute leaves the code at 0; code=" 6 " gives 6
            // after trimming.
            value = code == null ? 0 : Integer.parseInt(code.getNodeValue().trim());
        } catch (NumberFormatException e) {
            // no numeric code
        }
        return new WSError(errorNode.getTextContent().trim(), value);
    }
}
