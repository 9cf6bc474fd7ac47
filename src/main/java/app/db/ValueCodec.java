/*
 * Turns a field value into form-URL-encoded UTF-8 text and back. A space becomes "+", and other
 * characters become %XX bytes; decode() reverses both, so encode then decode gives the original
 * string back.
 */
package app.db;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes one field value of the backup line format and back. The encoded text holds only
 * letters, digits and . - * _ + %, so it never contains the format's tokens (which all hold
 * a < or >) nor a line break.
 */
public class ValueCodec {

    /** Mode handed to BackupManager.restore by the settings screen; 0 unless set. */
    public static int restoreMode = 0;

    /**
     * A null value cannot be encoded; the JDK encoder throws on it.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String text) {
        try {
            // Malformed % sequences make URLDecoder throw IllegalArgumentException, which reaches
            // the caller.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
