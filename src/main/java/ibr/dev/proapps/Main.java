/*
 * The app's main screen. It builds a menu of cards that open other screens. On every resume it
 * checks storage access: it asks for access while that is missing, and otherwise runs setup(),
 * which refreshes status views, schedules background work and starts library loading. Results from
 * the battery and all-files-access settings screens come back through two launchers registered in
 * onCreate. The settings repository, the ticker handler and one disposable container are kept in
 * fields and released in onDestroy.
 */
package ibr.dev.proapps;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.databinding.DataBindingUtil;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.dlp.YoutubeDLException;
import ibr.dev.proapps.downloads.DownloadsFolder;
import ibr.dev.proapps.service.MyJobService;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.status.TabActivity;
import ibr.dev.proapps.utils.CPUtils;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.GetLibs;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.NetworkUtils;
import ibr.dev.proapps.utils.PackageUtils;
import ibr.dev.proapps.utils.ShareUtils;
import ibr.dev.proapps.utils.StringUtils;
import ibr.dev.proapps.utils.ThemeUtils;
import ibr.dev.proapps.worker.WorkerUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public class Main extends AppCompatActivity {

    private static final String TAG = Main.class.getSimpleName();

    /**
     * Both alias this, so lambdas and helpers that need a Context or an Activity can take them;
     * they are the same object.
     */
    private final Context context = this;
    private final Activity activity = this;
    /**
     * Registered in onCreate, because AndroidX requires registerForActivityResult to be called
     * before the activity reaches STARTED; launching later only works because registration already
     * happened.
     */
    private ActivityResultLauncher<Intent> batteryActivityResultLauncher, permissionActivityResultLauncher;
    /**
     * Shown only while the system still applies battery optimisation to this package; refreshed in
     * onCreate and again on every setup().
     */
    private CardView fixNotify;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, the main thread
     * here, so the ticker updates views on the UI thread.
     */
    private final Handler timeHandler = new Handler();
    /**
     * Null until lastCheckTimeAgo runs; the runnable reposts itself every second until onDestroy
     * removes it.
     */
    private Runnable updater;
    private SettingsRepository pref;
    /**
     * Request code for the runtime storage request used before Android R;
     * onRequestPermissionsResult only reacts to this code.
     */
    private static final int REQUEST_PERMISSIONS_1 = 1233;
    private static final int REQUEST_PERMISSIONS_2 = 1234;
    /**
     * The legacy storage pair, requested and checked only when Utils.isROrLater() is false; on R
     * and later all-files access is checked instead.
     */
    private static final String[] PERMISSIONS;
    private static final int notifyId = 52;
    private static final String notifyChId = AppShell.CHANNEL_ID_3;
    /**
     * Holds the settings subscription and the library-init task, so both stop delivering callbacks
     * once onDestroy disposes it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    static {
        PERMISSIONS = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and view inflation, or the layout would
        // be inflated with the default theme.
        ThemeUtils.setActivityTheme(activity);
        super.onCreate(savedInstanceState);
        DataBindingUtil.setContentView(activity, R.layout.main_ui);
        pref = RepositoryHelper.getSettingsRepository(getApplicationContext());
        // Each settings change delivers its key to handleSettingsChanged for as long as the
        // activity is alive.
        disposables.add(pref.observeSettingsChanged().subscribe(this::handleSettingsChanged));
        fixNotify = findViewById(R.id.fixNotify);
        CardView speedTest = findViewById(R.id.speedTest);
        CardView status = findViewById(R.id.whatsapp);
        CardView share = findViewById(R.id.share);
        CardView downloads = findViewById(R.id.downloads);
        CardView about = findViewById(R.id.settings);
        CardView install = findViewById(R.id.installation);
        AppCompatButton optimisationSetup = findViewById(R.id.optimisationButton);
        AppCompatTextView releaseTextView = findViewById(R.id.textView);
        AppCompatTextView userNameTextView = findViewById(R.id.textViewName);
        releaseTextView.setText(String.format(getString(R.string.app_description), printRelease()));
        // Computed once here and again in setup(), so the card disappears on resume after the user
        // exempts the app.
        fixNotify.setVisibility(isBatteryOptimizationsEnabled() ? View.VISIBLE : View.GONE);
        speedTest.setOnClickListener(v -> startActivity(new Intent(context, SpeedTest.class)));
        status.setOnClickListener(v -> startActivity(new Intent(context, TabActivity.class)));
        share.setOnClickListener(v -> ShareUtils.shareAppDialog(context));
        downloads.setOnClickListener(v -> startActivity(new Intent(context, DownloadsFolder.class)));
        optimisationSetup.setOnClickListener(v -> requestBatteryOptimizations());
        about.setOnClickListener(v -> startActivity(new Intent(context, Settings_Activity.class)));
        // Returning true consumes the long press, so the plain click below, which opens UpdateUI,
        // does not also fire.
        install.setOnLongClickListener(v -> {
            new CheckUpdates(context).check();
            return true;
        });
        install.setOnClickListener(v -> {
            // The VPN warning does not block anything; UpdateUI opens either way.
            if (NetworkUtils.isVPN()) showToast(getString(R.string.disable_vpn_warning), 2);
            startActivity(new Intent(context, UpdateUI.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        userNameTextView.setText(String.format(getString(R.string.user), Utils.userName(context)));
        userNameTextView.setOnClickListener(v -> startActivity(new Intent(context, Settings_Activity.class)));
        AppCompatImageButton mail = findViewById(R.id.mail);
        mail.setOnClickListener(v -> composeEmail(context, StringUtils.errorReport()));
        // If the user accepted but the app is still optimised, the request is shown again.
        // Otherwise the activity is recreated, and its next resume hides the card. A non-OK result
        // does nothing.
        batteryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                if (isBatteryOptimizationsEnabled()) {
                    requestBatteryOptimizations();
                } else {
                    showToast(getString(R.string.permission_done), 1);
                    recreate();
                }
            }
        });
        // The result code is ignored and the real storage-manager state is read instead. Before R
        // this launcher is never used, so nothing happens.
        permissionActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (Utils.isROrLater()) {
                if (Environment.isExternalStorageManager()) {
                    showToast(getString(R.string.permission_done), 1);
                } else {
                    showToast(getString(R.string.allow_storage_permission), 0);
                }
            }
        });
        // Callers can pass a "service" extra. "initialize" and "permission" each show a warning
        // toast, any other value is ignored, and the null/empty check runs before equals is
        // called.
        String service = getIntent().getStringExtra("service");
        if (!StringUtils.isNullOrEmpty(service)) {
            if (service.equals("initialize")) showToast(getString(R.string.initialize_error), 2);
            else if (service.equals("permission")) showToast(getString(R.string.permission_required), 2);
        }
    }

    /**
     * Fills app_version with the CPU architecture name and the formatted release string; used for
     * the header text and the about dialog.
     */
    private String printRelease() {
        return String.format(getString(R.string.app_version), CPUtils.determineArchName(),
                String.format(getString(R.string.is_release), BuildConfig.VERSION_NAME));
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. resolveActivity is
     * checked first, so a device without one gets a toast instead of an ActivityNotFoundException.
     */
    public static void composeEmail(Context context, String body) {
        Intent in = new Intent(Intent.ACTION_SENDTO);
        in.setData(Uri.parse("mailto:"));
        in.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        in.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.mail_subject), BuildConfig.VERSION_NAME));
        in.putExtra(Intent.EXTRA_TEXT, body);
        if (in.resolveActivity(context.getPackageManager()) != null) context.startActivity(in);
        else MDToast.makeText(context, context.getString(R.string.no_email_app_found), MDToast.LENGTH_LONG, 3).show();
    }

    /**
     * The last-update label is hidden on a first install but still receives its text. The ticker
     * re-reads checkUpdatesTime every second, so a check that finishes while the screen is open
     * shows up within a second.
     */
    private void lastCheckTimeAgo() {
        AppCompatTextView lastCheck = findViewById(R.id.lastCheck);
        AppCompatTextView lastUpdate = findViewById(R.id.lastUpdate);
        if (PackageUtils.isFirstInstall()) lastUpdate.setVisibility(View.GONE);
        lastUpdate.setText(DateUtils.updatedTime(context, PackageUtils.getLastUpdateTime()));
        updater = () -> {
            lastCheck.setText(String.format(getString(R.string.last_check), DateUtils.covertTimeToText(pref.checkUpdatesTime())));
            timeHandler.postDelayed(updater, 1000);
        };
        timeHandler.post(updater);
    }

    /**
     * Runs on every resume once storage access is granted. finish() in the version gate does not
     * end this method, so library loading below still runs in that case.
     */
    private void setup(){
        ThemeUtils.setActivityTheme(activity);
        fixNotify.setVisibility(isBatteryOptimizationsEnabled() ? View.VISIBLE : View.GONE);
        lastCheckTimeAgo();
        displayDate();
        FileUtil.deleteOldLibraries(context);
        FileUtil.tmpDir();
        FileUtil.backupDir();
        // The two counts are stored here and later shown in the about dialog: status as saved
        // statuses and counter as saved downloads.
        pref.status(Utils.count(true));
        pref.counter(Utils.count(false));
        // Schedules the job only when no pending job carries MyJobService.JOB_ID, so repeated
        // resumes do not add duplicates.
        if (!isJobServiceOn(context)) MyJobService.schedule(context, 21600000L);
        // The daily worker is queued only when auto-sync is enabled and "daily_work" is not
        // already running.
        if (pref.autoSyncPrayer() && !WorkerUtils.isWorkRunning(context, "daily_work")){
            WorkerUtils.scheduleWork(context, "daily_work", 0,0);
        }
        // DateUtils decides from the stored last-check time whether a new update check is due.
        if (DateUtils.shouldCheckUpdate(pref.checkUpdatesTime())) new CheckUpdates(context).check();
        // A stored versionCode above 251 on a non-debug build redirects to UpdateUI and closes
        // this screen.
        if (pref.versionCode() > 251 && !Utils.isDebug()){
            startActivity(new Intent(context, UpdateUI.class));
            finish();
        }
        // initLibs loads in the background, while initLibrariesForDownload runs synchronously.
        // initLibsLater is passed as the later flag, so after the user defers, the download dialog
        // stops appearing.
        if (CPUtils.isCpuSupported()){
            initLibs();
            initLibrariesForDownload(pref.initLibsLater());
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Because this runs after returning from any settings screen, a refused permission is
        // asked for again on each resume. The user name is re-read so the label reflects its
        // current value.
        if (arePermissionDenied()) requestPermissions();
        else {
            setup();
            AppCompatTextView userNameTextView = findViewById(R.id.textViewName);
            userNameTextView.setText(String.format(getString(R.string.user), Utils.userName(context)));
        }
    }

    /**
     * On R and later, the all-files-access dialog is shown. Earlier versions get a runtime request
     * whose answer arrives in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (Utils.isROrLater()) permissionsDialog();
        else requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS_1);
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, and both Later and Cancel close the
     * activity, so the screen is never used without storage access.
     */
    private void permissionsDialog(){
        new AlertDialog.Builder(context, R.style.showAlertStyle)
                .setMessage(getString(R.string.giving_permission_dialog_message)).setCancelable(false)
                .setPositiveButton(getString(R.string.giving_permission), (dialog, id) -> {
                    if (Utils.isROrLater()){
                        // First tries the per-app all-files-access screen addressed by package
                        // URI. If launching throws, it falls back to the general list screen; both
                        // return through permissionActivityResultLauncher.
                        try {
                            Intent in = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                            permissionActivityResultLauncher.launch(in);
                        } catch (Exception e) {
                            Intent in = new Intent();
                            in.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            permissionActivityResultLauncher.launch(in);
                        }
                    }
                }).setNegativeButton(R.string.later, (dialog, id) -> finish())
                .setNeutralButton(R.string.cancel, (dialog, id) -> finish()).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, so only a completed
        // request with request code 1233 that still leaves a permission missing reaches this
        // branch. The recreated screen asks again.
        if (requestCode == REQUEST_PERMISSIONS_1 && grantResults.length > 0 && arePermissionDenied()) {
            showToast(getString(R.string.permission_required), 2);
            recreate();
        }
    }

    /**
     * Returns true when access is missing. On R and later that means the app is not a storage
     * manager; before R it means any entry of PERMISSIONS is ungranted. It returns false only when
     * all are granted.
     */
    private boolean arePermissionDenied(){
        if (Utils.isROrLater()) return !Environment.isExternalStorageManager();
        for (String p : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), p) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private void handleSettingsChanged(String key) {
        if (key.equals(getString(R.string.pref_python_size))){
        }
    }

    /**
     * Static, so any Context can ask. It scans all pending jobs for MyJobService.JOB_ID and
     * returns false when the scheduler has none pending.
     */
    public static boolean isJobServiceOn(Context context) {
        boolean hasBeenScheduled = false;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == MyJobService.JOB_ID) {
                hasBeenScheduled = true;
                break;
            }
        }
        return hasBeenScheduled;
    }

    /**
     * Every toast here is long; type is passed straight to MDToast.
     */
    private void showToast(String text, int type){
        MDToast.makeText(context, text, MDToast.LENGTH_LONG, type).show();
    }

    /**
     * A tap opens PrayerUI. A long press warns about a VPN and then opens PrayerTimes, returning
     * true so the tap handler does not also run.
     */
    private void displayDate() {
        RelativeLayout showDate = findViewById(R.id.showDate);
        AppCompatTextView date = findViewById(R.id.date);
        date.setText(DateUtils.displayStringDate(this));
        showDate.setOnClickListener(v -> startActivity(new Intent(context, PrayerUI.class)));
        showDate.setOnLongClickListener(v -> {
            if (NetworkUtils.isVPN()) showToast(getString(R.string.disable_vpn_warning), 2);
            startActivity(new Intent(context, PrayerTimes.class));
            return true;
        });
    }

    private void initLibs(){
        // initLibraries runs on an IO thread and the callbacks run on the main thread, so they may
        // touch views and preferences. The task is tied to disposables and dropped with the
        // activity.
        disposables.add(Completable.fromAction(this::initLibraries)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // isInitLibs is set on every success. The notification, update check, log
                        // entry and Main.init happen only while initLibsNotify is still false,
                        // after which the flag is set so they run once.
                        pref.isInitLibs(true);
                        if (!pref.initLibsNotify()){
                            Utils.displayNotify(context, notifyId, notifyChId, getString(R.string.init_libs_done),
                                    getString(R.string.init_libs_complete), 108, Main.class);
                            pref.initLibsNotify(true);
                            new CheckUpdates(context).check();
                            FileUtil.writeLog("initLibs completed: " + DateUtils.dateNow(), ".init");
                            Main.init(context);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both flags are cleared, so the next successful load notifies and runs
                        // Main.init again.
                        pref.isInitLibs(false);
                        pref.initLibsNotify(false);
                        FileUtil.writeLog("initLibs not completed!", ".init");
                        FileUtil.writeLog("error => " + e.getLocalizedMessage(), TAG);}
                }));
    }

    /**
     * A YoutubeDLException thrown here travels through Completable.fromAction to onError.
     */
    private void initLibraries() throws YoutubeDLException {
        YouTubeDL.getInstance().init(context);
    }

    /**
     * Does nothing unless libraries are missing. On Wi-Fi with a supported CPU, and without a
     * prior user cancel, GetLibs starts automatically even if later is true; otherwise the dialog
     * is shown only when later is false.
     */
    private void initLibrariesForDownload(boolean later){
        if (FileUtil.isMissingLibraries()) {
            if (readyToGetLibs() && !pref.isUserCanceled()) {
                runOnUiThread(()-> {
                    Intent in = new Intent(context, GetLibs.class);
                    in.putExtra("service", GetLibs.SERVICE_GET_LIBS);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                });
            } else if (!later){
                initLibsDialog();
            }
        }
    }

    /**
     * All three must hold: a connection, on Wi-Fi, and a supported CPU.
     */
    private boolean readyToGetLibs(){
        return NetworkUtils.isConnected(context) && NetworkUtils.isConnectedWifi(context) && CPUtils.isCpuSupported();
    }

    private void initLibsDialog(){
        new AlertDialog.Builder(context, R.style.showAlertStyle)
                .setMessage(getString(R.string.init_libs_dialog_message)).setCancelable(false)
                .setPositiveButton(getString(R.string.download_now), (dialog, id) -> {
                    // Unlike the automatic path, this manual download accepts any connection, not
                    // only Wi-Fi. It also clears isUserCanceled so later automatic starts are
                    // allowed again.
                    if (NetworkUtils.isConnected(context) && CPUtils.isCpuSupported()){
                        pref.isUserCanceled(false);
                        Intent in = new Intent(context, GetLibs.class);
                        in.putExtra("service", GetLibs.SERVICE_GET_LIBS);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    } else {
                        new AlertDialog.Builder(context, R.style.showAlertStyle)
                                .setMessage(getString(R.string.no_internet_connection))
                                .setPositiveButton(getString(android.R.string.ok), (dialog1, id1) -> dialog1.dismiss()).create().show();
                    }
                }).setNegativeButton(R.string.later, (dialog, id) -> maybeLater())
                .setNeutralButton(R.string.cancel, (dialog, id) -> maybeLater()).create().show();
    }

    /**
     * Sets initLibsLater so the following setup() passes later=true and the dialog is not shown
     * again; recreate re-runs the lifecycle with that flag.
     */
    private void maybeLater(){
        pref.initLibsLater(true);
        recreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the one-second ticker so it stops reposting itself once the activity is
        // destroyed, and ends the settings and library subscriptions.
        timeHandler.removeCallbacks(updater);
        disposables.dispose();
    }

    /**
     * Launches the exemption request only while optimisation still applies. The battery launcher
     * may call this again if the user returns without exempting the app.
     */
    public void requestBatteryOptimizations() {
        if (isBatteryOptimizationsEnabled()) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
            batteryActivityResultLauncher.launch(intent);
        }
    }

    /**
     * True when the system does not exempt this package from battery optimisation.
     */
    private boolean isBatteryOptimizationsEnabled() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Static, so it can run from any Context. Example: a stored version of 10 with build code 11
     * records the new code, time and name and sends one notify; a second call finds 11 stored and
     * skips it.
     */
    public static void init(Context context){
        SettingsRepository pref;
        pref = RepositoryHelper.getSettingsRepository(context);
        int versionCode = pref.savedVersionNumber();
        // The name is written to ".user" on every call unless it equals "none".
        if (!pref.userName().equals("none")) FileUtil.writeContent(".user", pref.userName());
        if (BuildConfig.VERSION_CODE > versionCode){
            pref.savedVersionNumber(BuildConfig.VERSION_CODE);
            pref.installTime(System.currentTimeMillis());
            pref.versionName(BuildConfig.VERSION_NAME);
            // The boolean passed to sendNotify tells apart a first install (false) from an install
            // through an update (true).
            if (PackageUtils.isFirstInstall()) Utils.sendNotify(context, false);
            if (PackageUtils.isInstallFromUpdate()) Utils.sendNotify(context, true);
        }
    }

    //options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills item_2's submenu with sub_menu's entries, so submenu_1 and submenu_2 are handled
        // in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.item_2);
        getMenuInflater().inflate(R.menu.sub_menu, item.getSubMenu());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.item_1) {
            new AlertDialog.Builder(context, R.style.showAlertStyle)
                    .setTitle(getString(R.string.about_app)).setMessage(getAboutInfo())
                    .setPositiveButton(R.string.ok, null).show();
            return true;
        } else if (id == R.id.submenu_1) {
            ShareUtils.shareInstallerApp(context);
            return true;
        } else if (id == R.id.submenu_2) {
            ShareUtils.shareAppLink(context);
            return true;
        } else if (id == R.id.item_2) {
            // item_2 only opens its submenu, so selecting it is reported as handled without
            // further action.
            return true;
        } else if (id == R.id.item_3) {
            try {
                // The intent action comes from a string resource. This screen closes only when the
                // launch succeeds; otherwise a toast is shown.
                startActivity(new Intent(getString(R.string.music_package)));
                finish();
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.anf_error), 3);
            }
            return true;
        }else if (id == R.id.item_4){
            new AlertDialog.Builder(context, R.style.showAlertStyle)
                    .setMessage(getString(R.string.clear_app_data_dialog_message)).setCancelable(true)
                    .setPositiveButton(getString(R.string.delete), (dialog, id1) -> PackageUtils.clearAppData())
                    .setNegativeButton(R.string.cancel, (dialog, id1) -> dialog.cancel()).create().show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private String getAboutInfo(){
        // The US locale groups digits the same on every device, so a counter of 12345 shows as
        // "12,345".
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        String downloads = format.format(pref.counter());
        String status = format.format(pref.status());
        return getString(R.string.app_description_dialog) + "\n\n" +  "\u2022 " + printRelease() + "\n" +
                "\u2022 " + getString(R.string.abis_supported, Arrays.toString(Build.SUPPORTED_ABIS)) + "\n" +
                "\n" + "\u2022 " + String.format(getString(R.string.saved_downloads), downloads) + "\n" +
                "\u2022 " + String.format(getString(R.string.saved_status), status) + "\n" +
                "\nبرمجة وتطوير خالد الراشد\n" + "Copyright \u00A9 2016 - 2024 by Example Dev\n";
    }

}
