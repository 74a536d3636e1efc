/*
 * Models the top-level JSON description of one media item, read by Gson. It holds identity, live
 * and extractor data, optional series and episode fields, and the list of `Formats` entries that
 * describe each available variant. All state is final and read-only through getters.
 */
package ibr.dev.proapps.dlp.mapper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VideoInfo {
    // Top-Level
    private final String id;
    private final String title;
    @SerializedName("is_live")
    private final boolean isLive;
    private final String extractor;
    private final String protocol;
    private final String ext;
    // Series
    private final String series;
    @SerializedName("episode_number")
    private final float ep;

    // Format
    private final ArrayList<Formats> formats;

    /**
     * `ep` arrives as an int and widens to the float field. Built here it is always a whole
     * number, while Gson can fill in fractional `episode_number` values such as 2.5.
     */
    public VideoInfo(String id, String title, boolean isLive, String extractor, String protocol, String ext, String series, int ep, ArrayList<Formats> formats) {
        this.id = id;
        this.title = title;
        this.isLive = isLive;
        this.extractor = extractor;
        this.protocol = protocol;
        this.ext = ext;
        this.series = series;
        this.ep = ep;
        this.formats = formats;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean getIsLive() {
        return isLive;
    }

    public String getExtractor() {
        return extractor;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getExt() {
        return ext;
    }

    public String getSeries() {
        return series;
    }

    public float getEp() {
        return ep;
    }

    public ArrayList<Formats> getFormats() {
        return formats;
    }
}
