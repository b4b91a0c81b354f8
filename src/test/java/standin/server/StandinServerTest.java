package standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class StandinServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        StandinServer.stop();
    }

    /** Element texts (and id attributes as "name@id") in document order, read by local name as the app's parsers do. */
    private static List<String> get(String url) throws Exception {
        List<String> seen = new ArrayList<>();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            f.newSAXParser().parse(in, new DefaultHandler() {
                StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    if (atts.getValue("id") != null) {
                        seen.add(localName + "@" + atts.getValue("id"));
                    }
                    text.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    seen.add(localName + "=" + text);
                }
            });
        }
        return seen;
    }

    /** Lower-case hex SHA-256, as AmpacheService.addAuthParams computes it. */
    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes())) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private String handshake(String base, String password) throws Exception {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String auth = sha256(time + sha256(password));
        return base + "/server/xml.server.php?action=handshake&auth=" + auth + "&timestamp=" + time
                + "&version=350001&user=me";
    }

    @Test
    public void ampacheHandshakeListsSongsByPageAndStreamsOneWithRange() throws Exception {
        File album = new File(tmp.getRoot(), "Artist/Album");
        album.mkdirs();
        byte[] two = new byte[3000];
        Arrays.fill(two, (byte) 7);
        two[2999] = 9;
        Files.write(new File(album, "01 One.mp3").toPath(), new byte[2000]);
        Files.write(new File(album, "02 Two.mp3").toPath(), two);
        String base = StandinServer.start(tmp.getRoot(), "me", "secret");

        List<String> auth = get(handshake(base, "secret"));
        String token = auth.get(0).substring("auth=".length());
        List<String> page = get(base + "/server/xml.server.php?action=songs&auth=" + token + "&offset=1&limit=1");
        assertEquals("song@2", page.get(0));
        assertTrue(page.contains("title=Two") && page.contains("artist=Artist") && page.contains("album=Album"));
        String url = page.stream().filter(s -> s.startsWith("url=")).findFirst().get().substring(4);

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 1000-2999/3000", c.getHeaderField("Content-Range"));
        assertEquals("audio/mpeg", c.getHeaderField("Content-Type"));
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(two, 1000, 3000), in.readAllBytes());
        }
    }

    @Test
    public void ampacheRefusesAWrongPasswordAndAnUnknownToken() throws Exception {
        String base = StandinServer.start(tmp.getRoot(), "me", "secret");
        assertEquals("error=Error Invalid Handshake - Invalid Username/Password", get(handshake(base, "wrong")).get(0));
        assertEquals("error=Session Expired",
                get(base + "/server/xml.server.php?action=artists&auth=nothing&limit=5000").get(0));
    }
}
