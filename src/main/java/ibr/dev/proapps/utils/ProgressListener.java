package ibr.dev.proapps.utils;

/**
 * update carries the file name and the file count as preformatted text alongside the byte counters.
 */
public interface ProgressListener {
    void done();
    void onError(String error);
    void update(long bytesRead, long contentLength, String fileName, String count);
}
