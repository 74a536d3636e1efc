/*
 * Drives PrayerTimes, the screen that builds a shareable prayer-times message. The success path
 * sends tomorrow's times to one messaging app's package, writes the message to the debug folder
 * and then closes; the failure paths show a status text and stay open. until, borrowed from
 * PrayerUITest, polls for the asynchronous fetch, and text reads a TextView's content.
 */
package ibr.dev.proapps;

import static ibr.dev.proapps.PrayerUITest.text;
import static ibr.dev.proapps.PrayerUITest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import host.Device;

import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {

    private Application app;

    @Before
    public void device() {
        app = Device.install();
    }

    @Test
    public void sharesTomorrowsTimesToWhatsAppAndCloses() throws Exception {
        // The start intent comes from the date-card helper and must target PrayerTimes.
        Intent start = PrayerUITest.fromDateCard(true);
        assertEquals(PrayerTimes.class.getName(), start.getComponent().getClassName());
        PrayerTimes screen = Robolectric.buildActivity(PrayerTimes.class, start).setup().get();
        // The screen finishes itself only after it has fetched and sent the message, so waiting
        // for that covers both steps.
        until(screen::isFinishing);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The intent is aimed at a single app package rather than a chooser.
        assertEquals("com.whatsapp", sent.getPackage());
        String message = sent.getStringExtra(Intent.EXTRA_TEXT);
        String[] times = PrayerUITest.times("0", LocalDate.now().plusDays(1));
        int[] lines = {R.string.fajr_string, R.string.shuruq_string, R.string.dhuhr_string, R.string.asr_string, R.string.mghrib_string, R.string.isha_string};
        // Each line is the prayer's format string filled with tomorrow's time and followed by a
        // newline; index 0 to 5 follows the same order as times.
        for (int i = 0; i < 6; i++) assertTrue(message.contains(String.format(app.getString(lines[i]), times[i]) + "\n"));
        assertTrue(message.contains(PrayerUITest.hijri(app, "p_hijri") + "\n" + DateUtils.tomorrowDateString(app) + "\n"));
        // The message number counts the days since midnight of 9 December 2012 in Muscat.
        long days = ChronoUnit.DAYS.between(ZonedDateTime.of(2012, 12, 9, 0, 0, 0, 0, ZoneOffset.ofHours(4)), ZonedDateTime.now());
        assertTrue(message.contains(String.format(app.getString(R.string.prayer_msg_9), days)));
        // The same message plus one trailing newline is written to the msg file in the debug
        // folder.
        assertEquals(message + "\n", new String(Files.readAllBytes(new File(FileUtil.debugDir(), "msg").toPath()), "UTF-8"));
    }

    @Test
    public void failuresShowTheirTextAndStay() throws Exception {
        // With no network, the screen shows the no-connection text immediately and hides its
        // progress bar.
        Device.network(false, false);
        PrayerTimes offline = Robolectric.buildActivity(PrayerTimes.class).setup().get();
        assertEquals(app.getString(R.string.no_internet_connection), text(offline, R.id.waitBar));
        assertEquals(View.GONE, offline.findViewById(R.id.progressBar).getVisibility());
        Device.network(true, true);
        File json = new File(Device.STATE, "update.json");
        File away = new File(Device.STATE, "update.json.away");
        // Moving the served update.json away makes the fetch fail; the finally block moves it back
        // even if an assertion throws.
        assertTrue(json.renameTo(away));
        try {
            PrayerTimes failed = Robolectric.buildActivity(PrayerTimes.class).setup().get();
            until(() -> text(failed, R.id.waitBar).equals(app.getString(R.string.prayer_msg_unsuccess)));
            // On a failed fetch the screen stays open and starts nothing.
            assertEquals(false, failed.isFinishing());
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        } finally {
            assertTrue(away.renameTo(json));
        }
    }
}
