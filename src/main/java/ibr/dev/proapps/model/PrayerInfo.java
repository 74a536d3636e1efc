package ibr.dev.proapps.model;

/**
 * One day of prayer times as read from the first table of the mara page. Gson fills it from the
 * JsonObject built in PrayerUtils.parseTime, whose keys are the field names below; a key the page
 * did not yield leaves its field null.
 */
public class PrayerInfo {
    /**
     * The first table cell as the page shows it, in d/M/yyyy form.
     */
    private String date;
    private String fajr;
    private String shuruq;
    private String dhuhr;
    private String asr;
    private String mghrib;
    private String isha;
    /**
     * The Hijri date fetched before the table; it is added to the same JsonObject.
     */
    private String hijri;

    public String getDate() {
        return date;
    }

    public String getFajr() {
        return fajr;
    }

    public String getShuruq() {
        return shuruq;
    }

    public String getDhuhr() {
        return dhuhr;
    }

    public String getAsr() {
        return asr;
    }

    public String getMghrib() {
        return mghrib;
    }

    public String getIsha() {
        return isha;
    }
}
