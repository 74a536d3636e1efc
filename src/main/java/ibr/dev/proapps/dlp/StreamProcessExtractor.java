/*
 * Drains a child process's output stream on its own thread, which starts from the constructor, so
 * callers only create it and later join it. Each UTF-8 character read is copied into the shared
 * buffer, and the same characters are split into lines. A line is trimmed and has its runs of
 * spaces collapsed before going to the optional callback. Text after the last terminator is never
 * passed to the callback, though it still reaches the buffer.
 */
package ibr.dev.proapps.dlp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

class StreamProcessExtractor extends Thread {

    private final InputStream stream;
    private final StringBuffer buffer;
    private final DownloadProgressCallback callback;

    public StreamProcessExtractor(StringBuffer buffer, InputStream is, DownloadProgressCallback callback) {
        this.stream = is;
        this.buffer = buffer;
        this.callback = callback;
        // Reading starts before the constructor returns, so the buffer may already be filling when
        // the caller gets the object.
        this.start();
    }

    @Override
    public void run() {
        try {
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            StringBuilder lineBuilder = new StringBuilder();

            int next;
            while ((next = reader.read()) != -1) {
                buffer.append((char) next);
                // form feed and carriage return always end a line; newline only when a callback listens
                if (next == 12 || next == 13 || next == 10 && callback != null) {
                    // For example, "  12.5%   of  10MiB " becomes "12.5% of 10MiB".
                    String line = lineBuilder.toString().trim().replaceAll(" +", " ");
                    processOutputLine(line);
                    lineBuilder.setLength(0);
                } else {
                    lineBuilder.append((char) next);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void processOutputLine(String line) {
        if (callback != null) {
            callback.onProgressUpdateLine(line);
        }
    }
}
