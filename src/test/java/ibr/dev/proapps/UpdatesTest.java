/*
 * Exercises the update flow under Robolectric against update.json, the package index and the
 * archives kept in Device.STATE. CheckUpdates stores the server's version, cookies and Hijri facts
 * and posts notifications 101 to 103. When a newer version is stored, Main and ParseMedia finish
 * and start UpdateUI. The unique work "libraries_updater" installs newer library wheels and
 * cookies. MyJobService reruns the check, and Utils.report sends messages that land in
 * reports.log. Tests that edit update.json or the served archives write the original bytes back in
 * finally blocks.
 */
package ibr.dev.proapps;

import static ibr.dev.proapps.LibrariesTest.archives;
import static ibr.dev.proapps.LibrariesTest.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import host.Device;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.service.MyJobService;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.VersionUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * Issue 6: the update check, forced update, UpdateUI, the library updater, the periodic job and the
 * reports, against the update server and package index stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    private static final Path UPDATE_JSON = new File(Device.STATE, "update.json").toPath();
    private static final Path REPORTS = new File(Device.STATE, "reports.log").toPath();
    private Application app;
    private SettingsRepository pref;
    private NotificationManager nm;

    @Before
    public void device() {
        app = Device.install();
        pref = RepositoryHelper.getSettingsRepository(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the test with update.json as the edit makes it, then puts the file back. */
    private static void withUpdateJson(Consumer<JSONObject> edit, Runnable test) throws Exception {
        // The original bytes are read once. The edit is applied to a parsed copy, written as JSON,
        // and the test is run; the original bytes are always written back, so a failing assertion
        // still leaves the file as it was.
        byte[] original = Files.readAllBytes(UPDATE_JSON);
        try {
            JSONObject json = new JSONObject(new String(original, UTF_8));
            edit.accept(json);
            Files.write(UPDATE_JSON, json.toString().getBytes(UTF_8));
            test.run();
        } finally {
            Files.write(UPDATE_JSON, original);
        }
    }

    private static void newer(JSONObject json) {
        try {
            // 252 and 2.5.2 are above the installed app, whose version the reports test below
            // expects as 2.5.1.
            json.getJSONObject("stable").put("versionCode", 252).put("versionName", "2.5.2");
        } catch (Exception e) {
            // Consumer cannot throw checked exceptions, so JSONException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        // Title and text are joined with " | ". The result is null when no notification with that
        // id is posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    private WorkInfo.State state(String name) {
        try {
            // Blocks on WorkManager's future and takes the first WorkInfo of the unique work. It
            // returns null when that name was never enqueued.
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system hands the job its parameters; they carry the job's id. */
    private static JobParameters jobParameters(int id) throws Exception {
        // JobParameters has no public constructor here, so Unsafe allocates one without running
        // any constructor. Only jobId is set by reflection; every other field stays null or zero.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        JobParameters params = (JobParameters) ((Unsafe) field.get(null)).allocateInstance(JobParameters.class);
        ReflectionHelpers.setField(params, "jobId", id);
        return params;
    }

    @Test
    public void checkStoresTheServersFactsAndNotifiesOnceADay() throws Exception {
        // Locale.US keeps the digits ASCII so the date matches the server's yyyy.MM.dd form.
        String today = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date());
        withUpdateJson(json -> {
            newer(json);
            try {
                json.getJSONObject("stable").put("cookiesVersion", "7");
                // With correction_date set to today, the stored Hijri date must be the server's
                // own day, month and year.
                json.getJSONObject("hijri").put("day", "9").put("month", "12").put("year", "1445").put("correction_date", today);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, () -> {
            // A package installed with versionCode 1 gives the check something to compare against
            // the server's version for it, which leads to notification 102.
            PackageInfo microg = new PackageInfo();
            microg.packageName = "app.revanced.android.gms";
            microg.versionCode = 1;
            shadowOf(app.getPackageManager()).installPackage(microg);
            Device.network(false, false);
            new CheckUpdates(app).check();
            // Offline, the check stores nothing, so checkUpdatesTime stays 0.
            Device.run(500);
            assertEquals(0, pref.checkUpdatesTime());

            Device.network(true, true);
            ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
            // Online, Main's setup runs the check. checkUpdatesTime turning positive marks it
            // done.
            until(() -> pref.checkUpdatesTime() > 0, 20000);
            assertEquals(252, pref.versionCode());
            assertEquals("2.5.2", pref.versionName());
            assertEquals("19-05-2024", pref.publicationDate());
            assertEquals("7", pref.cookiesVersion());
            assertEquals("9 ذو الحجة 1445 هـ", pref.hijriDate());
            // 101 announces 2.5.2 and its tap opens UpdateUI, 102 is the companion package notice,
            // and 103 is not posted.
            assertEquals("تحديث متوفر | الإصدار 2.5.2 متوفر الآن، اضغط للتحديث", text(101));
            Intent open = shadowOf(shadowOf(nm).getNotification(101).contentIntent).getSavedIntent();
            assertEquals(UpdateUI.class.getName(), open.getComponent().getClassName());
            assertEquals("تحديث متوفر | يتوفر تحديث جديد لـ microG: الإصدار 0.3.1.4.240913", text(102));
            assertNull(text(103));

            // the long press checks again: same day, no second notice
            nm.cancelAll();
            // Clearing checkUpdatesTime and long-pressing installation reruns the check. It
            // completes, but 101 is not posted again on the same day.
            pref.checkUpdatesTime(0);
            main.get().findViewById(R.id.installation).performLongClick();
            until(() -> pref.checkUpdatesTime() > 0, 20000);
            assertNull(text(101));
        });
    }

    @Test
    public void mainSchedulesThePeriodicJobThatChecks() throws Exception {
        // Unpacks the archives, initialises YouTubeDL and marks the libraries as set up before
        // Main starts.
        archives(app);
        YouTubeDL.getInstance().init(app);
        pref.isInitLibs(true);
        Robolectric.buildActivity(Main.class).setup();
        until(() -> state("libraries_updater") == WorkInfo.State.SUCCEEDED, 60000);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job with id 1 runs MyJobService every 6 × 3600 × 1000 = 21,600,000 ms and is
        // persisted across reboots.
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertEquals(6 * 3600 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        pref.checkUpdatesTime(0);
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        // Calling onStartJob with id-1 parameters reruns the check, which sets checkUpdatesTime
        // again.
        service.onStartJob(jobParameters(1));
        until(() -> pref.checkUpdatesTime() > 0, 20000);
    }

    @Test
    public void aNewerVersionSendsMainAndParseMediaToUpdateUI() throws Exception {
        archives(app);
        YouTubeDL.getInstance().init(app);
        pref.isInitLibs(true);
        withUpdateJson(json -> newer(json), () -> {
            new CheckUpdates(app).check();
            until(() -> pref.versionCode() == 252, 20000);
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            // With version 252 stored, Main starts UpdateUI and finishes.
            assertEquals(UpdateUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(main.isFinishing());
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/v");
            // A text shared to ParseMedia is also diverted to UpdateUI, and ParseMedia finishes.
            ParseMedia parse = Robolectric.buildActivity(ParseMedia.class, share).setup().get();
            assertEquals(UpdateUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(parse.isFinishing());
            // the library updater the check started ends here, not in the next test
            until(() -> state("libraries_updater").isFinished(), 60000);
        });
    }

    @Test
    public void updateUiShowsTheChangelogThenDownloadsAndOpensTheInstaller() {
        pref.versionCode(252);
        pref.versionName("2.5.2");
        UpdateUI screen = Robolectric.buildActivity(UpdateUI.class).setup().get();
        TextView button = screen.findViewById(R.id.button);
        // The button appears once the changelog has loaded.
        until(() -> button.getVisibility() == View.VISIBLE, 20000);
        assertEquals("تحديث الآن", button.getText().toString());
        String changelog = ((TextView) screen.findViewById(R.id.changelog)).getText().toString();
        assertTrue(changelog, changelog.contains("رقم الإصدار: 2.5.2") && changelog.contains("تحسينات في سرعة التنزيل"));
        Device.run(3000); // the user reads the changelog first
        button.performClick();
        until(screen::isFinishing, 20000);
        String progress = ((TextView) screen.findViewById(R.id.waitBar)).getText().toString();
        // The finished text shows 100% and 00:00 remaining, followed by the speed.
        assertTrue(progress, progress.startsWith("النسبة: 100%") && progress.contains("الوقت المتبقي / السرعة: 00:00 / "));
        // the speed counts from the tap: the APK took less than the 3 s of reading
        Matcher speed = Pattern.compile("00:00 / ([\\d.]+) (ب|ك\\.ب|م\\.ب|ج\\.ب)/ث").matcher(progress.replace('\u066B', '.'));
        assertTrue(progress, speed.find());
        // The unit's index in the list gives a power of 1024, so the second abbreviation means
        // 1024. For example, 2.5 at that unit is 2560 bytes per second, times 3 is 7680, which
        // must exceed the APK size. The assertion fails if the 3 s of reading had been counted in
        // the speed.
        double unit = Math.pow(1024, List.of("ب", "ك.ب", "م.ب", "ج.ب").indexOf(speed.group(2)));
        assertTrue(progress, Double.parseDouble(speed.group(1)) * unit * 3 > new File(FileUtil.updateDir(), "armeabi-v7a.apk").length());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ibr.dev.proapps.provider", install.getData().toString().substring(0, 34));
        assertTrue(new File(FileUtil.updateDir(), "armeabi-v7a.apk").length() > 0);
    }

    @Test
    public void theUpdaterInstallsNewerWheelsAndCookies() throws Exception {
        oldYtDlp();
        // The other library's version is kept so the test can check that the updater leaves it
        // alone.
        String gallery = VersionUtils.dlgVersion(app);
        new CheckUpdates(app).check();
        until(() -> state("libraries_updater") == WorkInfo.State.SUCCEEDED, 60000);
        String installed = VersionUtils.dlpVersion(app);
        assertNotEquals("2023.01.01", installed);
        // 382 reports yt-dlp's new version and 381 the cookies version 1. The gallery library is
        // unchanged, and 383 is absent.
        assertEquals("تحديث مكتبة yt-dlp | تم تحديث yt-dlp إلى الإصدار " + installed, text(382));
        assertTrue(new File(FileUtil.sitePackagesDir(app), "yt_dlp/__main__.py").exists());
        assertEquals("تحديث ملفات تعريف الارتباط | تم تحديث ملفات تعريف الارتباط إلى الإصدار 1", text(381));
        assertTrue(FileUtil.dlpCookies(app).exists());
        assertEquals("1", pref.lastCookiesVersion());
        assertEquals(gallery, VersionUtils.dlgVersion(app));
        assertNull(text(383));
    }

    /** The libraries set up, with an older yt-dlp than the package index serves. */
    private void oldYtDlp() throws Exception {
        archives(app);
        YouTubeDL.getInstance().init(app);
        pref.isInitLibs(true);
        // Overwriting version.py with 2023.01.01 makes the index's release newer.
        Files.write(FileUtil.sitePackagesDir(app, "yt_dlp/version.py").toPath(), "__version__ = '2023.01.01'\n".getBytes(UTF_8));
    }

    /** The update check queues the library updater; waits for its end. */
    private WorkInfo.State updater() {
        new CheckUpdates(app).check();
        // The null check is needed because the work may not be enqueued when the first poll runs.
        // The method returns whichever finished state was reached.
        until(() -> state("libraries_updater") != null && state("libraries_updater").isFinished(), 60000);
        return state("libraries_updater");
    }

    @Test
    public void aLibraryThatCannotBeFetchedLeavesTheNextOnesToUpdate() throws Exception {
        oldYtDlp();
        Path cookies = new File(Device.STATE, "libs/cookies.zip").toPath();
        byte[] archive = Files.readAllBytes(cookies);
        try {
            // the cookies archive, the first library taken, answers 404
            Files.delete(cookies);
            // A missing archive still lets the work end SUCCEEDED.
            assertEquals(WorkInfo.State.SUCCEEDED, updater());
        } finally {
            Files.write(cookies, archive);
        }
        assertEquals("تحديث مكتبة yt-dlp | تم تحديث yt-dlp إلى الإصدار " + VersionUtils.dlpVersion(app), text(382));
        // yt-dlp is still updated while no cookies version is recorded.
        assertEquals("none", pref.lastCookiesVersion());
    }

    @Test
    public void anArchiveThatDoesNotUnpackIsNeitherRecordedNorNotified() throws Exception {
        oldYtDlp();
        JSONObject index = new JSONObject(IOUtils.toString(new URL("https://pypi.org/pypi/yt-dlp/json"), UTF_8));
        // The first file the index lists locates the wheel under Device.STATE/pypi, so that exact
        // wheel can be replaced.
        Path wheel = new File(Device.STATE, "pypi/" + index.getJSONArray("urls").getJSONObject(0).getString("filename")).toPath();
        Path cookies = new File(Device.STATE, "libs/cookies.zip").toPath();
        byte[] whl = Files.readAllBytes(wheel), archive = Files.readAllBytes(cookies);
        try {
            // Both archives become non-zip text. Neither is then recorded, and 382 is not posted.
            Files.write(wheel, "not a zip".getBytes(UTF_8));
            Files.write(cookies, "not a zip".getBytes(UTF_8));
            updater();
        } finally {
            Files.write(wheel, whl);
            Files.write(cookies, archive);
        }
        assertEquals("none", pref.lastCookiesVersion());
        assertNull(text(382));
    }

    @Test
    public void reportsReachTheServerOnceWithTheDeviceFacts() throws Exception {
        // reports.log may hold earlier tests' lines. Its size now is the byte offset where this
        // test's part begins.
        long start = Files.exists(REPORTS) ? Files.size(REPORTS) : 0;
        Main.init(app);
        // Three reports, two for URL a and one for b, follow the install notice that Main.init
        // sends.
        Utils.report(app, "https://example.com/a", "HTTP Error 404");
        Utils.report(app, "https://example.com/a", "HTTP Error 500");
        Utils.report(app, "https://example.com/b", "HTTP Error 404");
        String user = "User @ " + Utils.random;
        String install = "subject=تثبيت جديد: " + user + " - الإصدار 2.5.1";
        String report = "<br />Device ABIS: arm<br />User: " + user + "&subject=تقرير خطأ من " + user;
        until(() -> sent(start).contains(install) && sent(start).contains(report), 20000);
        // Extra device time lets any late sends land before counting.
        Device.run(1000);
        // split with -1 keeps trailing empty parts, so parts minus one counts the "example.com/"
        // occurrences. Exactly one report reached the server, and the next line shows it was the
        // first, URL a with 404.
        assertEquals(sent(start), 1, sent(start).split("example.com/", -1).length - 1);
        assertTrue(sent(start).contains("URL:<br />https://example.com/a<br /><br />Error message:<br />HTTP Error 404<br />"));
    }

    /** What response.php received since the test began. */
    private static String sent(long start) {
        try {
            byte[] log = Files.readAllBytes(REPORTS);
            // Decodes only the bytes after start. A missing log gives "", so until keeps polling.
            return new String(log, (int) start, log.length - (int) start, UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void libraryVersionsAreReadFromEachLibrarysOwnFile() throws Exception {
        // Each row holds the library name, its file under site-packages, the line written and the
        // expected version. mutagen's version is built from a tuple joined with dots, and
        // websockets' from a chained assignment.
        String[][] files = {
                {"yt-dlp", "yt_dlp/version.py", "__version__ = '2024.05.27'", "2024.05.27"},
                {"mutagen", "mutagen/__init__.py", "version = (1, 47, 0)\nversion_string = '.'.join(map(str, version))", "1.47.0"},
                {"websockets", "websockets/version.py", "tag = version = commit = \"12.0\"", "12.0"},
                {"idna", "idna/package_data.py", "__version__ = '3.7'", "3.7"},
                {"certifi", "certifi/__init__.py", "__version__ = \"2024.02.02\"", "2024.02.02"},
                {"speedtest-cli", "speedtest.py", "__version__ = '2.1.3'", "2.1.3"},
        };
        for (String[] f : files) {
            // Before its file exists each library reads "unset".
            assertEquals("unset", VersionUtils.libraryVersion(app, f[0]));
            File file = FileUtil.sitePackagesDir(app, f[1]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (f[2] + "\n").getBytes(UTF_8));
            assertEquals(f[0], f[3], VersionUtils.libraryVersion(app, f[0]));
        }
        // cookies has no file among these, so it still reads "unset".
        assertEquals("unset", VersionUtils.libraryVersion(app, "cookies"));
    }
}
