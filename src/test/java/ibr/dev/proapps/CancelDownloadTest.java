/*
 * Starts two delayed link downloads, cancels the second through its notification action, and
 * checks that only the first finishes and is saved. Neither leaves an error report, and the cancel
 * mark is cleared. The second test repeats all of this as a release 32 device that has the
 * notification permission denied.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import host.Device;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CancelDownloadTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = Device.install();
        Libraries.setUp(app);
    }

    /**
     * Starts the download of a page whose video answers 15 s late, and returns its progress
     * notification once it offers Cancel.
     */
    private Notification download(String page, String title) {
        // The wait query delays the media answer by 15 s. This keeps the download running long
        // enough for its progress notification to gain the action.
        Intent intent = new Intent(app, YouTubeDLP.class).putExtra("service", "https://media.example/" + page + "?wait=15");
        Robolectric.buildActivity(YouTubeDLP.class, intent).setup();
        return Libraries.until(() -> {
            Notification n = Libraries.notification(app, title);
            // Returning null keeps until polling, so the caller gets the notification only once it
            // carries actions.
            return n != null && n.actions != null ? n : null;
        });
    }

    @Test
    public void cancelStopsOnlyItsOwnDownload() throws Exception {
        download("one.html", "Stand-in one 1");
        Notification second = download("two.html", "Stand-in two 1");
        assertEquals("إلغاء", second.actions[0].title.toString());
        // Sending the action's PendingIntent does what a tap on that button does.
        second.actions[0].actionIntent.send();

        Notification canceled = Libraries.until(() -> Libraries.notification(app, "تم إلغاء التنزيل"));
        assertTrue(canceled.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Stand-in two 1"));
        Notification done = Libraries.until(() -> Libraries.notification(app, "اكتمل التنزيل"));
        assertEquals("Stand-in one 1", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Saved files take the notification text plus .mp4 in the download directory. The canceled
        // download must leave no file under its name.
        assertTrue(new File(FileUtil.downloadDir(), "Stand-in one 1.mp4").exists());
        assertFalse(new File(FileUtil.downloadDir(), "Stand-in two 1.mp4").exists());
        // The cancel is not reported as an error, and its mark is cleared.
        SettingsRepository settings = RepositoryHelper.getSettingsRepository(app);
        assertEquals("", settings.lastUrlReported());
        assertEquals("", settings.isCanceled());
    }

    @Test
    public void notificationsShowBeforeAndroid13() throws Exception {
        // Android 12, which has no notification permission.
        Libraries.release(32);
        // release overwrites a static that Utils reads once. The finally block puts back the real
        // SDK level for later tests even when the run fails.
        try {
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            cancelStopsOnlyItsOwnDownload();
        } finally {
            Libraries.release(Build.VERSION.SDK_INT);
        }
    }
}
