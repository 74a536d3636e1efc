package ibr.dev.proapps.dlp;

import java.util.List;

/**
 * One run of yt_dlp, gallery_dl or the speedtest script: the options, kept in a YoutubeDLOptions,
 * and the URL that ends the command line.
 */
public class YoutubeDLRequest {

    private final String url;
    private final YoutubeDLOptions options = new YoutubeDLOptions();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addOption(String option) {
        options.addOption(option);
        return this;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        options.addOption(option, argument);
        return this;
    }

    public boolean hasOption(String option) {
        return options.hasOption(option);
    }

    /**
     * The option's first value; a flag or a missing option gives null.
     */
    public String getOption(String option) {
        return options.getArgument(option);
    }

    /**
     * The options as YoutubeDLOptions builds them, then the URL, e.g. [-f, best, -o, out, url].
     */
    public List<String> buildCommand() {
        List<String> command = options.buildOptions();
        command.add(url);
        return command;
    }

}
