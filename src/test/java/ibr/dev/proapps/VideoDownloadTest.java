/*
 * Runs one download from start to end. An activity is started with a link in its service extra,
 * and picking the MP3 choice closes the screen. The test then waits for the completion
 * notification and checks four things: the converted file in the downloads folder, the chooser the
 * notification opens, the media scan of that file, and the settings counter.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import host.Device;
import host.MediaProvider;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = Device.install();
        Libraries.setUp(app);
    }

    @Test
    public void mp3ChoiceEndsConvertedInDownloads() {
        Intent intent = new Intent(app, YouTubeDLP.class).putExtra("service", "https://youtu.be/StandInClip");
        YouTubeDLP screen = Robolectric.buildActivity(YouTubeDLP.class, intent).setup().get();
        Libraries.until(() -> Libraries.shown(screen, "صوت MP3")).performClick();
        assertTrue(screen.isFinishing());

        Notification done = Libraries.until(() -> Libraries.notification(app, "اكتمل التنزيل"));
        File mp3 = new File(FileUtil.downloadDir(), "Stand-in clip.mp3");
        assertTrue(mp3.length() > 0);
        // The notification's content intent holds a chooser, so the test checks its title extra
        // and the audio/mpeg type of the intent it wraps.
        Intent chooser = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("فتح بواسطة", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("audio/mpeg", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The ternary returns null, not false, while the file's path is not yet among the scanned
        // paths.
        Libraries.until(() -> MediaProvider.SCANNED.contains(mp3.getPath()) ? true : null);
        assertEquals(1, RepositoryHelper.getSettingsRepository(app).counter());
    }
}
