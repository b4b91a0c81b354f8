// Stands in for MyID3 (org.cmc.music, not served); the tag work is handed on to mp3agic.
package org.cmc.music.metadata;

/** An attached picture (ID3v2 APIC): picture type 3 is the front cover. */
public class ImageData {
    public final byte[] imageData;
    public final String mimeType;
    public final String description;
    public final int pictureType;

    public ImageData(byte[] imageData, String mimeType, String description, int pictureType) {
        this.imageData = imageData;
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
    }
}
