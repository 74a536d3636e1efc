/*
 * Holds one downloadable format entry read from JSON by Gson, which is also what `VideoInfo` keeps
 * a list of. The `@SerializedName` annotations map snake_case keys such as `filesize_approx`,
 * `format_id` and `format_note` onto camelCase fields. Unannotated fields like `ext`, `vcodec` and
 * `height` match keys of the same name. Every field is final and exposed only through a getter, so
 * callers can read an entry but never change it.
 */
package ibr.dev.proapps.dlp.mapper;

import com.google.gson.annotations.SerializedName;

public class Formats {
    @SerializedName("filesize")
    private final long fileSize;
    @SerializedName("filesize_approx")
    private final long fileSizeApprox;
    private final String format;
    private final String resolution;
    @SerializedName("format_id")
    private final String formatId;
    @SerializedName("format_note")
    private final String formatNote;
    private final String ext;
    private final String vcodec;
    private final String acodec;
    private final int height;
    private final String fps;
    private final String language;
    private final String protocol;

    /**
     * The arguments follow the field order. The constructor only stores them, with no checks, so a
     * null string passed here comes back unchanged from its getter.
     */
    public Formats(long filesize, long fileSizeApprox, String format, String resolution, String formatId, String formatNote, String ext, String vcodec, String acodec, int height, String fps, String language, String protocol) {
        this.fileSize = filesize;
        this.fileSizeApprox = fileSizeApprox;
        this.format = format;
        this.resolution = resolution;
        this.formatId = formatId;
        this.formatNote = formatNote;
        this.ext = ext;
        this.vcodec = vcodec;
        this.acodec = acodec;
        this.height = height;
        this.fps = fps;
        this.language = language;
        this.protocol = protocol;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getFileSizeApprox() {
        return fileSizeApprox;
    }

    public String getFormat() {
        return format;
    }

    public String getResolution() {
        return resolution;
    }

    public String getFormatId() {
        return formatId;
    }

    public String getFormatNote() {
        return formatNote;
    }

    public String getExt() {
        return ext;
    }

    public String getVcodec() {
        return vcodec;
    }

    public String getAcodec() {
        return acodec;
    }

    public int getHeight() {
        return height;
    }

    public String getFps() {
        return fps;
    }

    public String getLanguage() {
        return language;
    }

    public String getProtocol() {
        return protocol;
    }
}
