/*
 * URL-encodes and decodes text as UTF-8. When the charset lookup fails, each method logs the error
 * and returns an empty string.
 */
package ibr.dev.proapps.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class EncUtils {

    private static final String TAG = "EncUtils";

    private EncUtils() {
    }

    /**
     * Every Java platform supports UTF-8, so the catch path is not expected. Encoding turns spaces
     * into "+".
     */
    public static String encodeUrl(String url) {
        String encodedUrl = "";
        try {
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error: " + e);
        }
        return encodedUrl;
    }

    /**
     * Decoding turns "+" into a space. Malformed % sequences throw IllegalArgumentException, which
     * is not caught here.
     */
    public static String decodeUrl(String url) {
        String decodedUrl = "";
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error: " + e);
        }
        return decodedUrl;
    }
}
