package ibr.dev.proapps.utils;

/**
 * update carries speed and ETA as preformatted text alongside two counters.
 */
public interface ProgressListener {
    void done();
    void onError(String error);
    void update(long line, long progress, String speed, String eta);
}
