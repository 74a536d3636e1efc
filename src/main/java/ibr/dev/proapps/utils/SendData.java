/*
 * Background thread that POSTs a map of parameters as a form body to one URL and hands the
 * response text to a callback. run builds the "key=value&..." body, sends it, reads the whole
 * reply and disconnects in finally. The callback fires once per run, on this worker thread, with
 * (body, true) on success or (null, false) on any IOException. Start it with start(), since
 * calling run() directly blocks the caller.
 */
package ibr.dev.proapps.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class SendData extends Thread {
    private final String mPostUrl;
    private final Map<String, String> mPostParams;
    private final Callback mCallBack;
    private static final String TAG = SendData.class.getSimpleName();

    public SendData(final String postUrl, final Map<String, String> postParams, final Callback callBack) {
        mPostUrl = postUrl;
        mPostParams = postParams;
        mCallBack = callBack;
    }

    /**
     * Reads byte by byte until end of stream, then decodes with the platform default charset.
     */
    private static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return out.toString();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(mPostUrl);
            conn = (HttpURLConnection) url.openConnection();
            final StringBuilder postData = new StringBuilder();
            if (mPostParams != null) {
                final Iterator<Map.Entry<String, String>> iterator = mPostParams.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<String, String> param = iterator.next();
                    // Pairs are joined in the map's iteration order, with "&" only between
                    // entries, so a null or empty map sends an empty body.
                    postData.append(param.getKey()).append("=").append(param.getValue());
                    if (iterator.hasNext()) postData.append("&");
                }
            }
            final byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
            final int postDataLength = postDataBytes.length;
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            // The length counts encoded bytes, not characters: "a=é" is 3 characters but 4 UTF-8
            // bytes.
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Send post data
            final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postDataBytes);
            wr.flush();

            final InputStream is = new BufferedInputStream(conn.getInputStream());
            final String result = read(is);
            is.close();

            Log.d(TAG, "result: " + result);
            if (mCallBack != null) mCallBack.callBack(result, true);

        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e);
            if (mCallBack != null) mCallBack.callBack(null, false);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public interface Callback {
        void callBack(String result, boolean success);
    }
}
