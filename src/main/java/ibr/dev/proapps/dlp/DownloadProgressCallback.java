/*
 * Listener that receives one tidied line of a child process's output at a time.
 */
package ibr.dev.proapps.dlp;

public interface DownloadProgressCallback {
    void onProgressUpdateLine(String line);
}
