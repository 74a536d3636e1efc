package ibr.dev.proapps.dlp;

import java.util.List;

/**
 * Result of one finished run: the full command line, the exit code, the elapsed seconds, both
 * outputs and the elapsed time as text (e.g. "45 Second(s)").
 */
public class YoutubeDLResponse {

    private final List<String> command;
    private final int exitCode;
    private final long elapsedTime;
    private final String out;
    private final String err;
    private final String eta;

    public YoutubeDLResponse(List<String> command, int exitCode, long elapsedTime, String out, String err, String eta) {
        this.command = command;
        this.exitCode = exitCode;
        this.elapsedTime = elapsedTime;
        this.out = out;
        this.err = err;
        this.eta = eta;
    }

    public List<String> getCommand() {
        return command;
    }

    public String getOut() {
        return out;
    }

    public String getErr() {
        return err;
    }

    public String getEta() {
        return eta;
    }

}
