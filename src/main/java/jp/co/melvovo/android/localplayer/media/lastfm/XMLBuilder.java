/*
 * Base for the builders that turn one parsed element into a value; getImages is the shared step
 * that collects image children.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a value from one element of a last.fm answer.
 */
public abstract class XMLBuilder<T> {

    public abstract T build(Node node);

    /** The {@code <image size="...">url</image>} children of the node, in document order. */
    protected ImageUrl[] getImages(Node node) {
        List<ImageUrl> images = new ArrayList<ImageUrl>();
        // A null node yields an empty array, and only direct children are scanned, so image
        // elements nested deeper are not collected.
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("image".equals(child.getNodeName())) {
                images.add(new ImageUrl(child.getTextContent().trim()));
            }
        }
        return images.toArray(new ImageUrl[0]);
    }
}
