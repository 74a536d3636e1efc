/*
 * Downloads a list of URLs one after another on its own thread, writing each body to a file in a
 * directory chosen by the file's suffix. Progress, errors and completion go to a ProgressListener.
 * A status other than 200 that is not a redirect, a non-positive length, or any exception reports
 * onError and abandons the remaining URLs; done is reported only after all of them. The in and fos
 * fields hold the current item's streams, so writeToFile and the finally block can reach them. An
 * interrupt stops the copy loop through an InterruptedIOException.
 */
package ibr.dev.proapps.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import ibr.dev.proapps.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;

public class GetLibsTask extends Thread {
    private static final String TAG = GetLibsTask.class.getSimpleName();
    private final String[] mDownLoadUrls;
    private final ProgressListener mProgressListener;
    private final Context ctx;
    /**
     * These fields are shared between run and writeToFile; they are closed after each item and
     * closed again in finally for whatever remains open.
     */
    private InputStream in = null;
    private FileOutputStream fos = null;
    /**
     * Each read copies at most 8 KiB, and a progress update follows each write.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    public GetLibsTask(Context ctx, @NonNull String[] downLoadUrls, @NonNull ProgressListener progressListener) {
        this.ctx = ctx;
        this.mDownLoadUrls = downLoadUrls;
        this.mProgressListener = progressListener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // The 1-based position feeds the count text; for example, the second of three URLs
            // formats with 2 and 3.
            int i = 1;
            for (final String mDownLoadUrl : mDownLoadUrls) {
                URL url = new URL(mDownLoadUrl);
                final String frac = String.format(ctx.getString(R.string.get_libs_count), i++, mDownLoadUrls.length);
                connection = (HttpURLConnection) url.openConnection();

                boolean redirect = false;
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Keep-Alive", "header");

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // A 301, 302 or 303 is followed once, by opening the Location header's URL
                    // with the same request headers.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;

                    Log.d(TAG, "Response Code => " + responseCode + " != HTTP_OK");
                    Log.d(TAG, "Response Message => " + connection.getResponseMessage());
                    Log.d(TAG, "url => " + url);
                    if (redirect) {

                        String redirectUrl = connection.getHeaderField("Location");
                        connection.disconnect();

                        connection = (HttpURLConnection) new URL(redirectUrl).openConnection();

                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Keep-Alive", "header");

                        Log.d(TAG, "Redirect url => " + redirectUrl);
                    } else {
                        // Any other non-200 status ends the whole run, so later URLs are not
                        // fetched and done is not called.
                        if (mProgressListener != null) {
                            mProgressListener.onError("Error: => " + connection.getResponseMessage());
                        }
                        return;
                    }
                }

                in = new BufferedInputStream(connection.getInputStream());

                // HttpURLConnection reports -1 when the length is unknown, so a response without a
                // length is rejected by the next check.
                int contentLength = connection.getContentLength();

                if (contentLength <= 0) {
                    Log.d(TAG, "file length must > 0");
                    if (mProgressListener != null) {
                        mProgressListener.onError("Error: => File length must > 0");
                    }
                    return;
                }
                if (null == in) {
                    Log.d(TAG, "InputStream not be null");
                    if (mProgressListener != null) {
                        mProgressListener.onError("Error: => InputStream not be null");
                    }
                    return;
                }
                // The file name comes from the requested URL, not from a redirect target.
                writeToFile(ctx, contentLength, FilenameUtils.getName(mDownLoadUrl), frac);
                // each item's streams and connection are released before the next one replaces them
                in.close();
                if (fos != null) fos.close();
                connection.disconnect();
            }
            // Reached only after every URL has been written or reused.
            mProgressListener.done();
        } catch (Exception e) {
            // An exception from any item, including the cancel thrown in writeToFile, skips the
            // remaining URLs.
            Log.d(TAG, "Error => " + e.getMessage());
            if (mProgressListener != null) {
                mProgressListener.onError("Error => " + e.getMessage());
            }
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error in finally => " + e.getMessage());
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error in the last IOException => " + e.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The name comes from CPUtils.libraryName. Names ending in .apk go to updateDir, names ending
     * in .png to shareDir, and all others to libsDir.
     */
    private void writeToFile(Context ctx, int contentLength, String fileName, String frac) throws IOException {
        int bytesCopied = 0, byteCount;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        String name = CPUtils.libraryName(fileName);
        File dir;
        if (name.endsWith(".apk")) {
            dir = FileUtil.updateDir();
        } else if (name.endsWith(".png")) {
            dir = FileUtil.shareDir();
        } else {
            dir = FileUtil.libsDir();
        }

        File file = new File(dir, name);
        // A stored file whose length differs from contentLength is deleted and downloaded again;
        // one of equal length, for example 4096 and 4096, counts as complete and is reported at
        // full progress without reading the stream.
        if (file.exists() && contentLength != file.length()) {
            file.delete();
        }
        if (file.exists() && contentLength == file.length()) {
            mProgressListener.update(contentLength, contentLength, fileName, frac);
        }

        if (!file.exists()) {
            fos = new FileOutputStream(file, false);

            while ((byteCount = in.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
                bytesCopied += byteCount;
                // Set by interrupt() (GetLibsService.cancel, UpdateUI.onDestroy): fail before the size is
                // stored, after a write, so the partial file's size differs from a stored size of 0
                if (isInterrupted()) throw new InterruptedIOException("Download canceled");

                mProgressListener.update(bytesCopied, contentLength, fileName, frac);
            }

            // Runs only after a full copy, not when an existing file was reused.
            FileUtil.storeLibsSize(ctx, name);
        }
    }
}
