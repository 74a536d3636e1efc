/*
 * Builds a TLS socket factory from a fresh SSLContext, wrapping setup failures in an unchecked
 * exception.
 */
package ibr.dev.proapps.utils;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryUtils {
    private SSLSocketFactoryUtils() {}
    private static final String TAG = SSLSocketFactoryUtils.class.getSimpleName();

    public static SSLSocketFactory socketFactory()  {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // null trust managers: use the platform's default certificate validation
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.d(TAG, "Failed to create a SSL socket factory!");
            throw new RuntimeException("Failed to create a SSL socket factory!", e);
        }
    }
}
