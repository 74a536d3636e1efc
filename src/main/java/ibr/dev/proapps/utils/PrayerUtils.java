package ibr.dev.proapps.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import ibr.dev.proapps.Utils;
import ibr.dev.proapps.model.PrayerInfo;
import ibr.dev.proapps.settings.SettingsRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The view-free part of the prayer screen: fetching the Hijri date and the prayer table, parsing
 * the table and storing the result. PrayerUI runs these on its Rx threads and PrayerWorker calls
 * them directly on its own thread, so every fetch here blocks.
 */
public final class PrayerUtils {

    private static final String TAG = "PrayerUtils";

    private static final String[] prayer = {"date", "fajr", "shuruq", "dhuhr", "asr", "mghrib", "isha"};

    private PrayerUtils() {
    }

    /**
     * Reads the body of update.json, whose "hijri" section hijriDate parses. The connection has a
     * 15 s timeout.
     */
    public static String fetchHijriJson() throws IOException {
        return Jsoup.connect(Utils.api(Utils.ACTION_UPDATE))
                .userAgent("Mozilla/5.0 (Windows NT 10.0; rv:91.0) Gecko/20100101 Firefox/91.0")
                .referrer(Utils.api(Utils.ACTION_UPDATE))
                .sslSocketFactory(SSLSocketFactoryUtils.socketFactory())
                .followRedirects(true)
                .ignoreContentType(true)
                .timeout(15000)
                .execute()
                .body();
    }

    /**
     * Throws when the reply is not JSON or has no "hijri" object.
     */
    public static String hijriDate(Context context, String result) throws JSONException {
        JSONObject mainObject = new JSONObject(result);
        JSONObject hijri = mainObject.getJSONObject("hijri");
        String hijriDate;
        // When the reply's correction_date equals today (yyyy.MM.dd), the
        // exact day, month and year from the reply are used. Otherwise the
        // date is computed locally and shifted by the correction value.
        if (hijri.optString("correction_date", "2024.04.09").equals(DateUtils.dateNow("yyyy.MM.dd"))) {
            String day = hijri.optString("day", "10");
            String month = hijri.optString("month", "12");
            String year = hijri.optString("year", "1445");
            hijriDate = DateUtils.hijriDate(context, day, month, year);
        } else {
            int correction = hijri.optInt("correction", 1);
            hijriDate = DateUtils.hijriDate(context, correction);
        }
        return hijriDate;
    }

    /**
     * Loads today's table page for the given mara CityID.
     */
    public static Document fetchTimes(String city) throws IOException {
        // Month and day are zero-padded here (MM, dd), unlike PrayerUI's timeFormat, and CityID is
        // the stored prayer city.
        String marsUrl = String.format("https://www.mara.gov.om/arabic/calendar_page1.asp?year=%1$s&month=%2$s&day=%3$s&CityID=%4$s",
                DateUtils.dateNow("yyyy"),
                DateUtils.dateNow("MM"),
                DateUtils.dateNow("dd"),
                city);

        return Jsoup.connect(marsUrl)
                .sslSocketFactory(SSLSocketFactoryUtils.socketFactory())
                .get();
    }

    /**
     * Uses only the first table on the page. Every td cell is read in document order and mapped
     * onto the prayer keys: date, fajr, shuruq, dhuhr, asr, mghrib, isha.
     */
    public static PrayerInfo parseTime(Document document, String hijriDate) {
        Elements tables = document.getElementsByTag("table");
        Element tableElement = tables.get(0);

        Elements tableRows = tableElement.getElementsByTag("tr");
        List<String> dataList = new ArrayList<>();
        for (int i = 0; i < tableRows.size(); i++) {
            Element row = tableRows.get(i);
            Elements lineItems = row.getElementsByTag("td");
            for (int j = 0; j < lineItems.size(); j++) {
                dataList.add(lineItems.get(j).text());
            }
        }
        String[] dataArray = dataList.toArray(new String[0]);
        JsonObject jsonObject = new JsonObject();
        // The page must yield at most 7 cells, since prayer has 7 entries and a further cell would
        // index past it. With fewer cells, the later keys are simply absent.
        for (int i = 0; i < dataArray.length; i++) {
            jsonObject.addProperty(prayer[i], dataArray[i]);
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        jsonObject.addProperty("hijri", hijriDate);
        Log.d(TAG, gson.toJson(jsonObject));
        return gson.fromJson(jsonObject, PrayerInfo.class);
    }

    /**
     * The date written here is the one PrayerUI later compares against today in initViews.
     */
    public static void saveData(SettingsRepository pref, PrayerInfo prayerInfo, String hijriDate) {
        pref.fajrTime(prayerInfo.getFajr());
        pref.dhuhrTime(prayerInfo.getDhuhr());
        pref.shuruqTime(prayerInfo.getShuruq());
        pref.asrTime(prayerInfo.getAsr());
        pref.mghribTime(prayerInfo.getMghrib());
        pref.ishaTime(prayerInfo.getIsha());
        pref.hijriDate(hijriDate); // Hijri Date

        // The city is recorded together with the times so that a later city change forces a
        // refetch.
        pref.lastAsyncCity(pref.prayerCity());
        pref.lastAsyncDate(prayerInfo.getDate());

        // The timestamp read by the every-second "last checked" updater.
        pref.lastUpdatePrayer(System.currentTimeMillis());
    }
}
