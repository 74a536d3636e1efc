/*
 * Runs PrayerWorker once through WorkManager and checks what each run leaves behind: the stored
 * day, city and times, the hijri-date notification, and PrayerUI opening on the stored times. run
 * enqueues a fresh one-time request each call, polls with PrayerUITest.until until that request
 * has finished, and returns its final state. hijriNotices keeps only the posted notifications
 * whose title is the hijri title, so other notices are ignored.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import host.Device;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.worker.PrayerWorker;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrayerSyncTest {

    private Application app;
    private SettingsRepository pref;

    @Before
    public void device() {
        app = Device.install();
        pref = RepositoryHelper.getSettingsRepository(app);
    }

    private WorkInfo.State run() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(PrayerWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        // The worker runs asynchronously, so this polls the request's state until WorkManager
        // reports it finished.
        PrayerUITest.until(() -> state(request).isFinished());
        return state(request);
    }

    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            // The future's checked exceptions are rethrown unchecked so that state can be called
            // inside the until lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRunStoresTheDayAndPostsTheHijriDate() throws Exception {
        // An unknown city code makes the run fail; the stored date keeps its installed value and
        // no notice is posted.
        pref.prayerCity("99");
        assertEquals(WorkInfo.State.FAILED, run());
        assertEquals("12/12/2023", pref.lastAsyncDate());
        assertEquals(0, hijriNotices().size());

        pref.prayerCity("28");
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        // times gives six strings in prayer order, so index 5 is the last prayer, which
        // pref.ishaTime stores.
        String[] times = PrayerUITest.times("28", LocalDate.now());
        assertEquals(DateUtils.dateNow("d/M/yyyy"), pref.lastAsyncDate());
        assertEquals("28", pref.lastAsyncCity());
        assertEquals(times[5], pref.ishaTime());
        assertEquals(PrayerUITest.hijri(app, "hijri"), pref.hijriDate());
        // The notification text is exactly the stored hijri date.
        assertEquals(pref.hijriDate(), hijriNotices().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // PrayerUI opens on the stored times without a fetch.
        assertEquals(times[0], PrayerUITest.text(Robolectric.buildActivity(PrayerUI.class).setup().get(), R.id.fajr_time));

        // The earlier notice is cleared first so that the count after this run reflects only this
        // run.
        app.getSystemService(NotificationManager.class).cancelAll();
        // With the hijri notice turned off, a run still succeeds but posts nothing.
        pref.hijriNotify(false);
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertEquals(0, hijriNotices().size());
    }

    private List<Notification> hijriNotices() {
        String title = app.getString(R.string.hijri_notify_title);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).collect(Collectors.toList());
    }
}
