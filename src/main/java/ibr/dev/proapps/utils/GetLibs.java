/*
 * Shows a download progress screen for one of six job codes, passed as the "service" int extra.
 * onCreate reads that extra through onNewIntent before initViews, because initViews picks the URL
 * list from SERVICE and hands it to intentJob, which binds GetLibsService. Once the service
 * connects, it receives the progress listener and the stored URLs. The listener's callbacks post
 * LOADING, DONE or ERROR messages to a main-looper Handler, which updates the views and, on DONE,
 * opens the installer, shares the file or shows a toast before finishing. Back and the cancel
 * button both go through doCancel.
 */
package ibr.dev.proapps.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import ibr.dev.proapps.R;
import ibr.dev.proapps.service.GetLibsService;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class GetLibs extends AppCompatActivity {

    /**
     * Job codes carried in the "service" extra; SERVICE holds one of them, and both initViews and
     * the DONE branch of mHandler branch on it.
     */
    public static final int SERVICE_GET_LIBS = 101, SERVICE_SHARE_RESULT = 103, SERVICE_INSTALL_APK = 102, SERVICE_SHARE = 100, SERVICE_INSTALL_MICROG = 104, SERVICE_INSTALL_REVANCED = 105;
    private final Context context = this;
    private ContentLoadingProgressBar mProgressBar;
    private AppCompatTextView mDownloadTitle, mTvTitle, mTvFileName, mTvETA, mPercentage;
    private SettingsRepository pref;
    private GetLibsService mDownLoadService;
    /**
     * Assigned only in onNewIntent; if the extra is missing it stays 0, which matches no job code,
     * so initViews finishes the activity.
     */
    private int SERVICE;
    /**
     * Set by intentJob just before bindService, so non-null means a binding exists for onDestroy
     * to undo; element 0 names the file that DONE opens or shares.
     */
    private String[] mDownloadUrl;
    /**
     * Set by doCancel and read by onError, so a failure that follows a user cancel is reported as
     * a cancel rather than a generic error.
     */
    private boolean canceled = false;
    private static final String TAG = GetLibs.class.getSimpleName();
    private static final int LOADING = 1000;
    private static final int DONE = 1001;
    private static final int ERROR = 1002;
    /**
     * Taken when the activity is created, not when the download starts, so the average speed in
     * update also counts binding and connection time.
     */
    private final long start = System.currentTimeMillis();

    /**
     * Routes back presses to doCancel, so leaving this screen always records the cancel and stops
     * the service.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            doCancel();
        }
    };

    /**
     * Bound to the main looper, so progress posted from another thread is handled on the UI
     * thread; the runOnUiThread call in LOADING therefore runs its block at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case LOADING:
                    runOnUiThread(() -> {
                        // Switches from the spinner that initViews starts with to a determinate
                        // bar; arg1 is a percentage from 1 to 100.
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(msg.arg1);

                        Bundle bundle = msg.getData();
                        // Missing string keys show "unknown", except "files", which has no
                        // default.
                        String eta = bundle.getString("eta", "unknown");
                        String count = bundle.getString("count", "unknown");
                        String speed = bundle.getString("speed", "unknown");
                        String files = bundle.getString("files");
                        long bytesRead = bundle.getLong("bytesRead");
                        long contentLength = bundle.getLong("contentLength");

                        mTvETA.setText(eta);
                        mTvFileName.setText(String.format(getString(R.string.download_file), files));
                        mTvTitle.setText(StringUtils.displaySize(context, bytesRead, contentLength).concat(" | ").concat(StringUtils.use123(speed)));
                        mPercentage.setText(StringUtils.getPercent(context, bytesRead, contentLength));
                        mDownloadTitle.setText(StringUtils.use123(count));
                    });
                    break;
                case DONE:
                    // Each of the three install jobs opens the file at the path
                    // FileUtil.getApkPath derives from the first URL.
                    if (SERVICE == SERVICE_INSTALL_APK || SERVICE == SERVICE_INSTALL_MICROG || SERVICE == SERVICE_INSTALL_REVANCED) {
                        startActivity(FileUtil.openApkFile(context, new File(FileUtil.getApkPath(mDownloadUrl[0]))));
                    }
                    if (SERVICE == SERVICE_SHARE_RESULT) {
                        // Looks in FileUtil.shareDir under the URL's last path segment; for
                        // example, ".../x/result.png" gives result.png, and GetLibsTask writes
                        // names ending in .png into that directory.
                        File mFile = new File(FileUtil.shareDir(), FilenameUtils.getName(mDownloadUrl[0]));
                        ShareUtils.shareFile(context, mFile);
                        new SingleMediaScanner(context, mFile.getAbsolutePath());
                    }

                    if (SERVICE == SERVICE_SHARE) {
                        ShareUtils.shareFile(context, new File(FileUtil.getApkPath(mDownloadUrl[0])));
                    }

                    if (SERVICE == SERVICE_GET_LIBS) {
                        showToast(getString(R.string.advanced_dl_requirements), true);
                    }

                    // Every job closes the screen after DONE, whatever it did first.
                    finish();
                    break;
                case ERROR:
                    // arg1 is 1 only when onError found canceled already set.
                    showToast(msg.arg1 == 1 ? getString(R.string.user_canceled_download_process) : getString(R.string.something_went_wrong), false);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_libs);
        // Touching outside does not dismiss the screen, so leaving it goes through back or the
        // button and therefore doCancel.
        setFinishOnTouchOutside(false);

        pref = RepositoryHelper.getSettingsRepository(context);

        // Must run before initViews, since initViews reads SERVICE to choose the URLs.
        onNewIntent(getIntent());

        initViews();

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    private void initViews() {
        mTvETA = findViewById(R.id.eta);
        mTvTitle = findViewById(R.id.title);
        mDownloadTitle = findViewById(R.id.headerText);
        mPercentage = findViewById(R.id.percentage);
        mTvFileName = findViewById(R.id.file_name);

        AppCompatImageButton btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> doCancel());

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setMax(100);
        mProgressBar.setIndeterminate(true);

        // The views are looked up above this point because intentJob writes to them right away.
        if (SERVICE == SERVICE_GET_LIBS) {
            intentJob(CPUtils.libsUrls());
        } else if (SERVICE == SERVICE_SHARE_RESULT) {
            intentJob(new String[]{pref.resultUrl()});
        } else if (SERVICE == SERVICE_INSTALL_MICROG) {
            intentJob(new String[]{"https://downloads.example/apps/microg.apk"});
        } else if (SERVICE == SERVICE_INSTALL_REVANCED) {
            intentJob(new String[]{"https://downloads.example/apps/revanced.apk"});
        } else if (SERVICE == SERVICE_SHARE || SERVICE == SERVICE_INSTALL_APK) {
            intentJob(new String[]{CPUtils.releaseApkUrl()});
        } else finish();
    }

    /**
     * Stores the URLs, then binds; the download itself starts in onServiceConnected. The header
     * starts at item 1 of the list length, for example 1 and 3 for three URLs.
     */
    private void intentJob(@NonNull String[] downLoadUrl) {
        mDownloadUrl = downLoadUrl;
        bindService(new Intent(context, GetLibsService.class), mConnection, Context.BIND_AUTO_CREATE);

        mTvTitle.setText(getString(R.string.checking));
        mTvFileName.setText(String.format(getString(R.string.download_file), FilenameUtils.getName(downLoadUrl[0])));
        mDownloadTitle.setText(StringUtils.use123(String.format(getString(R.string.files_count), 1, downLoadUrl.length)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bound in intentJob, which set mDownloadUrl
        if (mDownloadUrl != null) unbindService(mConnection);
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("service")) {
            // When the extra is missing, only a toast is shown here; the finish happens later in
            // initViews, because SERVICE still matches no job code.
            SERVICE = extras.getInt("service", 1);
        } else {
            showToast(getString(R.string.error), false);
        }
    }

    private void showToast(String message, boolean isSucceed) {
        // toast type: 1 on success, 3 on error
        MDToast.makeText(context, message, MDToast.LENGTH_LONG, isSucceed ? 1 : 3).show();
    }

    /**
     * Stores the cancel and init-later flags in settings and stops a bound service before
     * finishing. onError also calls it, so download failures store the same flags as a user
     * cancel.
     */
    private void doCancel() {
        pref.isUserCanceled(true);
        pref.initLibsLater(true);
        canceled = true;
        if (mDownLoadService != null) {
            mDownLoadService.cancel();
        }
        FileUtil.checkLibraries(context);
        finish();
    }

    /**
     * Each callback only posts to mHandler, so the views are touched on the main thread whichever
     * thread reports.
     */
    private final ProgressListener mProgressListener = new ProgressListener() {
        @Override
        public void done() {
            mHandler.sendEmptyMessage(DONE);
        }

        @Override
        public void update(long bytesRead, long contentLength, String fileName, String frac) {
            // For example, 512 of 2048 bytes gives 25; the value is raised to at least 1 so the
            // bar never drops back to 0.
            int current = (int) (100 * bytesRead / contentLength);
            if (current < 1) current = 1;
            // Average speed in bytes per second since start: 1,000,000 bytes after 2000 ms gives
            // 500,000.
            float mSpeed = bytesRead * 1000.0F / (System.currentTimeMillis() - start);
            // Seconds left at that average, rounded up: 1,000,000 bytes remaining at 500,000 B/s
            // gives 2.
            float eta = (long) Math.ceil((contentLength - bytesRead) / mSpeed);
            Log.d(TAG, "progress => " + bytesRead + "," + contentLength +
                    ";current=" + current + ";speed=" + StringUtils.parseSpeed(mSpeed) +
                    ";eta=" + StringUtils.stringifySeconds((long) eta));
            Message msg = mHandler.obtainMessage();
            msg.what = LOADING;
            msg.arg1 = current;
            Bundle bundle = new Bundle();
            bundle.putString("eta", StringUtils.stringifySeconds((long) eta));
            bundle.putString("count", frac);
            bundle.putString("speed", StringUtils.parseSpeed(mSpeed));
            bundle.putString("files", fileName);
            bundle.putLong("bytesRead", bytesRead);
            bundle.putLong("contentLength", contentLength);
            msg.setData(bundle);
            msg.sendToTarget();
        }

        @Override
        public void onError(String message) {
            // whether the user had canceled, read before doCancel sets it for this error too
            mHandler.obtainMessage(ERROR, canceled ? 1 : 0, 0).sendToTarget();
            // The ERROR message is queued first, so its toast is shown even though doCancel
            // finishes the activity here.
            doCancel();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The listener is registered before the download starts with the URLs that intentJob
            // stored, so callbacks from the first bytes have a receiver.
            GetLibsService.DownLoadBinder downLoadBinder = (GetLibsService.DownLoadBinder) iBinder;
            mDownLoadService = downLoadBinder.getService();
            mDownLoadService.registerProgressListener(mProgressListener);
            mDownLoadService.startDownLoad(mDownloadUrl);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that doCancel skips cancelling a service that is no longer connected.
            mDownLoadService = null;
        }
    };
}
