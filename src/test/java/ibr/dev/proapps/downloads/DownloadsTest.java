/*
 * Drives the downloads screen against files written into the app's downloads folder with set
 * modification times. Helpers write a file and build the activity, then let the main looper run so
 * the list is laid out. Other helpers read a row's title, size, date and icon resource. One test
 * checks which files are listed and in what order, then opening, sharing through the row menu, and
 * deleting after a confirm dialog. The other test checks the empty-state message.
 */
package ibr.dev.proapps.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import host.Device;

import ibr.dev.proapps.R;
import ibr.dev.proapps.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private Application app;

    @Before
    public void device() {
        app = Device.install();
    }

    /**
     * Writes size zero bytes and stamps the file at a fixed base plus modified seconds, so the
     * modified arguments set the order: 300 gives 1700000300000 ms, later than 200's
     * 1700000200000.
     */
    private static void file(String name, int size, long modified) throws Exception {
        File file = new File(FileUtil.downloadDir(), name);
        FileUtils.writeByteArrayToFile(file, new byte[size]);
        assertTrue(file.setLastModified(1700000000000L + modified * 1000));
    }

    private static DownloadsFolder open() {
        DownloadsFolder screen = Robolectric.buildActivity(DownloadsFolder.class).setup().get();
        // Device.run idles the main looper in 50 ms steps while real time passes, so the list can
        // load and lay out before any row is read.
        Device.run(300);
        return screen;
    }

    private static View row(DownloadsFolder screen, int position) {
        RecyclerView list = screen.findViewById(R.id.fragment_downloads_recycler_view);
        // Throws a NullPointerException when no holder is bound at that position, so rows are read
        // only after the looper has run.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Reads the resource id that the row's format drawable was created from, through
        // Robolectric's drawable shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.format_ic)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the row's menu and picks an item (0 share, 1 delete). */
    private void menu(View row, int item) {
        row.findViewById(R.id.item_more).performClick();
        Device.run(100);
        // The menu appears as a popup window whose content is a ListView, and the item at the
        // given index is clicked.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
        Device.run(100);
    }

    @Test
    public void downloadsListedNewestFirstOpenedSharedAndDeletedAfterConfirming() throws Exception {
        file("song.mp3", 1000, 100);
        file("clip.mp4", 2048, 300);
        file("pack.zip", 10, 200);
        file("shot.png", 10, 150);
        file("notes.pdf", 10, 400);
        file("PHOTO.JPG", 10, 500);
        DownloadsFolder screen = open();

        RecyclerView list = screen.findViewById(R.id.fragment_downloads_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(text(row(screen, i), R.id.title_tv));
        // Newest first: clip at 300, pack at 200, shot at 150, song at 100. notes.pdf and
        // PHOTO.JPG are absent despite their later times, and titles drop the extension.
        assertEquals(List.of("clip", "pack", "shot", "song"), names);
        View clip = row(screen, 0);
        assertEquals(R.drawable.ic_baseline_movie_24, icon(clip));
        assertEquals(R.drawable.baseline_archive_24, icon(row(screen, 1)));
        assertEquals(R.drawable.ic_baseline_image_24, icon(row(screen, 2)));
        assertEquals(R.drawable.ic_baseline_audiotrack_24, icon(row(screen, 3)));
        // 2048 bytes render as 2.05, which matches 2048 / 1000 = 2.048 rounded to two places,
        // written with the Arabic decimal separator.
        assertEquals("2٫05 كيلوبايت", text(clip, R.id.download_size_tv));
        // The date is checked only by its shape (year.month.day, hour:minute, then trailing text),
        // so the hour, which depends on the time zone, is not fixed.
        assertTrue(text(clip, R.id.download_date_tv), text(clip, R.id.download_date_tv).matches("\\d{4}\\.\\d{2}\\.\\d{2} \\d{1,2}:\\d{2} .+"));

        clip.performClick();
        // A row tap starts a view intent whose type follows the extension and whose URI ends in
        // the file name.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("clip.mp4", view.getData().getLastPathSegment());

        menu(clip, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("clip.mp4", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        menu(clip, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.delete_file), "clip", "2٫05 كيلوبايت"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(FileUtil.downloadDir(), "clip.mp4").exists());
        // The row is looked up again before the menu is reopened, and this time the confirm button
        // deletes the file.
        menu(row(screen, 0), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the list refresh run before the file and item count are checked;
        // pack then moves to the top.
        Device.run(100);
        assertFalse(new File(FileUtil.downloadDir(), "clip.mp4").exists());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("pack", text(row(screen, 0), R.id.title_tv));
    }

    @Test
    public void emptyOrUnsupportedFolderShowsItsMessage() throws Exception {
        DownloadsFolder screen = open();
        assertEquals(app.getString(R.string.no_download), ((TextView) screen.findViewById(R.id.fragment_downloads_text_view)).getText().toString());

        // notes.pdf has an unlisted type and CLIP.MP4 an upper-case extension, so neither is
        // listed and the list is hidden.
        file("notes.pdf", 10, 100);
        file("CLIP.MP4", 10, 200);
        screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_downloads_recycler_view).getVisibility());
        assertEquals(app.getString(R.string.no_download), ((TextView) screen.findViewById(R.id.fragment_downloads_text_view)).getText().toString());
    }
}
