/*
 * Takes a link handed to the app, prepares the yt-dlp libraries and forwards the link to the
 * screen that can handle it. onCreate gathers the link from the text-selection extra, the
 * "service" extra or a plain-text share, all written into the static mUrl. When the device is
 * online, it normalises the link, stores it as the last URL and routes it by site to YouTubeDLP,
 * FetchUrls, GalleryDL, a direct download, or Main when the libraries are not ready. Each hand-off
 * goes through the private startActivity helper, and onResume sends the user to Main whenever
 * storage access is missing.
 */
package ibr.dev.proapps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.dlp.YoutubeDLException;
import ibr.dev.proapps.model.DeviceInfo;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.EncUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.NetworkUtils;
import ibr.dev.proapps.utils.RegexUtils;
import ibr.dev.proapps.utils.StringUtils;
import ibr.dev.proapps.utils.ThemeUtils;
import ibr.dev.proapps.worker.WorkerUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ParseMedia extends AppCompatActivity {

    /**
     * Checked one by one below Android R; from R on, all-files access is checked instead.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String TAG = ParseMedia.class.getSimpleName();
    /**
     * Static, so a link set by one launch stays here for the next launch in the same process
     * unless it is overwritten.
     */
    private static String mUrl;
    private final Context context = this;
    private final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in effect when the window and layout are
        // created.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl);
        // Keeps the screen open when the user taps outside it, so the routing below runs to the
        // end.
        setFinishOnTouchOutside(false);

        // If init throws, the error is written to initLibraries.log and onCreate carries on; the
        // readiness check on YouTubeDL.initialized further down decides what happens next.
        initLibraries();
        
        SettingsRepository sharedPref = RepositoryHelper.getSettingsRepository(context);

        // The yt-dlp entry file inside the site-packages directory; if it is absent, the reset
        // below runs.
        File ytDlpMain = new File(FileUtil.sitePackagesDir(context), Const.YOUTUBE_DLP_BIN);
        AppCompatTextView waitBar = findViewById(R.id.waitBar);
        ContentLoadingProgressBar progressBar = findViewById(R.id.progressBar);

        sharedPref.status(Utils.count(true));
        sharedPref.counter(Utils.count(false));

        // yt-dlp is missing: reset the stored version so the libraries get set up again
        if (!ytDlpMain.exists()) {
            sharedPref.pythonLibVersion(String.valueOf(0));
            if (Utils.isDebug()) {
                FileUtil.writeLog("yt-dlp not found and try to reset it.", TAG);
            }
            // Clearing the flag after initLibraries has run makes the readiness check fail, so the
            // link goes to Main with "initialize" instead of to a download screen.
            YouTubeDL.initialized = false;
        }

        Main.init(context);

        if (sharedPref.autoSyncPrayer()
                && !WorkerUtils.isWorkRunning(context, "daily_work")) {
            WorkerUtils.scheduleWork(context, "daily_work", 0, 0);
        }
        
        // String.valueOf turns a missing extra into the text "null", which fails the "http" test
        // and leaves mUrl unchanged.
        String processText = String.valueOf(getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT));
        if (processText.startsWith("http")) {
            mUrl = processText;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        String service = getIntent().getStringExtra("service");

        if (NetworkUtils.isConnected(context)) {
            
            // The "service" extra takes priority over a shared text, and either one overwrites a
            // link taken from the selected text above.
            if (service != null) {
                mUrl = service;
            } else if (Intent.ACTION_SEND.equals(action) && !StringUtils.isNullOrEmpty(type)) {
                if ("text/plain".equals(type)) {
                    handleSendText(intent);
                }
            }

            // Runs on each connected launch whose stored check time DateUtils judges due, whether
            // or not a link was found.
            if (DateUtils.shouldCheckUpdate(sharedPref.checkUpdatesTime())) new CheckUpdates(context).check();

            if (!StringUtils.isNullOrEmpty(mUrl)) {
                // The fixed link is the one that is stored as the last URL, shown on screen and
                // routed.
                mUrl = RegexUtils.fixUrl(mUrl);
                sharedPref.lastUrl(mUrl);
                waitBar.setText(mUrl);

                // Both the stored setting and the runtime flag must be set; if either is missing,
                // the user is sent to Main to set the libraries up.
                if (sharedPref.isInitLibs() && YouTubeDL.initialized) {
                    
                    // Outside debug builds, a stored version code above 251 opens UpdateUI instead
                    // of handling the link.
                    if (sharedPref.versionCode() > 251 && !Utils.isDebug()) {
                        startActivity(new Intent(context, UpdateUI.class));
                        finish();
                    } else {
                        
                        if (Utils.isYouTube(mUrl) || Utils.isReelOrTV(mUrl)) {
                            // YouTube channel and playlist links stop here with a message; single
                            // videos and reel or TV links go to YouTubeDLP.
                            if (Utils.isYouTube(mUrl) && Utils.isChanelOrPlaylist(mUrl)) {
                                progressBar.setVisibility(View.GONE);
                                waitBar.setText(getString(R.string.unsupported_channel_url));
                            } else {
                                startActivity(mUrl, YouTubeDLP.class);
                            }
                        } else if (Utils.isGoogleImages(mUrl) || Utils.isInstagram(mUrl) || Utils.isTwitter(mUrl) || Utils.isPinterest(mUrl) || mUrl.startsWith("https://www.google.com/imgres?imgurl=")) {
                            if (Utils.isTwitter(mUrl)) {
                                // Drops "?t=" and everything after it, e.g. ".../status/42?t=abc"
                                // becomes ".../status/42".
                                mUrl = mUrl.replaceAll("\\?t=.*", "");
                            }

                            // Instagram reel and TV links go to yt-dlp; "pin.it" short links and
                            // Google Images links go to FetchUrls.
                            if (Utils.isInstagram(mUrl) && Utils.isReelOrTV(mUrl)) {
                                startActivity(mUrl, YouTubeDLP.class);
                            } else if (StringUtils.isContains(mUrl, "//pin.it/") || Utils.isGoogleImages(mUrl)) {
                                startActivity(mUrl, FetchUrls.class);
                            } else {
                                if (mUrl.startsWith("https://www.google.com/imgres?imgurl=")) {
                                    // The image address is pulled out of the imgres link and
                                    // URL-decoded. If the decoded value still starts with the
                                    // imgres prefix, that prefix is cut off so GalleryDL gets the
                                    // bare address.
                                    String encodedURL = RegexUtils.getImageUrl(mUrl);
                                    String decodedURL = EncUtils.decodeUrl(encodedURL);
                                    if (decodedURL.startsWith("https://www.google.com/imgres?imgurl=")) {
                                        decodedURL = decodedURL.replace("https://www.google.com/imgres?imgurl=", "");
                                    }
                                    waitBar.setText(decodedURL);
                                    startActivity(decodedURL, GalleryDL.class);
                                } else {
                                    // Links ending in .png, .jpg or .webm are downloaded directly
                                    // under their last path segment, e.g. ".../media/cat.jpg" is
                                    // saved as "cat.jpg", and no other screen is opened.
                                    if (mUrl.endsWith(".png") || mUrl.endsWith(".jpg") || mUrl.endsWith(".webm")) {
                                        String name = FilenameUtils.getName(mUrl);
                                        Utils.startDownload(activity, mUrl, name);
                                        finish();
                                    } else {
                                        startActivity(mUrl, GalleryDL.class);
                                    }
                                }
                            }
                        } else {
                            // Any other http link is tried with yt-dlp; anything else is reported
                            // as unsupported.
                            if (mUrl.startsWith("http")) {
                                startActivity(mUrl, YouTubeDLP.class);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                waitBar.setText(getString(R.string.unsupported_url));
                            }
                        }
                    }
                } else {
                    // Clears the deferred-initialisation setting before Main is opened with
                    // "initialize".
                    sharedPref.initLibsLater(false);
                    startActivity("initialize", Main.class);
                    finish();
                }
            } else {
                progressBar.setVisibility(View.GONE);
                waitBar.setText(getString(R.string.empty));
            }
        } else {
            progressBar.setVisibility(View.GONE);
            waitBar.setText(getResources().getString(R.string.no_internet_connection));
        }
    }

    private void initLibraries() {
        try {
            YouTubeDL.getInstance().init(context);
        } catch (YoutubeDLException e) {
            FileUtil.writeLog("error => " + e.getLocalizedMessage(), "initLibraries.log");
        }
    }

    /**
     * Passes source to the target activity in the "service" extra, the same key onCreate reads,
     * then closes this screen; Main receives the markers "initialize" and "permission" this way.
     */
    private void startActivity(String source, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("service", source);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * An empty or missing shared text leaves mUrl as it was.
     */
    void handleSendText(Intent intent) {
        final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!StringUtils.isNullOrEmpty(sharedText)) {
            mUrl = sharedText;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate, so a missing storage grant sends
        // the user to Main with "permission" and closes this screen.
        if (arePermissionDenied()) {
            startActivity("permission", Main.class);
        }
    }

    /**
     * Returns true when storage access is lacking. On Android R and later, only all-files access
     * counts; earlier, the first ungranted entry of PERMISSIONS ends the check.
     */
    private boolean arePermissionDenied() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return !Environment.isExternalStorageManager();
        } else {
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an HTML description built by DeviceInfo for the given context.
     */
    public static String debugInfo(Context context) {
        return new DeviceInfo(context).toHtml();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
