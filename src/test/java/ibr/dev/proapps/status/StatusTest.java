/*
 * Drives the status tab activity, which shows images, videos and saved statuses on three pager
 * tabs. Setup makes both WhatsApp status folders, and teardown removes what it made. Tests install
 * the package or leave it out, write files with set times, then open the activity and run the
 * looper. Helpers read cards, counts and texts, and pop the next started activity to see which
 * file a tap opened or shared. The tests cover ordering, saving (with its counter, toast and media
 * scan), sharing, playing, confirmed deletion, pull to refresh, and the empty and not-installed
 * messages.
 */
package ibr.dev.proapps.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import host.Device;

import ibr.dev.proapps.R;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The status saver. WhatsApp's folders are absolute paths on the device's storage
 * (/storage/emulated/0/...): the test makes them on this machine and removes them afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private static final File STORAGE = new File("/storage");
    private Application app;
    /**
     * True when /storage did not exist before setup, so teardown may remove the whole tree.
     * Otherwise only the two status folders are removed and the rest of the existing /storage
     * stays.
     */
    private boolean madeStorage;

    @Before
    public void device() {
        app = Device.install();
        madeStorage = !STORAGE.exists();
        // Both folders exist at the start of each test, so the missing-folder case has to delete
        // the old one itself.
        new File(Const.WA_DIR_PATH_NEW).mkdirs();
        new File(Const.WA_DIR_PATH_OLD).mkdirs();
    }

    @After
    public void clean() {
        FileUtils.deleteQuietly(madeStorage ? STORAGE : new File(Const.WA_DIR_PATH_NEW));
        if (!madeStorage) FileUtils.deleteQuietly(new File(Const.WA_DIR_PATH_OLD));
    }

    private void whatsApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        // Registering com.whatsapp with the shadow package manager makes it look installed; tests
        // that skip this see the not-installed message.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File file(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        // The content is the file's own name, so its size in bytes equals the name's length:
        // old.mp4 is 7 bytes.
        FileUtils.writeStringToFile(file, name, "UTF-8");
        // modified counts seconds from the epoch, so a file stamped 400 is later than one stamped
        // 100.
        assertTrue(file.setLastModified(modified * 1000));
        return file;
    }

    private static TabActivity open() {
        TabActivity screen = Robolectric.buildActivity(TabActivity.class).setup().get();
        Device.run(300);
        return screen;
    }

    /** Swipes to a tab; only the tab on screen is resumed and (re)loads its list. */
    private static void tab(TabActivity screen, int tab) {
        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(tab);
        Device.run(300);
    }

    private static View card(TabActivity screen, int list, int position, int view) {
        RecyclerView recycler = screen.findViewById(list);
        // Fails with a NullPointerException if no holder is bound at that position.
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    private static int count(TabActivity screen, int list) {
        RecyclerView recycler = screen.findViewById(list);
        // A hidden list counts as empty whatever its adapter holds, which matches what the user
        // sees.
        return recycler.getVisibility() == View.VISIBLE ? recycler.getAdapter().getItemCount() : 0;
    }

    private static String text(TabActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The file a tap opened: the path of the started ACTION_VIEW's content URI. */
    private String opened() {
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData().getLastPathSegment();
    }

    private Intent shared() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which is returned so the caller can check its
        // type and stream.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String toast() {
        // The toast carries a custom view, so its message is read from the md_toast_text view
        // inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.md_toast_text)).getText().toString();
    }

    @Test
    public void statusesListedNewestFirstSavedSharedAndOpened() throws Exception {
        whatsApp();
        file(new File(Const.WA_DIR_PATH_NEW), "a.jpg", 100);
        file(new File(Const.WA_DIR_PATH_NEW), "b.jpg", 300);
        file(new File(Const.WA_DIR_PATH_NEW), "x.mp4", 200);
        file(new File(Const.WA_DIR_PATH_NEW), ".nomedia", 50);
        file(new File(Const.WA_DIR_PATH_OLD), "c.jpg", 400);
        TabActivity screen = open();

        // Newest first within each folder, the newer WhatsApp folder before the old one.
        List<String> order = new ArrayList<>();
        // Each tap starts one activity and opened() pops them in order, which yields the displayed
        // order.
        for (int i = 0; i < count(screen, R.id.fragment_images_recycler_view); i++) {
            card(screen, R.id.fragment_images_recycler_view, i, R.id.images_view_layout).performClick();
            order.add(opened());
        }
        // c.jpg is the newest at 400 yet comes last; .nomedia and x.mp4 are not images and stay
        // out of this list.
        assertEquals(List.of("b.jpg", "a.jpg", "c.jpg"), order);

        card(screen, R.id.fragment_images_recycler_view, 0, R.id.images_view_download).performClick();
        File saved = new File(FileUtil.statusDir(), "b.jpg");
        // The saved copy has the same content as the status it came from.
        assertEquals("b.jpg", FileUtils.readFileToString(saved, "UTF-8"));
        assertEquals(1, RepositoryHelper.getSettingsRepository(app).status());
        assertEquals(app.getString(R.string.saved_success), toast());
        // The last broadcast sent is a media scanner request for the saved file's URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        card(screen, R.id.fragment_images_recycler_view, 0, R.id.images_view_share).performClick();
        Intent send = shared();
        assertEquals("image/jpeg", send.getType());
        assertEquals("b.jpg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        tab(screen, 1);
        // x.mp4 is the only video, so the videos list holds one card while the images and .nomedia
        // stay out.
        assertEquals(1, count(screen, R.id.fragment_videos_recycler_view));
        card(screen, R.id.fragment_videos_recycler_view, 0, R.id.videos_btn_play_img).performClick();
        assertEquals("x.mp4", opened());
    }

    @Test
    public void savedStatusesListedOpenedSharedAndDeletedAfterConfirming() throws Exception {
        whatsApp();
        // old.mp4 goes straight into the saved-status folder at time 200, as if it had been saved
        // earlier.
        file(new File(Const.WA_DIR_PATH_OLD), "new.jpg", 100);
        file(FileUtil.statusDir(), "old.mp4", 200);
        TabActivity screen = open();
        card(screen, R.id.fragment_images_recycler_view, 0, R.id.images_view_download).performClick();

        // The copy just saved is stamped now, so it leads the saved tab.
        tab(screen, 2);
        int list = R.id.fragment_gallery_recycler_view;
        assertEquals(2, count(screen, list));
        // The play button shows only on video cards: it is hidden on the image at position 0 and
        // shown on the video at position 1.
        assertEquals(View.GONE, card(screen, list, 0, R.id.gallery_btn_play_img).getVisibility());
        assertEquals(View.VISIBLE, card(screen, list, 1, R.id.gallery_btn_play_img).getVisibility());
        card(screen, list, 0, R.id.gallery_view_layout).performClick();
        assertEquals("new.jpg", opened());
        card(screen, list, 1, R.id.gallery_btn_play_img).performClick();
        assertEquals("old.mp4", opened());
        card(screen, list, 1, R.id.gallery_view_share).performClick();
        assertEquals("video/mp4", shared().getType());

        File old = new File(FileUtil.statusDir(), "old.mp4");
        card(screen, list, 1, R.id.gallery_view_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message carries the title without its extension and the size, 7 bytes, which is the
        // length of the written name old.mp4.
        assertEquals(String.format(app.getString(R.string.warning_delete_status), "old", "7 بايت"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After cancelling, the looper runs so any list change would show, yet the file and both
        // cards stay.
        Device.run(100);
        assertTrue(old.exists());
        assertEquals(2, count(screen, list));

        card(screen, list, 1, R.id.gallery_view_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming deletes the file and drops its card, leaving only the saved image.
        Device.run(100);
        assertFalse(old.exists());
        assertEquals(1, count(screen, list));
    }

    @Test
    public void messagesWithoutWhatsAppOrStatuses() throws Exception {
        TabActivity screen = open();
        String notInstalled = app.getString(R.string.error_whatsapp_not_installed);
        // No package is installed here, so the images and videos tabs show the not-installed text,
        // while the saved tab shows its own empty text.
        assertEquals(notInstalled, text(screen, R.id.fragment_images_text_view));
        tab(screen, 1);
        assertEquals(notInstalled, text(screen, R.id.fragment_videos_text_view));
        tab(screen, 2);
        assertEquals(app.getString(R.string.no_saved_status), text(screen, R.id.fragment_gallery_text_view));
        // Pulling the list down (the gesture calls the layout's listener) reloads it.
        file(FileUtil.statusDir(), "s.jpg", 100);
        SwipeRefreshLayout pull = screen.findViewById(R.id.fragment_gallery_swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Checked with no looper run after onRefresh, so the list must already be reloaded by the
        // time onRefresh returns.
        assertEquals(1, count(screen, R.id.fragment_gallery_recycler_view));

        // Folders holding no image or video count as empty, and a missing folder too.
        whatsApp();
        file(new File(Const.WA_DIR_PATH_NEW), ".nomedia", 50);
        FileUtils.deleteDirectory(new File(Const.WA_DIR_PATH_OLD));
        // A new activity is built after the package and the folders have changed.
        screen = open();
        assertEquals(0, count(screen, R.id.fragment_images_recycler_view));
        assertEquals(app.getString(R.string.no_img_status), text(screen, R.id.fragment_images_text_view));
        tab(screen, 1);
        assertEquals(app.getString(R.string.no_vid_status), text(screen, R.id.fragment_videos_text_view));
    }
}
