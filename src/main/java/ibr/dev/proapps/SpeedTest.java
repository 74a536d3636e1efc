/*
 * Runs a speedtest Python script through the YouTubeDL executor on a background thread, streaming
 * each output line into a text view and then showing the final output. onCreate first checks that
 * the script exists in the site-packages directory and shows a message instead if it is missing.
 * The bytes and share options come from settings. When sharing is on, a URL derived from the
 * output is stored in settings, and a share button is added that shares and closes the screen.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.NestedScrollView;

import ibr.dev.proapps.dlp.DownloadProgressCallback;
import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.dlp.YoutubeDLRequest;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.RegexUtils;
import ibr.dev.proapps.utils.ShareUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class SpeedTest extends AppCompatActivity {

    private static final String TAG = "SpeedTest";
    private final Context context = this;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private ContentLoadingProgressBar mainProgressBar;
    private AppCompatTextView waitProgressBar;
    private NestedScrollView scrollView;

    private LinearLayout mainLayout;

    /**
     * Receives output lines during the run and forwards each to the main thread. The scroll is
     * posted so it runs after the new text is laid out, keeping the latest line in view.
     */
    private final DownloadProgressCallback callback = new DownloadProgressCallback() {
        @Override
        public void onProgressUpdateLine(String out) {
            runOnUiThread(() -> {
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                waitProgressBar.setText(out);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl);
        // Keeps a dialog-styled window from closing on an outside tap while the test runs.
        setFinishOnTouchOutside(false);

        File speedTestFile = FileUtil.sitePackagesDir(context, "speedtest.py");

        // Must run before either branch, because both write to the views.
        initViews();
        if (speedTestFile.exists()) {
            waitProgressBar.setText(getString(R.string.start_test));
            startTest();
        } else {
            mainProgressBar.setVisibility(View.GONE);
            waitProgressBar.setText(getString(R.string.speedtest_not_found));
        }
    }

    private void startTest() {
        SettingsRepository pref = RepositoryHelper.getSettingsRepository(context);
        // Settings are read once, before the run; the share flag also decides what happens with
        // the result.
        boolean byte_value = pref.useByte(),
                share_value = pref.shareResult();

        // "--secure" is always passed, and the other options are appended only when their settings
        // are on.
        YoutubeDLRequest request = new YoutubeDLRequest("--secure");
        if (byte_value) request.addOption("--bytes");
        if (share_value) request.addOption("--share");


        // execute blocks on the new thread until the script finishes, then returns a response
        // whose getOut holds the final output.
        Disposable disposable = Observable.fromCallable(() -> YouTubeDL.getInstance()
                        .execute(request, Const.SERVICE_SPEEDTEST, callback))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    String out = response.getOut();
                    mainProgressBar.setVisibility(View.GONE);
                    waitProgressBar.setText(out);
                    // Left alignment suits the multi-line result text.
                    waitProgressBar.setGravity(Gravity.LEFT);

                    if (share_value) {
                        // Stores under resultUrl the value that RegexUtils.fixUrl derives from the
                        // output, before the share button that uses the result is offered.
                        pref.resultUrl(RegexUtils.fixUrl(out));
                        shareButton(context);
                    }

                    compositeDisposable.dispose();
                }, e -> {
                    Log.d(TAG, "Error => " + e.getMessage());
                    mainProgressBar.setVisibility(View.GONE);
                    waitProgressBar.setText(e.getMessage());
                    compositeDisposable.dispose();
                });
        compositeDisposable.add(disposable);
    }

    private void initViews() {
        mainProgressBar = findViewById(R.id.progressBar);
        waitProgressBar = findViewById(R.id.waitBar);
        scrollView = findViewById(R.id.scrollView);
        mainLayout = findViewById(R.id.main_layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels the running subscription if the screen is closed mid-test, so no callback writes
        // to its views.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    /**
     * Builds a styled full-width button with margins and appends it to the mainLayout field. Its
     * click shares the result and closes the activity.
     */
    private void shareButton(Context context) {
        Button share = new Button(context);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in pixels, not dp.
        params.setMargins(5, 10, 5, 10);
        share.setBackgroundResource(R.drawable.youtubedl);
        share.setAllCaps(false);
        share.setTextAppearance(R.style.youtubedl);
        share.setText(getString(R.string.share_result_button));
        share.setOnClickListener(v -> {
            ShareUtils.shareResult(context);
            finish();
        });
        this.mainLayout.addView(share, params);
    }
}
