/*
 * Fetches a web service answer over HTTP into a DOM document and finds child elements in it.
 * loadDocument returns the whole parsed tree, and findNode walks one level of it, which
 * TrackBuilder uses to reach the album element.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XMLUtil {

    /** GETs the URL and parses the answer; an error status still carries an {@code <lfm>} body. */
    public static Document loadDocument(String url) throws IOException, SAXException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // For status 400 and above, the body comes from the error stream, so an error answer
            // can still be parsed.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream gives null when the server sent no body; that case becomes an
            // IOException naming the status and the URL.
            if (in == null) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            } finally {
                // The stream is closed before the connection is dropped, and both run even when
                // parsing throws.
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The first child element of parent named tag; null when there is none or parent is null. */
    public static Node findNode(Node parent, String tag) {
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct element children are checked; text and comment nodes are skipped, and
            // deeper descendants are not searched.
            if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }
}
