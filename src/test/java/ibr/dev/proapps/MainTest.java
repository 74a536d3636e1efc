/*
 * Exercises the home screen Main and the helpers it rests on through Robolectric: the start-up
 * text, crash capture, storage permission flows on both sides of API 30, the one-time setup run,
 * the cards and menu, the "service" extra, and the user name and counter rules. Each test gets a
 * freshly installed simulated device and its SettingsRepository. dialog, message and click read
 * and press the latest AlertDialog, toast looks for the app's custom toast by its text view, and
 * next pops started intents in order. Several tests drain next() after opening Main so that later
 * assertions see only the intents their own clicks start.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import host.Device;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** The home screen's jobs (issue 3), each from Main as a user opens it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Application app;
    private SettingsRepository pref;

    @Before
    public void device() {
        app = Device.install();
        pref = RepositoryHelper.getSettingsRepository(app);
    }

    private Main open(Intent intent) {
        // A null intent opens Main the way the launcher would, with no extras.
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int which) {
        dialog().getButton(which).performClick();
        // Idling the main looper runs the work that the button handler posted before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean toast(int text) {
        // Only toasts built with the custom layout whose text view is md_toast_text match; a plain
        // system toast with the same text would not count.
        return ShadowToast.showedCustomToast(app.getString(text), R.id.md_toast_text);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void storageAccess(int mode) {
        // Sets the all-files-access app-op, which Main's storage check on API 30 and later reads,
        // for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void startOpensHome() {
        // Four notification channels already exist before any screen opens, so they are registered
        // while the application starts.
        assertEquals(4, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertEquals("ar", Locale.getDefault().getLanguage());
        // 129,600,000 ms is 36 hours after the epoch, which falls on the epoch's second day in any
        // time zone within twelve hours of UTC.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 129_600_000L;
        // 300,000 ms is five minutes, so the last-check line should read five minutes ago.
        pref.checkUpdatesTime(System.currentTimeMillis() - 300_000);
        Main main = open(null);
        assertEquals("برو آبس - الإصدار 2.5.1 (مستقر) لمعمارية arm", text(main, R.id.textView));
        assertEquals("مرحبًا، " + Utils.userName(app), text(main, R.id.textViewName));
        assertEquals(DateUtils.displayStringDate(app), text(main, R.id.date));
        assertEquals("آخر فحص للتحديثات: منذ 5 دقائق", text(main, R.id.lastCheck));
        assertTrue(text(main, R.id.lastUpdate), text(main, R.id.lastUpdate).startsWith("آخر تثبيت: 2 يناير 1970، "));
    }

    @Test
    public void crashIsStoredThenPassedOn() throws Exception {
        Throwable[] passed = new Throwable[1];
        // This handler is installed before app.onCreate so the app's own handler sees it as the
        // previous one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        app.onCreate();
        RuntimeException boom = new RuntimeException("boom");
        // This calls whichever handler is now the default, which should be the one onCreate
        // installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertTrue(pref.lastCrash().startsWith("--------- Last crash: "));
        assertTrue(pref.lastCrash().contains("java.lang.RuntimeException: boom"));
        // The crash text is also written to the debug file, matching the stored string exactly.
        assertEquals(pref.lastCrash(), Files.readString(FileUtil.debugFile().toPath()));
        // After the crash is stored, it still reaches the earlier handler.
        assertEquals(boom, passed[0]);
        // Rx: an interrupt is dropped, an undeliverable IllegalStateException reaches the handler.
        io.reactivex.plugins.RxJavaPlugins.onError(new InterruptedException());
        // The interrupt left the handler untouched: passed still holds the first crash.
        assertEquals(boom, passed[0]);
        io.reactivex.plugins.RxJavaPlugins.onError(new io.reactivex.exceptions.UndeliverableException(new IllegalStateException("rx")));
        // The wrapped cause's text ends up in the stored report, so this error went through the
        // crash path.
        assertTrue(pref.lastCrash().contains("IllegalStateException: rx"));
    }

    @Test
    public void storageAccessOnR() {
        // MODE_ERRORED means access is denied, so Main opens its explanation dialog on start.
        storageAccess(AppOpsManager.MODE_ERRORED);
        Main main = open(null);
        assertEquals(app.getString(R.string.giving_permission_dialog_message), message());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings screen is opened for this package only, through a package: URI.
        assertEquals("package:ibr.dev.proapps", settings.getDataString());
        // Both results are RESULT_CANCELED, yet the outcomes differ: Main decides by re-checking
        // the app-op rather than by the result code, first finding it still denied and then
        // allowed.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(toast(R.string.allow_storage_permission));
        storageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(toast(R.string.permission_done));
        storageAccess(AppOpsManager.MODE_ERRORED);
        main = open(null);
        // Declining the dialog finishes Main.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void storageAccessBeforeR() throws Exception {
        // Android 10, as such a device reports it.
        Libraries.release(29);
        try {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Main main = open(null);
            // The write permission is the second entry in the permissions requested together.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
            // The tmp folder is created only once the permission is held.
            assertFalse(new File(FileUtil.rootDir(), "tmp").exists());
            // declined: the app's data stays and the screen asks again
            main.onRequestPermissionsResult(1233, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
            // Refusing the permission must not wipe the app's user data.
            assertFalse(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
            assertTrue(toast(R.string.permission_required));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            open(null);
            assertTrue(new File(FileUtil.rootDir(), "tmp").isDirectory());
        } finally {
            Libraries.release(Build.VERSION.SDK_INT);
        }
    }

    @Test
    public void setupRuns() throws Exception {
        pref.autoSyncPrayer(false);
        // Hidden files in the app folder hold counters line by line, and the setup run reads them
        // into the settings.
        Files.writeString(new File(FileUtil.appDir(), ".sts").toPath(), "12\n");
        Files.writeString(new File(FileUtil.appDir(), ".dl").toPath(), "3\n4\n");
        // The library archives are staged in the libs folder under versioned names before Main
        // opens.
        Files.copy(new File(Device.STATE, "libs/python.zip").toPath(), new File(FileUtil.libsDir(), "python_3.11.9.zip").toPath());
        Files.copy(new File(Device.STATE, "libs/ffmpeg.zip").toPath(), new File(FileUtil.libsDir(), "ffmpeg_7.0.zip").toPath());
        open(null);
        assertEquals(12, pref.status());
        assertEquals(34, pref.counter());
        assertTrue(new File(FileUtil.rootDir(), "tmp").isDirectory());
        assertTrue(FileUtil.backupDir().isDirectory());
        assertTrue(Main.isJobServiceOn(app));
        // With prayer sync off, no daily work is queued.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_work").get().isEmpty());
        // Setup runs in the background, so this polls up to 100 times, advancing the simulated
        // device 100 ms each time, until both the libs flag and the update-check time are set.
        for (int i = 0; i < 100 && !(pref.isInitLibs() && pref.checkUpdatesTime() > 0); i++) Device.run(100);
        assertTrue(pref.checkUpdatesTime() > 0);
        assertTrue(pref.isInitLibs());
        assertEquals(251, pref.savedVersionNumber());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification id 52 carries the notice that the libraries are ready.
        assertEquals(app.getString(R.string.init_libs_done), shadowOf(nm).getNotification(52).extras.getString("android.title"));
        // The next start does not tell again; with the prayer sync on, it schedules the daily sync.
        nm.cancelAll();
        pref.autoSyncPrayer(true);
        open(null);
        Device.run(1000);
        // The libraries are already initialised, so the second start does not post id 52 again.
        assertNull(shadowOf(nm).getNotification(52));
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_work").get().get(0).getState());
    }

    @Test
    public void cardsOpenTheirScreens() {
        pref.checkUpdatesTime(System.currentTimeMillis());
        Main main = open(null);
        while (next() != null) ;
        int[] cards = {R.id.speedTest, R.id.whatsapp, R.id.downloads, R.id.settings, R.id.textViewName, R.id.installation, R.id.showDate};
        // This array runs parallel to cards: entry i is the short class name the i-th card opens.
        // Both settings and textViewName open the settings screen.
        String[] screens = {".SpeedTest", ".status.TabActivity", ".downloads.DownloadsFolder", ".Settings_Activity", ".Settings_Activity", ".UpdateUI", ".PrayerUI"};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            assertEquals(screens[i], next().getComponent().getShortClassName());
        }
        // A long press on the date card opens a different screen from a plain click.
        main.findViewById(R.id.showDate).performLongClick();
        assertEquals(".PrayerTimes", next().getComponent().getShortClassName());
        main.findViewById(R.id.share).performClick();
        assertEquals(app.getString(R.string.share_app_text), message());
        // Without a VPN, no warning toast has been shown so far.
        assertFalse(toast(R.string.disable_vpn_warning));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // This marks the active network as a VPN; after that, the installation card shows the
        // warning.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        main.findViewById(R.id.installation).performClick();
        assertTrue(toast(R.string.disable_vpn_warning));
    }

    @Test
    public void batteryCard() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // On a fresh device the app is not exempt from battery optimisation, so the fixNotify card
        // is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fixNotify).getVisibility());
        main.findViewById(R.id.optimisationButton).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:ibr.dev.proapps", request.getDataString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The exemption is set before the result is delivered, because Main re-reads the power
        // manager on the result and hides the card if it finds the exemption.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast(R.string.permission_done));
        assertEquals(View.GONE, controller.get().findViewById(R.id.fixNotify).getVisibility());
    }

    @Test
    public void mail() {
        Main main = open(null);
        while (next() != null) ;
        main.findViewById(R.id.mail).performClick();
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(StringUtils.errorReport(), mail.getStringExtra(Intent.EXTRA_TEXT));
        // Removing the only handler for mailto makes the second click find no mail app, so it
        // shows a toast.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "com.example.mail");
        main.findViewById(R.id.mail).performClick();
        assertTrue(toast(R.string.no_email_app_found));
    }

    @Test
    public void optionsMenu() throws Exception {
        // 12345 written to .dl appears as 12,345 in the about dialog, so the file's count reaches
        // the dialog with digit grouping.
        Files.writeString(new File(FileUtil.appDir(), ".dl").toPath(), "12345\n");
        Main main = open(null);
        while (next() != null) ;
        Menu menu = new PopupMenu(main, main.findViewById(R.id.mail)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.item_1));
        String about = message();
        assertTrue(about, about.contains("الإصدار 2.5.1 (مستقر) لمعمارية arm\n• المعماريات المدعومة: [armeabi-v7a]"));
        assertTrue(about, about.contains("عدد التنزيلات: 12,345"));
        main.onOptionsItemSelected(menu.findItem(R.id.submenu_1));
        // submenu_1 starts a screen with the int 100 as its "service" extra.
        assertEquals(100, next().getIntExtra("service", 0));
        main.onOptionsItemSelected(menu.findItem(R.id.submenu_2));
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        // checkActivities(true) makes the shadow refuse to start any intent that no installed
        // activity resolves, so the item_3 start fails with anf_error while Main stays open.
        shadowOf(app).checkActivities(true); // no music app: the start is refused
        main.onOptionsItemSelected(menu.findItem(R.id.item_3));
        assertTrue(toast(R.string.anf_error));
        assertFalse(main.isFinishing());
        File lib = new File(FileUtil.libsDir(), "python_3.11.9.zip");
        assertTrue(lib.createNewFile());
        // Confirming the clear-data dialog deletes files from the libs folder.
        main.onOptionsItemSelected(menu.findItem(R.id.item_4));
        assertEquals(app.getString(R.string.clear_app_data_dialog_message), message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(lib.exists());
    }

    @Test
    public void serviceExtra() {
        // The "initialize" extra shows the init error toast, "permission" shows the permission
        // toast, and any other value shows nothing.
        open(new Intent(app, Main.class).putExtra("service", "initialize"));
        assertTrue(toast(R.string.initialize_error));
        open(new Intent(app, Main.class).putExtra("service", "permission"));
        assertTrue(toast(R.string.permission_required));
        // The toasts are reset so the count below covers only the open with "other".
        ShadowToast.reset();
        open(new Intent(app, Main.class).putExtra("service", "other"));
        assertEquals(0, shadowOf(app).getShownToasts().size());
    }

    @Test
    public void userNameOrder() throws Exception {
        // With nothing set, the name falls back to "User @ " plus Utils.random, and that fallback
        // is also saved as prefName.
        assertEquals("User @ " + Utils.random, Utils.userName(app));
        assertEquals("User @ " + Utils.random, pref.prefName());
        pref.prefName("Saved");
        assertEquals("Saved", Utils.userName(app));
        Files.writeString(new File(FileUtil.appDir(), ".user").toPath(), " File \n");
        // The .user file content is trimmed and takes precedence over prefName; the userName
        // setting in turn takes precedence over the file.
        assertEquals("File", Utils.userName(app));
        pref.userName("Set");
        assertEquals("Set", Utils.userName(app));
    }

    @Test
    public void countersMirrorHiddenFiles() {
        // count(boolean) reads a counter kept in a hidden file, and true and false select two
        // separate counters.
        assertEquals(0, Utils.count(true));
        pref.status(4);
        // count(app, true) raises status from 4 to 5 and writes the same value to the file, so
        // both reads give 5.
        Utils.count(app, true);
        assertEquals(5, pref.status());
        assertEquals(5, Utils.count(true));
        Utils.count(app, false);
        // The false counter starts at 0 and becomes 1 after one increment.
        assertEquals(1, Utils.count(false));
    }
}
