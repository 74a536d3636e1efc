/*
 * Opens the downloader with links that fail in different ways and checks the message in its wait
 * bar, the last reported link in settings, the mail report button and the single retry with
 * cookies. The helpers pass the link as the service extra and poll with Libraries.until, so each
 * check runs after the screen's background work has posted its text.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import host.Device;

import ibr.dev.proapps.settings.RepositoryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadErrorsTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = Device.install();
        Libraries.setUp(app);
    }

    private YouTubeDLP open(Intent intent) {
        return Robolectric.buildActivity(YouTubeDLP.class, intent.setClass(app, YouTubeDLP.class)).setup().get();
    }

    /**
     * Opens the downloader on the link and waits until it shows that message.
     */
    private YouTubeDLP shows(String url, String message) {
        YouTubeDLP screen = open(new Intent().putExtra("service", url));
        TextView text = screen.findViewById(R.id.waitBar);
        // Only an exact match ends the wait, so an earlier progress message does not. The lambda
        // returns the view only because until needs a non-null value.
        Libraries.until(() -> message.equals(text.getText().toString()) ? text : null);
        return screen;
    }

    @Test
    public void errorIsShownReportedAndCanBeMailed() {
        YouTubeDLP screen = shows("https://media.example/missing.mp4", "الصفحة غير موجودة (404) - generic");
        // A shown error stores its link as the last one reported.
        assertEquals("https://media.example/missing.mp4", RepositoryHelper.getSettingsRepository(app).lastUrlReported());

        Libraries.shown(screen, "إبلاغ المطور").performClick();
        // The report button starts a SENDTO mail intent whose body holds the raw error text, and
        // it finishes the screen.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("HTTP Error 404: Not Found"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherErrorsGetTheirOwnMessages() {
        shows("https://media.example/about", "الرابط غير مدعوم:\nhttps://media.example/about");
        YouTubeDLP screen = shows("https://media.example/clip.ts", "صيغة الملف غير مدعومة");
        Libraries.shown(screen, "إبلاغ المطور");
    }

    /**
     * The first try fails for that link; returns the retry it starts.
     */
    private YouTubeDLP retried(String url) {
        open(new Intent().putExtra("service", url));
        // The retry is a new start of the same screen that carries the same link. A failure that
        // leads to a retry stores no report.
        Intent retry = Libraries.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(url, retry.getStringExtra("service"));
        assertEquals("", RepositoryHelper.getSettingsRepository(app).lastUrlReported());
        YouTubeDLP again = open(retry);
        // The retried screen shows this text right after setup, before its work completes.
        assertEquals("جارٍ إعادة المحاولة باستخدام ملفات تعريف الارتباط…", ((TextView) again.findViewById(R.id.waitBar)).getText().toString());
        return again;
    }

    @Test
    public void tooManyRequestsRetryOnceThenGiveUp() {
        YouTubeDLP again = retried("https://media.example/busy");
        TextView text = again.findViewById(R.id.waitBar);
        Libraries.until(() -> "طلبات كثيرة جدًا، حاول لاحقًا".equals(text.getText().toString()) ? text : null);
    }

    @Test
    public void ageCheckIsPassedWithTheCookies() {
        // The cookies the libraries updater installs after the update check, as from Main.
        new CheckUpdates(app).check();
        // Waiting for this notification means the cookies from the update check are in place
        // before the age check link is tried.
        Libraries.until(() -> Libraries.notification(app, "تحديث ملفات تعريف الارتباط"));
        YouTubeDLP again = retried("https://youtu.be/AgeCheck001");
        // With the cookies, the retry gets past the check and lists its formats, one of them
        // starting with this text.
        Libraries.until(() -> Libraries.shown(again, "صوت MP3"));
    }
}
