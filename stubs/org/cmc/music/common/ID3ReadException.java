// Stands in for MyID3 (org.cmc.music, not served); the tag work is handed on to mp3agic.
package org.cmc.music.common;

public class ID3ReadException extends Exception {
    public ID3ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
