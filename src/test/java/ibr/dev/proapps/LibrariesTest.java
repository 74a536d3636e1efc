/*
 * Covers the Python and ffmpeg libraries the downloader needs. The tests exercise GetLibs started
 * by Main on Wi-Fi or after a prompt on mobile data, a cancel mid-download, and the other GetLibs
 * modes. They also cover YouTubeDL.init retrying after a broken archive, running a request,
 * archive names by ABI, and the size check. The shared helpers are until, which steps the device
 * in 100 ms slices, and archives, which places both archives and records their sizes as a finished
 * download does.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import host.Device;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.dlp.YoutubeDLException;
import ibr.dev.proapps.dlp.YoutubeDLRequest;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.CPUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.GetLibs;
import ibr.dev.proapps.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 5: the Python and ffmpeg archives are fetched by GetLibs, unpacked by YouTubeDL.init and
 * run through libpython.so.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    private Application app;
    private SettingsRepository pref;

    @Before
    public void device() {
        app = Device.install();
        pref = RepositoryHelper.getSettingsRepository(app);
    }

    /**
     * The condition is checked before each step, and the error comes only once t exceeds millis.
     * For example, millis 10000 allows 101 steps of 100 before timing out.
     */
    static void until(BooleanSupplier done, long millis) {
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            if (t > millis) throw new AssertionError("timed out");
            Device.run(100);
        }
    }

    /** Puts the library host's archives where GetLibs stores them, as a finished download does. */
    static void archives(Context context) throws IOException {
        for (String lib : new String[]{"python", "ffmpeg"}) {
            // libraryName turns the per-arch name into the name stored on this device. With the
            // default arch it yields the python_3.11.9.zip and ffmpeg_7.0.zip names the other
            // tests look for.
            File archive = new File(FileUtil.libsDir(), CPUtils.libraryName(lib + "_arm.zip"));
            Files.copy(new File(Device.STATE, "libs/" + lib + ".zip").toPath(), archive.toPath());
            // The recorded size is what the size check compares against. The wrong-size test
            // breaks exactly this record.
            FileUtil.storeLibsSize(context, archive.getName());
        }
    }

    private GetLibs getLibs(Intent intent) {
        assertEquals(GetLibs.class.getName(), intent.getComponent().getClassName());
        // Main must start GetLibs with service 101, the same value the cancel test passes
        // directly.
        assertEquals(101, intent.getIntExtra("service", 0));
        return Robolectric.buildActivity(GetLibs.class, intent).setup().get();
    }

    @Test
    public void onWifiMainFetchesBothArchivesWithProgress() {
        Robolectric.buildActivity(Main.class).setup();
        GetLibs screen = getLibs(shadowOf(app).getNextStartedActivity());
        // Both archives download within one run of the screen. The 60000 budget allows 601 steps
        // of 100.
        until(screen::isFinishing, 60000);
        assertEquals("تم تنزيل متطلبات التنزيل المتقدم بنجاح", Libraries.toast());
        // the last progress shown: the second file, its size and speed, 100 % and the ETA
        assertEquals("الملف 2 من 2", ((TextView) screen.findViewById(R.id.headerText)).getText().toString());
        assertEquals("الملف: ffmpeg_arm.zip", ((TextView) screen.findViewById(R.id.file_name)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.percentage)).getText().toString().contains("100"));
        assertTrue(((TextView) screen.findViewById(R.id.title)).getText().toString().contains(" | "));
        assertEquals("00:00", ((TextView) screen.findViewById(R.id.eta)).getText().toString());
        assertFalse(FileUtil.isMissingLibraries());
        // Each recorded size must equal its file's length, the same record checkLibraries compares
        // against.
        assertEquals(new File(FileUtil.libsDir(), "python_3.11.9.zip").length(), pref.pythonSize());
        assertEquals(new File(FileUtil.libsDir(), "ffmpeg_7.0.zip").length(), pref.ffmpegSize());
    }

    @Test
    public void onMobileDataMainAsksFirstAndLaterStopsAsking() {
        // With this network state Main shows a three-button dialog instead of starting GetLibs at
        // once.
        Device.network(true, false);
        Robolectric.buildActivity(Main.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("تنزيل الآن", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("لاحقًا", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("إلغاء", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(100);
        getLibs(shadowOf(app).getNextStartedActivity());

        Robolectric.buildActivity(Main.class).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.run(100);
        // The negative button stores initLibsLater. With it set, the next Main shows no dialog at
        // all.
        assertTrue(pref.initLibsLater());
        // Clearing the earlier dialogs means a null latest dialog proves the third Main showed
        // none.
        ShadowDialog.reset();
        Robolectric.buildActivity(Main.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialArchive() {
        // the download starts once the service bound in onCreate is connected; the user cancels at once
        ActivityController<GetLibs> controller = Robolectric.buildActivity(GetLibs.class, new Intent(app, GetLibs.class).putExtra("service", 101)).create();
        GetLibs screen = controller.get();
        // Idling the main looper delivers the service connection that starts the download, so
        // Cancel interrupts a transfer already under way.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnCancel).performClick();
        until(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("تم إلغاء عملية التنزيل", Libraries.toast());
        assertTrue(screen.isFinishing());
        assertTrue(pref.isUserCanceled());
        assertTrue(FileUtil.isMissingLibraries());
        // what is left is a whole archive, never a part of one
        File python = new File(FileUtil.libsDir(), "python_3.11.9.zip");
        File ffmpeg = new File(FileUtil.libsDir(), "ffmpeg_7.0.zip");
        // Python may already be complete when the cancel lands, so it is either absent or exactly
        // its recorded size. ffmpeg, fetched second, must be absent.
        assertTrue(!python.exists() || python.length() == pref.pythonSize());
        assertFalse(ffmpeg.exists());
        // the system destroys the finished screen, which lets go of the service
        controller.destroy();
        // Only create was called on the controller, so destroy is what must release the binding;
        // an empty list means none remains.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void otherModesShareOrInstallTheApkAndTellAFailedDownload() {
        Robolectric.buildActivity(GetLibs.class, new Intent(app, GetLibs.class).putExtra("service", 100)).setup();
        // peek leaves the intent queued for the next read. Mode 100 starts a chooser whose wrapped
        // EXTRA_INTENT shares the downloaded apk.
        until(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://ibr.dev.proapps.provider/external/vd_files/updates/universal.apk", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        Robolectric.buildActivity(GetLibs.class, new Intent(app, GetLibs.class).putExtra("service", 104)).setup();
        until(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ibr.dev.proapps.provider/external/vd_files/updates/microg.apk", install.getData().toString());
        // The apk must already be written when the install view starts.
        assertTrue(new File(FileUtil.updateDir(), "microg.apk").length() > 0);

        // no speed test result yet: the download fails
        GetLibs screen = Robolectric.buildActivity(GetLibs.class, new Intent(app, GetLibs.class).putExtra("service", 103)).setup().get();
        until(screen::isFinishing, 20000);
        // The toast may come after the screen finishes, so one more step lets it appear.
        Device.run(200);
        assertEquals("حدث خطأ ما، حاول مرة أخرى", Libraries.toast());
    }

    @Test
    public void brokenArchiveFailsAndTheNextInitRetries() throws Exception {
        archives(app);
        File python = new File(FileUtil.libsDir(), "python_3.11.9.zip");
        Files.write(python.toPath(), "not a zip".getBytes());
        // A broken archive makes init throw, keep initialized false and remove the partly unpacked
        // python folder.
        assertThrows(YoutubeDLException.class, () -> YouTubeDL.getInstance().init(app));
        assertFalse(YouTubeDL.initialized);
        assertFalse(new File(FileUtil.packagesDir(app), "python").exists());
        // Putting the good archive back under the same name is enough for the next init to succeed
        // and unpack yt_dlp into site-packages.
        Files.copy(new File(Device.STATE, "libs/python.zip").toPath(), python.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        YouTubeDL.getInstance().init(app);
        assertTrue(YouTubeDL.initialized);
        assertTrue(new File(FileUtil.sitePackagesDir(app), "yt_dlp/__main__.py").exists());
    }

    @Test
    public void executeReturnsTheOutputOrThrowsTheErrors() throws Exception {
        archives(app);
        YouTubeDL.getInstance().init(app);
        String out = YouTubeDL.getInstance().execute(new YoutubeDLRequest("https://example.com/v").addOption("--version"), "youtube").getOut();
        // --version makes yt-dlp print only its version, which must match the version VersionUtils
        // reports.
        assertEquals(VersionUtils.dlpVersion(app), out.trim());
        YoutubeDLException error = assertThrows(YoutubeDLException.class,
                () -> YouTubeDL.getInstance().execute(new YoutubeDLRequest("https://example.com/v").addOption("--no-such-option"), "youtube"));
        // A failing run throws with the tool's own error text, which here names the bad option.
        assertTrue(error.getMessage(), error.getMessage().contains("--no-such-option"));
    }

    @Test
    public void archArchiveNamesFollowTheAbiAndTheNativeDir() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // An arm64-v8a ABI alone still yields arm; only a native library dir ending in arm64
        // yields arm64.
        assertEquals("arm", CPUtils.determineArchName());
        app.getApplicationInfo().nativeLibraryDir = "/data/app/x/lib/arm64";
        assertEquals("arm64", CPUtils.determineArchName());
        assertEquals("python_3.11.9.zip", CPUtils.libraryName("python_arm64.zip"));
        assertEquals("ffmpeg_7.0.zip", CPUtils.libraryName("ffmpeg_arm64.zip"));
        // In the arm64 state only arm64 names become versioned file names, and the arm name passes
        // through as given.
        assertEquals("python_arm.zip", CPUtils.libraryName("python_arm.zip"));
        ShadowBuild.setSupportedAbis(new String[]{"mips"});
        // An ABI outside the handled ones throws instead of falling back to a default.
        assertThrows(RuntimeException.class, CPUtils::determineArchName);
    }

    @Test
    public void checkLibrariesDropsAnArchiveOfTheWrongSize() throws IOException {
        archives(app);
        assertFalse(FileUtil.isMissingLibraries());
        // A recorded ffmpeg size one byte off is enough for checkLibraries to drop that archive,
        // while python, whose size still matches, stays.
        pref.ffmpegSize(pref.ffmpegSize() + 1);
        FileUtil.checkLibraries(app);
        assertTrue(new File(FileUtil.libsDir(), "python_3.11.9.zip").exists());
        assertTrue(FileUtil.isMissingLibraries());
    }
}
