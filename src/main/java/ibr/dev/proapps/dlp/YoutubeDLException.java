/*
 * Checked error raised for failed setup, failed process start, duplicate pids, failing exit codes
 * and empty info output.
 */
package ibr.dev.proapps.dlp;

public class YoutubeDLException extends Exception {

    public YoutubeDLException(String message) {
        super(message);
    }

    public YoutubeDLException(String message, Throwable cause) {
        super(message, cause);
    }

    public YoutubeDLException(Throwable cause) {
        super(cause);
    }

}
