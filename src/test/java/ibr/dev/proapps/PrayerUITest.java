/*
 * Drives the prayer-times screen under Robolectric on the device that Device.install gives. Tests
 * seed SettingsRepository with a stored date, city and fajr time, open PrayerUI, and advance the
 * device with Device.run until the screen fills. What the screen shows is then compared with the
 * city's CSV table under Device.ROOT and with update.json under Device.STATE. The package-private
 * static helpers (times, hijri, until, text, lastToast, fromDateCard) compute expected values and
 * wait on the screen. Tests that rewrite update.json write its original bytes back in a finally
 * block, so later tests read the unmodified file.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import host.Device;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrayerUITest {

    private Application app;
    private SettingsRepository pref;

    /**
     * Runs before each test: Device.install gives the Application, and pref is the same repository
     * PrayerUI reads, so values stored through pref are what the opened screen sees.
     */
    @Before
    public void device() {
        app = Device.install();
        pref = RepositoryHelper.getSettingsRepository(app);
    }

    /** The six times the mara page holds for the city on that date (fajr .. isha). */
    static String[] times(String city, LocalDate date) throws Exception {
        // Scans the city's CSV line by line and picks the first row by its leading month number,
        // ignoring the day. For a March date the row starting "3," matches, and the rest of that
        // row, split on commas, gives the six times. A row starting "13," never matches "1," or
        // "3,".
        for (String line : Files.readAllLines(new File(Device.ROOT, "stubs/sites/mara/" + city + ".csv").toPath())) {
            if (line.startsWith(date.getMonthValue() + ",")) return line.substring(line.indexOf(',') + 1).split(",");
        }
        // Reached only when no row starts with the month, so the calling test fails instead of
        // getting an empty array.
        throw new AssertionError("no times for " + date);
    }

    /** The Hijri date the update server's section gives on a day that is not its correction_date. */
    static String hijri(Application app, String section) throws Exception {
        // Reads update.json as UTF-8 and passes the section's integer "correction" to
        // DateUtils.hijriDate. The expected text therefore comes from the same helper plus the
        // server's correction, with no fixed date in the test.
        String json = new String(Files.readAllBytes(new File(Device.STATE, "update.json").toPath()), "UTF-8");
        return DateUtils.hijriDate(app, new JSONObject(json).getJSONObject(section).getInt("correction"));
    }

    static void until(BooleanSupplier done) {
        // Polls up to 100 times with Device.run(200) between checks, which is about 20 s of device
        // time. If the condition still fails, the final assert reports "timed out".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Device.run(200);
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        // A missing id gives a NullPointerException and a view of another type gives a
        // ClassCastException, so a wrong id fails loudly.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String lastToast(Application app) {
        // Uses the newest toast Robolectric recorded; its custom view holds the message in
        // md_toast_text. With no toast shown, get(-1) throws.
        List<Toast> toasts = shadowOf(app).getShownToasts();
        return ((TextView) toasts.get(toasts.size() - 1).getView().findViewById(R.id.md_toast_text)).getText().toString();
    }

    /** Opens Main and taps (or long-presses) its date card; gives the screen intent that started. */
    static Intent fromDateCard(boolean longPress) {
        // Main is fully set up, and then every activity it started on its own is drained, so the
        // intent read after the press is only the one the date card caused.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        View card = main.findViewById(R.id.showDate);
        // performClick and performLongClick report whether a listener handled the event, so the
        // assert fails if the card has no handler for the chosen press.
        assertTrue(longPress ? card.performLongClick() : card.performClick());
        return shadowOf(main).getNextStartedActivity();
    }

    private PrayerUI open() {
        return Robolectric.buildActivity(PrayerUI.class).setup().get();
    }

    /**
     * Seeds the last fetch's date in d/M/yyyy, its city id and the stored fajr time, the three
     * values the tests below vary.
     */
    private void store(String date, String city, String fajr) {
        pref.lastAsyncDate(date);
        pref.lastAsyncCity(city);
        pref.fajrTime(fajr);
    }

    /**
     * Same order as the CSV columns that times returns, fajr first and isha last, so TIMES[i]
     * pairs with times[i].
     */
    private static final int[] TIMES = {R.id.fajr_time, R.id.shuruq_time, R.id.dhuhr_time, R.id.asr_time, R.id.mghrib_time, R.id.isha_time};

    @Test
    public void fetchesShowsAndStoresTodaysTimes() throws Exception {
        // Reaches PrayerUI through Main's date card and builds it from that very intent, so any
        // extras the card adds reach the screen.
        Intent screen = fromDateCard(false);
        assertEquals(PrayerUI.class.getName(), screen.getComponent().getClassName());
        PrayerUI ui = Robolectric.buildActivity(PrayerUI.class, screen).setup().get();
        // Fajr text turning non-empty marks the fetch as done. No city is set, so the expected
        // table is city "0", whose name the ce_date check below expects to be muscat.
        until(() -> !text(ui, R.id.fajr_time).isEmpty());
        String[] times = times("0", LocalDate.now());
        for (int i = 0; i < 6; i++) assertEquals(times[i], text(ui, TIMES[i]));
        assertEquals(hijri(app, "hijri"), text(ui, R.id.hijri_date));
        // The success toast must be the last one, so an error toast shown after it fails here.
        assertEquals(app.getString(R.string.update_success), lastToast(app));
        assertTrue(text(ui, R.id.ce_date).startsWith(app.getString(R.string.muscat) + " - "));
        // refresh_date must change after 2.1 s of device time with no user action, so the open
        // screen updates that text by itself.
        String checked = text(ui, R.id.refresh_date);
        Device.run(2100);
        assertNotEquals(checked, text(ui, R.id.refresh_date));
        // The stored date is the page's, and it must read as today's so the next opening needs no fetch.
        assertEquals(DateUtils.dateNow("d/M/yyyy"), pref.lastAsyncDate());
        // A second PrayerUI shows the fetched fajr at once, without until, because the stored date
        // and city now match today and the current city.
        assertEquals(times[0], text(open(), R.id.fajr_time));
    }

    @Test
    public void storedTimesShowOnlyForTodayAndTheChosenCity() {
        // City 28 is chosen and the device goes offline, so any time shown can only come from
        // storage. Stored for city 0 the field stays empty, stored for yesterday it stays empty,
        // and only today's date with city 28 shows 4:44.
        pref.prayerCity("28");
        store(DateUtils.dateNow("d/M/yyyy"), "0", "4:44");
        Device.network(false, false);
        assertEquals("", text(open(), R.id.fajr_time));
        // Yesterday uses the same d/M/yyyy pattern as the matching case, so only the day differs.
        store(DateTimeFormatter.ofPattern("d/M/yyyy").format(LocalDate.now().minusDays(1)), "28", "4:44");
        assertEquals("", text(open(), R.id.fajr_time));
        store(DateUtils.dateNow("d/M/yyyy"), "28", "4:44");
        assertEquals("4:44", text(open(), R.id.fajr_time));
    }

    @Test
    public void pullToRefreshFetchesTheChosenCityWithShuruqHidden() throws Exception {
        pref.prayerCity("28");
        pref.hideShuruqTime(true);
        store(DateUtils.dateNow("d/M/yyyy"), "28", "4:44");
        PrayerUI ui = open();
        // City 28 shows as barka in the date line.
        assertTrue(text(ui, R.id.ce_date).startsWith(app.getString(R.string.barka) + " - "));
        // With hideShuruqTime, both the shuruq row and view2 are GONE, not just invisible.
        assertEquals(View.GONE, ui.findViewById(R.id.shuruq).getVisibility());
        assertEquals(View.GONE, ui.findViewById(R.id.view2).getVisibility());
        // On the update server's correction_date, its own Hijri date shows.
        Path json = new File(Device.STATE, "update.json").toPath();
        byte[] original = Files.readAllBytes(json);
        // The whole file is replaced by a single hijri section whose correction_date is today in
        // yyyy.MM.dd. The screen must then show the given day, month and year, with month 9
        // written by its Arabic name below.
        Files.writeString(json, "{\"hijri\":{\"correction_date\":\"" + DateUtils.dateNow("yyyy.MM.dd") + "\",\"day\":\"05\",\"month\":\"9\",\"year\":\"1447\"}}");
        try {
            // onRefresh is called directly, as a pull gesture would call it. The fetch counts as
            // done once fajr no longer reads the seeded 4:44.
            ui.onRefresh();
            until(() -> !text(ui, R.id.fajr_time).equals("4:44"));
        } finally {
            // Runs even when the wait times out, so other tests see the original update.json.
            Files.write(json, original);
        }
        assertEquals("05 رمضان 1447 هـ", text(ui, R.id.hijri_date));
        assertEquals(times("28", LocalDate.now())[0], text(ui, R.id.fajr_time));
        // The fetched fajr also replaces the stored one.
        assertEquals(times("28", LocalDate.now())[0], pref.fajrTime());
    }

    @Test
    public void noNetworkShowsNoInternetText() {
        // With Device.network(false, false) the Hijri field shows no_internet and the same text is
        // toasted.
        Device.network(false, false);
        PrayerUI ui = open();
        assertEquals(app.getString(R.string.no_internet), text(ui, R.id.hijri_date));
        assertEquals(app.getString(R.string.no_internet), lastToast(app));
    }

    @Test
    public void failedFetchShowsErrorText() throws Exception {
        String error = app.getString(R.string.error_fetch_prayer_time);
        // A Hijri reply without its "hijri" object, then a city the prayer site has no table for.
        Path json = new File(Device.STATE, "update.json").toPath();
        byte[] original = Files.readAllBytes(json);
        // update.json now has no "hijri" object, so the first pass fails on the Hijri reply.
        Files.writeString(json, "{\"p_hijri\":{}}");
        try {
            // First city 0 with the broken file, then 99. The file is restored at the end of the
            // first pass, so the second failure comes from the missing city table alone.
            for (String city : new String[]{"0", "99"}) {
                pref.prayerCity(city);
                PrayerUI ui = open();
                until(() -> text(ui, R.id.hijri_date).equals(error));
                // After a failure the error text stays visible and the spinner is GONE.
                assertEquals(View.VISIBLE, ui.findViewById(R.id.hijri_date).getVisibility());
                assertEquals(View.GONE, ui.findViewById(R.id.progressBar).getVisibility());
                Files.write(json, original);
            }
        } finally {
            Files.write(json, original);
        }
    }

    @Test
    public void menuOpensSettingsAzkarAndAbout() {
        store(DateUtils.dateNow("d/M/yyyy"), "0", "4:44");
        PrayerUI ui = open();
        int[] items = {R.id.open_settings, R.id.azkar_1, R.id.azkar_2};
        Class<?>[] screens = {Settings_prayer.class, Azkar1.class, Azkar2.class};
        // items and screens are parallel arrays. getNextStartedActivity consumes the intent it
        // returns, so each check sees only the start its own click caused.
        for (int i = 0; i < items.length; i++) {
            shadowOf(ui).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(ui).clickMenuItem(R.id.show_info);
        // show_info opens an AlertDialog. Its message is a Spanned holding three URLSpans, the
        // first pointing at the mara calendar page. The TextView must use LinkMovementMethod, or
        // the spans could not be tapped.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView message = about.findViewById(android.R.id.message);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://www.mara.gov.om/arabic/calendar_page1.asp", links[0].getURL());
        assertEquals(3, links.length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void screenshotIsSharedOnlyWithTodaysTimes() throws Exception {
        PrayerUI ui = open();
        // Before any times arrive, the screenshot item only toasts cannot_share_screenshot and
        // starts nothing.
        shadowOf(ui).clickMenuItem(R.id.take_screenshot);
        assertEquals(app.getString(R.string.cannot_share_screenshot), lastToast(app));
        assertEquals(null, shadowOf(ui).getNextStartedActivity());
        until(() -> !text(ui, R.id.fajr_time).isEmpty());
        shadowOf(ui).clickMenuItem(R.id.take_screenshot);
        // Once times show, the screenshot goes out as a chooser wrapping ACTION_SEND. Its stream
        // is a content URI under the app's provider authority, named by pref.lastScreenShot, and
        // the file with that name in shareDir is non-empty.
        Intent chooser = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("ibr.dev.proapps.provider", image.getAuthority());
        assertEquals(pref.lastScreenShot(), image.getLastPathSegment());
        assertTrue(new File(FileUtil.shareDir(), pref.lastScreenShot()).length() > 0);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.refresh_date).getVisibility());
    }
}
