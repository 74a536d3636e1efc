/*
 * Drives the share and browser entry screens through Robolectric and checks where each shared or
 * viewed link is sent. Each test installs a fresh simulated device, and share or open then builds
 * and starts an activity for an intent. assertStarted pops the next started intent from the
 * application's shadow and checks its target class and its "service" extra, which carries either
 * the link or a command word. Started intents queue on the shadow and each assertStarted consumes
 * one of them, so the assertions must follow the launches in the same order. message reads the
 * status text a screen shows when it refuses a link.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import host.Device;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.settings.RepositoryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    private Application app;

    @Before
    public void device() {
        // The device is installed first, and the static resets below run after it, so every test
        // starts from the same state.
        app = Device.install();
        // A new process: no libraries set up, no link kept from an earlier launch.
        YouTubeDL.initialized = false;
        // ParseMedia keeps the last link in a static field that outlives the activity, so it is
        // cleared by reflection to stop one test's link from leaking into the next.
        ReflectionHelpers.setStaticField(ParseMedia.class, "mUrl", null);
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        // setClass points the caller's intent at the given screen, so callers only need to fill in
        // the action and extras; setup takes the activity through create, start and resume before
        // it is returned.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    private Activity share(String text) {
        return open(ParseMedia.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private void assertStarted(Class<?> screen, String service) {
        // The shadow returns null when nothing was started, so a missing launch shows up as a
        // NullPointerException on the next line rather than as an assertion message.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(service, next.getStringExtra("service"));
    }

    private static String message(Activity screen) {
        return ((TextView) screen.findViewById(R.id.waitBar)).getText().toString();
    }

    @Test
    public void sharedTextOpensItsFirstLinkInTheVideoDownloader() throws Exception {
        // The libraries must be set up before sharing; without them the link is redirected to Main
        // with "initialize", as emptyShareAndMissingLibrariesAreRefused shows.
        Libraries.setUp(app);
        // The text holds two links among other words, and only the first one is expected to be
        // forwarded.
        Activity screen = share("شاهد هذا https://youtu.be/StandInClip رائع و https://pin.it/abcd");
        assertStarted(YouTubeDLP.class, "https://youtu.be/StandInClip");
        // The share screen finishes itself after handing the link on.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachKindOfLinkGoesToItsScreen() throws Exception {
        Libraries.setUp(app);
        share("https://www.instagram.com/reel/Cabc123/");
        assertStarted(YouTubeDLP.class, "https://www.instagram.com/reel/Cabc123/");
        share("https://www.instagram.com/p/Cabc123/");
        assertStarted(GalleryDL.class, "https://www.instagram.com/p/Cabc123/");
        share("https://twitter.com/user/status/1234567890123456789?t=ab&s=19");
        // The query parameters after the status path are expected to be stripped before the link
        // is forwarded.
        assertStarted(GalleryDL.class, "https://twitter.com/user/status/1234567890123456789");
        share("https://pin.it/abcd");
        assertStarted(FetchUrls.class, "https://pin.it/abcd");
        share("https://images.app.goo.gl/photo");
        assertStarted(FetchUrls.class, "https://images.app.goo.gl/photo");
        share("https://www.google.com/imgres?imgurl=https%3A%2F%2Fmedia.example%2Fphoto.jpg&imgrefurl=https%3A%2F%2Fmedia.example%2F");
        // For an image-search result, the forwarded link is the percent-decoded imgurl parameter:
        // %3A becomes ":" and %2F becomes "/". The page link itself is not forwarded.
        assertStarted(GalleryDL.class, "https://media.example/photo.jpg");
        // ACTION_PROCESS_TEXT carries its text in EXTRA_PROCESS_TEXT rather than EXTRA_TEXT, and
        // it is expected to route the same way as a share.
        open(ParseMedia.class, new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "https://media.example/clip.mp4"));
        assertStarted(YouTubeDLP.class, "https://media.example/clip.mp4");

        // A direct image file goes to the system download manager and is counted.
        assertTrue(share("https://scontent.cdninstagram.com/v/blue.jpg").isFinishing());
        // No screen is started for a direct image file, because it goes to the system download
        // manager instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("https://scontent.cdninstagram.com/v/blue.jpg", Libraries.lastDownload(app));
        // The counter is zero on a fresh device, so a value of 1 means this single download was
        // counted.
        assertEquals(1, RepositoryHelper.getSettingsRepository(app).counter());

        // Playlist and channel links produce the same refusal text, and the screen stays open to
        // show it.
        assertEquals("روابط القنوات وقوائم التشغيل غير مدعومة", message(share("https://www.youtube.com/playlist?list=PL123")));
        assertEquals("روابط القنوات وقوائم التشغيل غير مدعومة", message(share("https://www.youtube.com/channel/UC123")));
        assertEquals("هذا الرابط غير مدعوم", message(share("نص بلا رابط")));
        // None of the three refused shares started a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyShareAndMissingLibrariesAreRefused() {
        // This runs before Libraries.setUp is ever called, so the empty-text refusal is checked
        // ahead of the library check.
        assertEquals("لم يتم العثور على رابط", message(share("")));
        share("https://youtu.be/StandInClip");
        // Without initialised libraries, a valid link goes to Main with the command "initialize"
        // instead of to the downloader.
        assertStarted(Main.class, "initialize");
    }

    @Test
    public void browserLinksNeedTheLibrariesUnlessYouTube() throws Exception {
        open(BrowserFilter.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://media.example/clip.mp4")));
        // Before setup, a browser link that is not a video-site watch link is refused with a toast
        // and nothing is started.
        assertEquals("هذا الرابط غير مدعوم", Libraries.toast());
        open(BrowserFilter.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/watch?v=StandInClip")));
        // The mobile watch link is still passed on to ParseMedia without libraries; after setup,
        // other links go straight to the downloader.
        assertStarted(ParseMedia.class, "https://m.youtube.com/watch?v=StandInClip");
        Libraries.setUp(app);
        open(BrowserFilter.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://media.example/clip.mp4")));
        assertStarted(YouTubeDLP.class, "https://media.example/clip.mp4");
    }
}
