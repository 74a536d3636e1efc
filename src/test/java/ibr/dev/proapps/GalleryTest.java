/*
 * Checks the gallery screen and the short link resolver. Gallery tests open GalleryDL with a link
 * as the service extra and wait for items numbered from 1. A click hands an item's link to the
 * system download manager, and a long click copies it. Resolver tests open FetchUrls and read the
 * link it passes on to GalleryDL.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = Device.install();
        Libraries.setUp(app);
    }

    private Activity open(Class<? extends Activity> screen, String url) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("service", url)).setup().get();
    }

    @Test
    public void galleryListsTheMediaToDownloadOrCopy() {
        Activity screen = open(GalleryDL.class, "https://www.pinterest.com/pin/2345678901/");
        // Items are found by the start of their visible text, so hidden views never match.
        View first = Libraries.until(() -> Libraries.shown(screen, "1 - "));
        View second = Libraries.shown(screen, "2 - ");

        second.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long click copies the item's link and shows a toast; it starts no download.
        assertEquals("https://media.example/pins/second.jpg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم نسخ الرابط", Libraries.toast());

        first.performClick();
        assertEquals("https://media.example/pins/first.jpg", Libraries.lastDownload(app));
        // Here the clicked item hides while the screen stays open, unlike the video pin below,
        // whose click finishes the screen.
        assertFalse(first.isShown());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void videoPinListsItsVideo() {
        Activity screen = open(GalleryDL.class, "https://www.pinterest.com/pin/3456789012/");
        Libraries.until(() -> Libraries.shown(screen, "1 - ")).performClick();
        assertEquals("https://media.example/clip.mp4", Libraries.lastDownload(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void postItemsAreSavedUnderTheirOwnNames() {
        Activity screen = open(GalleryDL.class, "https://www.instagram.com/p/CStandIn002/");
        Libraries.until(() -> Libraries.shown(screen, "1 - ")).performClick();
        Libraries.shown(screen, "2 - ").performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Each post item is saved as the post code followed by the item's number and extension, so
        // requests 0 and 1 get distinct names.
        assertEquals("CStandIn0021.jpg", shadowOf(downloads.getRequest(0)).getDestination().getLastPathSegment());
        assertEquals("CStandIn0022.jpg", shadowOf(downloads.getRequest(1)).getDestination().getLastPathSegment());
    }

    @Test
    public void postStillAskingForALoginAfterTheCookiesRetrySaysSo() {
        open(GalleryDL.class, "https://www.instagram.com/p/CStandIn401/");
        // A post that still asks for a login restarts the screen with isRestart set. The restarted
        // screen must show the error instead of retrying.
        Intent retry = Libraries.until(() -> shadowOf(app).getNextStartedActivity());
        assertTrue(retry.getBooleanExtra("isRestart", false));
        Activity again = Robolectric.buildActivity(GalleryDL.class, retry).setup().get();
        Libraries.until(() -> Libraries.shown(again, "إبلاغ المطور"));
        assertEquals("هذا المحتوى يتطلب تسجيل الدخول", ((TextView) again.findViewById(R.id.waitBar)).getText().toString());
        // Null here shows that the restarted screen started nothing further.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Opens FetchUrls on the short link and returns the link it hands to GalleryDL.
     */
    private String fetched(String url) {
        open(FetchUrls.class, url);
        Intent next = Libraries.until(() -> shadowOf(app).getNextStartedActivity());
        // fetched accepts only a hand-off to GalleryDL; any other started screen fails the test.
        assertEquals(GalleryDL.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("service");
    }

    @Test
    public void shortImageLinkIsReadAndDecoded() {
        // The expected result keeps its query part, so the resolver must pass it through.
        assertEquals("https://media.example/photo.jpg?size=2", fetched("https://images.app.goo.gl/query"));
    }

    @Test
    public void pinLinkGivesThePinAndAnUnreadablePageKeepsTheLink() {
        assertEquals("https://www.pinterest.com/pin/1234567890/", fetched("https://pin.it/abcd"));
        // When the page cannot be read, the short link itself is passed on unchanged.
        assertEquals("https://pin.it/gone", fetched("https://pin.it/gone"));
    }
}
