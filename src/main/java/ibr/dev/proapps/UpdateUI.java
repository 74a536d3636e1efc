/*
 * Shows the changelog for the version held in the settings repository, then downloads and opens
 * the update APK. The changelog is fetched with Jsoup on a new thread and shown on the main
 * thread. The button starts GetLibsTask, whose progress callbacks reach mProgressListener and are
 * turned into Messages for mHandler on the main looper. mHandler updates the bar and status text
 * and, on DONE, launches the install intent and finishes. The field start must be set before the
 * task starts, because update() derives speed and ETA from it.
 */
package ibr.dev.proapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.utils.CPUtils;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.FormatUtilities;
import ibr.dev.proapps.utils.GetLibsTask;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.NetworkUtils;
import ibr.dev.proapps.utils.ProgressListener;
import ibr.dev.proapps.utils.SSLSocketFactoryUtils;
import ibr.dev.proapps.utils.StringUtils;
import ibr.dev.proapps.utils.ThemeUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

@SuppressWarnings("all")
public class UpdateUI extends AppCompatActivity {

    private static final String TAG = "UpdateUI";
    /**
     * These three values are the Message.what codes that mProgressListener sends and mHandler
     * switches on; they only need to differ from each other.
     */
    private static final int LOADING = 1000;
    private static final int DONE = 1001;
    private static final int ERROR = 1002;
    /**
     * The activity itself, kept in a field so lambdas and the anonymous listener and handler can
     * pass it where a Context is needed.
     */
    private final Context context = this;
    /**
     * Download speed and ETA in update() are measured from this instant, set when the button starts
     * the download.
     */
    private long start;
    /**
     * Holds only the changelog subscription, so the success and error callbacks and onDestroy can
     * end it; disposing again is a no-op in RxJava.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private AppCompatButton button;
    private AppCompatTextView changelog;
    private ProgressBar progress;
    private ProgressBar mainProgressBar;
    private AppCompatTextView waitProgressBar;
    /**
     * Built once in onCreate for the single URL from CPUtils.apksUrls(); onDestroy interrupts it.
     */
    private GetLibsTask getLibsTask;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the views below inflate with the
        // chosen theme.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_ui);

        button = findViewById(R.id.button);
        changelog = findViewById(R.id.changelog);
        AppCompatTextView updateui = findViewById(R.id.update_ui);
        progress = findViewById(R.id.download_progress);
        mainProgressBar = findViewById(R.id.changelog_progress);
        waitProgressBar = findViewById(R.id.waitBar);

        // Parsed by convertIntoNumeric, the comparison is against 251; when the stored versionCode
        // matches, the button and title use the reinstall wording instead of the update wording.
        boolean isReinstall = RepositoryHelper.getSettingsRepository(context).versionCode() == Utils.convertIntoNumeric("251");
        updateui.setGravity(Gravity.CENTER);
        updateui.setText(String.format(getString(R.string.changelog_for), RepositoryHelper.getSettingsRepository(context).versionName()));
        // The changelog and button stay hidden while the request runs; the spinner and wait text
        // show instead.
        changelog.setVisibility(View.GONE);
        button.setText(isReinstall ? getString(R.string.reinstall_app) : getString(R.string.update_now));
        setTitle(isReinstall ? getString(R.string.reinstall_app) : getString(R.string.new_update_available));
        button.setVisibility(View.GONE);

        getLibsTask = new GetLibsTask(context, new String[]{CPUtils.apksUrls()}, mProgressListener);
        // Offline, no request is made and the button stays hidden, so no download can start from
        // this visit.
        if (NetworkUtils.isConnected(context)) {
            Disposable disposable = Observable.fromCallable(() -> {
                // ignoreContentType lets a plain-text body through, which Jsoup otherwise rejects
                // as non-HTML. The 15000 ms limit is per connection, while the Rx timeout of
                // Const.TIME_OUT seconds bounds the whole call. subscribeOn keeps the network off
                // the main thread, and observeOn brings the result back for view updates.
                return Jsoup.connect(Utils.api(Utils.ACTION_CHANGELOG))
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; rv:91.0) Gecko/20100101 Firefox/91.0")
                        .referrer(Utils.api(Utils.ACTION_CHANGELOG))
                        .timeout(15000)
                        .sslSocketFactory(SSLSocketFactoryUtils.socketFactory())
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .execute()
                        .body();

            }).subscribeOn(Schedulers.newThread()).timeout(Const.TIME_OUT, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(log -> {
                        // Both success and error show the button, so the download can start even
                        // without a changelog.
                        button.setVisibility(View.VISIBLE);
                        mainProgressBar.setVisibility(View.GONE);
                        waitProgressBar.setVisibility(View.GONE);

                        // An empty body, or text with tags outside the relaxed safelist, falls
                        // back to the no_change_log string. The text is then set as plain text,
                        // not rendered HTML.
                        boolean isValid = Jsoup.isValid(log, Safelist.relaxed());
                        Log.d(TAG, "isValid => " + isValid);
                        Log.d(TAG, "Response => " + log);
                        String changeslog = StringUtils.isNullOrEmpty(log) || !isValid ? getString(R.string.no_change_log) : log;
                        StringBuilder update = new StringBuilder();
                        // Sections in order: release number, what's-new heading, changelog body,
                        // publication date.
                        update.append("\n").append(String.format(getString(R.string.release_num), RepositoryHelper.getSettingsRepository(context).versionName())).append("\n");
                        update.append("\n").append(getString(R.string.whats_new)).append("\n\n");
                        update.append(changeslog).append("\n\n\n");
                        update.append(String.format(getString(R.string.publication_date), RepositoryHelper.getSettingsRepository(context).publicationDate())).append("\n\n");
                        changelog.setVisibility(View.VISIBLE);
                        // With ANY_RTL a paragraph is laid out right to left if it contains any
                        // strong RTL character.
                        changelog.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                        changelog.setText(update);
                        compositeDisposable.dispose();

                    }, error -> {
                        button.setVisibility(View.VISIBLE);
                        mainProgressBar.setVisibility(View.GONE);
                        // This covers network failures and the Rx timeout; the wait text stays
                        // visible with the unavailable message.
                        waitProgressBar.setText(getString(R.string.changelog_unavailable));

                        compositeDisposable.dispose();
                    });

            compositeDisposable.add(disposable);
        } else {
            mainProgressBar.setVisibility(View.GONE);
            waitProgressBar.setText(getString(R.string.no_internet_connection));
        }

        // start is recorded just before getLibsTask.start(). The button is then hidden, so a
        // second click cannot start the task again.
        button.setOnClickListener(v -> {
            if (NetworkUtils.isConnected(context)) {
                changelog.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                waitProgressBar.setVisibility(View.VISIBLE);
                progress.setProgress(0);
                waitProgressBar.setText(getString(R.string.checking));
                start = System.currentTimeMillis();
                getLibsTask.start();
                button.setVisibility(View.GONE);
            } else {
                // Offline, only a toast is shown and the views keep their state.
                MDToast.makeText(context, getString(R.string.no_internet), MDToast.LENGTH_LONG, 3).show();
            }
        });
    }

    /**
     * Builds the status line. For example, 512000 of 2048000 bytes gives 512000 * 100 / 2048000 =
     * 25 percent.
     */
    private String showProgress(long bytesRead, long contentLength, String eta, String speed) {
        String sizes = String.format(getString(R.string.get_libs_file_download_format), FormatUtilities.fileSize(bytesRead), FormatUtilities.fileSize(contentLength));
        // Whole bytes, as in msg.arg1, so a file under 1 KB works too.
        int percent = (int) ((bytesRead * 100) / contentLength);
        // Fills download_progress_text with the percent, "eta / speed" and the sizes line, then
        // passes the result through StringUtils.use123.
        return StringUtils.use123(String.format(getString(R.string.download_progress_text), String.format(getString(R.string.get_libs_file_percentage), percent), eta.concat(" / ").concat(speed), sizes));

    }

    /**
     * Bound to the main looper, so every message is handled on the UI thread. The runOnUiThread
     * calls inside therefore run at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case LOADING:
                    runOnUiThread(() -> {
                        // arg1 is the percent from update(), never below 1.
                        progress.setProgress(msg.arg1);
                        Bundle data = msg.getData();
                        // The defaults apply only if a key is missing; update() always puts both.
                        String eta = data.getString("eta", "unknown");
                        String speed = data.getString("speed", "unknown");
                        long done = data.getLong("bytesRead");
                        long total = data.getLong("contentLength");
                        waitProgressBar.setText(showProgress(done, total, eta, speed));
                    });
                    break;
                case DONE:
                    // The bar is filled, then hidden, and the changelog shown again. The APK path
                    // comes from the same URL the task was given, so the opened file is the one
                    // downloaded.
                    progress.setProgress(100);
                    changelog.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    waitProgressBar.setVisibility(View.GONE);

                    File apk = new File(FileUtil.getApkPath(CPUtils.apksUrls()));
                    Intent installAppsIntent = FileUtil.openApkFile(context, apk);
                    // A failure to start the installer is only logged; the activity still finishes
                    // below.
                    try {
                        startActivity(installAppsIntent);
                    } catch (Exception e) {
                        Log.d(TAG, "error => " + e.getMessage());
                    }

                    finish();
                    break;
                case ERROR:
                    // The bar is hidden and the error text replaces the status. The button stays
                    // hidden, so a retry needs the screen to be opened again.
                    runOnUiThread(() -> {
                        progress.setVisibility(View.GONE);
                        Bundle err = msg.getData();
                        String error = err.getString("error");
                        waitProgressBar.setText(error);
                    });
                    break;
            }
        }
    };

    /**
     * Turns task callbacks into Messages for mHandler: DONE has no data, LOADING carries percent
     * and a Bundle, and ERROR carries the text under "error".
     */
    private final ProgressListener mProgressListener = new ProgressListener() {
        @Override
        public void done() {
            mHandler.sendEmptyMessage(DONE);
        }

        @Override
        public void update(long bytesRead, long contentLength, String files, String count) {
            // Example: 300000 of 1200000 bytes gives 25. A value under 1, such as 5000 bytes
            // giving 0, is raised to 1 so the bar shows movement.
            int progress = (int) ((bytesRead * 100) / contentLength);
            if (progress < 1) progress = 1;
            long elapsed = System.currentTimeMillis() - start;
            // Bytes per second from elapsed milliseconds. Example: 1048576 bytes after 2000 ms
            // gives 524288 B/s; with 1048576 bytes left, the ETA is ceil(2.0) = 2 seconds.
            float speed = (bytesRead * 1000f) / elapsed;
            long eta = (long) Math.ceil((contentLength - bytesRead) / speed);
            String etaText = StringUtils.stringifySeconds(eta);
            String download_speed = StringUtils.parseSpeed(speed);
            // obtainMessage takes a pooled Message already targeted at mHandler, and sendToTarget
            // queues it.
            Message childProgress = mHandler.obtainMessage();
            childProgress.what = LOADING;
            childProgress.arg1 = progress;
            Bundle data = new Bundle();
            data.putString("eta", etaText);
            data.putString("count", count);
            data.putString("speed", download_speed);
            data.putString("files", files);
            data.putLong("bytesRead", bytesRead);
            data.putLong("contentLength", contentLength);
            childProgress.setData(data);
            childProgress.sendToTarget();
        }

        @Override
        public void onError(String msg) {
            Message error = mHandler.obtainMessage();
            error.what = ERROR;
            Bundle data = new Bundle();
            data.putString("error", msg);
            error.setData(data);
            error.sendToTarget();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The task is interrupted only if it is not already; the changelog subscription is
        // disposed next.
        if (!getLibsTask.isInterrupted()) {
            getLibsTask.interrupt();
        }
        // Ends a changelog request still pending.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
