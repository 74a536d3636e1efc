/*
 * Copies one process stream, decoded as UTF-8, into a caller-supplied StringBuffer on its own
 * thread; the buffer holds the full output only after that thread has ended.
 */
package ibr.dev.proapps.dlp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Thread that copies a process stream into a shared buffer one character at a time.
 */
class StreamGobbler extends Thread {

    private final InputStream stream;
    private final StringBuffer buffer;

    public StreamGobbler(StringBuffer buffer, InputStream is) {
        this.stream = is;
        this.buffer = buffer;
        // The thread starts here, so callers must not call start again.
        this.start();
    }

    @Override
    public void run() {
        try {
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);

            int next;
            // read gives -1 at end of stream; an IOException also ends the copy, keeping what was
            // read so far.
            while ((next = reader.read()) != -1) {
                buffer.append((char) next);
            }
        } catch (IOException ignored) {
        }
    }
}
