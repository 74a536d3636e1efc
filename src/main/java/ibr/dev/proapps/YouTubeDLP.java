/*
 * Resolves a shared media URL to its downloadable formats, shows them as buttons, and hands the
 * chosen one to a background download job. onCreate reads the URL and a retry flag from the
 * launching intent, and startDownload fetches media info on an IO thread with a timeout. Per
 * extractor, the success callback either adds one button per usable format or calls start at once
 * and closes. start packs the choice into WorkManager input data for DLPWorker. Failures become
 * localized messages, a relaunch of this activity that retries with a cookies file, or a handoff
 * to GalleryDL. The success callback must set title, tagId and extractor before any button's click
 * listener reads them.
 */
package ibr.dev.proapps;

import static ibr.dev.proapps.utils.FileNameUtils.createFilename;
import static ibr.dev.proapps.utils.FormatUtilities.remoteSize;
import static ibr.dev.proapps.utils.RegexUtils.removePath;
import static ibr.dev.proapps.utils.StringUtils.errorReport;
import static ibr.dev.proapps.utils.StringUtils.isNullOrEmpty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.dlp.YoutubeDLException;
import ibr.dev.proapps.dlp.YoutubeDLRequest;
import ibr.dev.proapps.dlp.mapper.Formats;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileTypeUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.RegexUtils;
import ibr.dev.proapps.utils.StringUtils;
import ibr.dev.proapps.worker.DLPWorker;
import ibr.dev.proapps.worker.WorkerUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class YouTubeDLP extends AppCompatActivity {

    private static final String TAG = "YouTubeDLP";

    /**
     * Format selector with slash-separated fallbacks, used as the TikTok default and by the
     * default extractor branch.
     */
    private final String BEST_FORMAT = "bestvideo[ext=mp4]+bestaudio[ext=m4a]/best[ext=mp4]/best";

    /**
     * The activity itself is reused as the Context for views, intents, toasts and WorkManager.
     */
    private final Context context = YouTubeDLP.this;

    private String mUrl;

    private String title;

    /**
     * Serves as both the WorkManager tag and the unique work name, so requests for the same id
     * collapse into one job.
     */
    private String tagId;

    /**
     * Holds "generic" until the success callback overwrites it with the extractor the info result
     * reports; button listeners read whichever value is current.
     */
    private String extractor = "generic";

    private ContentLoadingProgressBar mainProgressBar;

    private LinearLayout mainLayout;

    /**
     * A text view, not a progress bar: it shows the URL, status text or the final error message.
     */
    private AppCompatTextView waitProgressBar;

    /**
     * Holds the single info request so it can be cancelled on completion, on error or in
     * onDestroy.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dl);
        // Touching outside the window does not close it, so a running lookup is not dropped by a
        // stray tap.
        setFinishOnTouchOutside(false);

        initViews();
        // An init failure is only written to a log file; the activity still goes on to request
        // info.
        try {
            YouTubeDL.getInstance().init(context);
        }  catch (YoutubeDLException e) {
            FileUtil.writeLog(TAG + " => " + e.getMessage(), "initLibraries.log");
        }

        // "service" carries the URL to resolve; "isRestart" is true only when the error handler
        // below relaunches this activity.
        mUrl = getIntent().getStringExtra("service");
        boolean isRestart = getIntent().getBooleanExtra("isRestart", false);

        if (!isNullOrEmpty(mUrl)) {
            startDownload(mUrl, isRestart);
        } else {
            // With no URL there is nothing to fetch: hide the spinner and show the empty-state
            // string.
            mainProgressBar.setVisibility(View.GONE);
            waitProgressBar.setText(getString(R.string.empty));
        }
    }

    private void initViews() {
        mainLayout = findViewById(R.id.main_layout);
        mainProgressBar = findViewById(R.id.progressBar);
        waitProgressBar = findViewById(R.id.waitBar);
    }

    /**
     * Builds the info request, optionally with cookies, runs it off the main thread, and fills the
     * layout from the result or from the error.
     */
    private void startDownload(final String url, boolean isRestart) {

        /// always set text
        waitProgressBar.setText(isRestart ? getString(R.string.retry_via_cookies) : url);

        YoutubeDLRequest request = new YoutubeDLRequest(url);

        File cookies = FileUtil.dlpCookies(context);

        // Cookies are added only on a retry and only if the file exists; a retry without the file
        // repeats the plain request.
        if (isRestart && cookies.exists()) {
            request.addOption("--cookies",cookies.getAbsolutePath());
        }

        // Atomic holders let the lambdas mutate state. hasFormats decides whether the status text
        // stays visible, and message stays null unless a branch sets it.
        AtomicBoolean hasFormats = new AtomicBoolean(false);
        AtomicReference<String> message = new AtomicReference<>();

        // getInfo runs on the IO scheduler. If it takes longer than Const.TIME_OUT seconds, a
        // TimeoutException reaches the error callback. Results come back on the main thread so
        // views can be changed.
        Disposable disposable = Observable.fromCallable(() -> YouTubeDL.getInstance().getInfo(request))
                .subscribeOn(Schedulers.io())
                .timeout(Const.TIME_OUT, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                    title = createFilename(result.getTitle());
                    // YouTube URLs get their id parsed from mUrl; every other site uses the id the
                    // info result reports.
                    tagId = Utils.isYouTube(url) ? RegexUtils.youtubeId(mUrl) : result.getId();
                    extractor = result.getExtractor();

                    switch (extractor) {
                        // Keeps only HLS variants whose id ends in "-1". For example, "hls-720-1"
                        // gets a button and "hls-720-0" does not.
                        case "dailymotion": {

                            for (Formats f: result.getFormats())
                                if (f.getFormatId().contains("hls-")) {
                                    if (f.getFormatId().endsWith("-1")) {
                                        hasFormats.set(true);
                                        addButton(f.getFormat(), true, f.getFormatId(), f.getExt(), false);
                                    }
                                }

                            break;
                        }
                        // The extractor name is matched case-sensitively, so it must equal
                        // "Odnoklassniki" exactly. Labels show the resolution and the approximate
                        // size.
                        case "Odnoklassniki": {
                            for (Formats format: result.getFormats())
                                if (format.getFormatId().contains("hls")) {
                                    hasFormats.set(true);
                                    addButton(format.getResolution() + " - " + remoteSize(format.getFileSizeApprox()), true, format.getFormatId(), format.getExt(), false);
                                }
                            break;
                        }

                        // Every Pinterest format becomes a button; an empty list leaves hasFormats
                        // false and the status text visible.
                        case "Pinterest": {
                            for (Formats f: result.getFormats()) {
                                hasFormats.set(true);
                                addButton(f.getFormat(), true, f.getFormatId(), f.getExt(), false);
                            }
                            break;
                        }
                        // The filename comes from series plus episode instead of the title, and
                        // burned-in-subtitle variants ("hardsub") are skipped.
                        case "crunchyroll": {
                            title = createFilename(result.getSeries() + " " + result.getEp());

                            for (Formats format: result.getFormats())
                                if (!format.getFormatId().contains("hardsub")) {
                                    hasFormats.set(true);
                                    addButton(format.getHeight() + "p - " + remoteSize(format.getFileSizeApprox()), true, format.getFormatId(), format.getExt(), false);
                                }

                            break;
                        }
                        case "youtube": {
                            boolean isLive = result.getIsLive();

                            // audioFileSize stays -1 until an audio format matches, and
                            // audioFormat defaults to "140". Both are added to each later video
                            // button's size and selector.
                            long audioFileSize = -1L;
                            String audioFormat = "140";

                            if (!isLive) {

                                Log.d(TAG, "url =>" + url);
                                // Set before the loop, so the status text is hidden even if no
                                // format yields a button.
                                hasFormats.set(true);

                                for (Formats format: result.getFormats()) {

                                    Log.d(TAG, "format id =>" + format.getFormatId());

                                    boolean isMp4Formats = !isNullOrEmpty(format.getExt())
                                            && format.getExt().equals("mp4");

                                    boolean isOnlyVideo = !isNullOrEmpty(format.getAcodec())
                                            && format.getAcodec().equals("none");

                                    boolean isProtocol = !isNullOrEmpty(format.getProtocol()) && format.getProtocol().equals("https");

                                    // An Arabic m4a stream over HTTPS, not a "-drc" variant,
                                    // switches the audio selector to a language filter. Video
                                    // formats read later in the loop pair with that selector,
                                    // while earlier ones keep "140".
                                    if (isProtocol && !isNullOrEmpty(format.getLanguage())
                                            && format.getLanguage().equals("ar") && !isNullOrEmpty(format.getExt())
                                            && format.getExt().equals("m4a")
                                            && !isNullOrEmpty(format.getAcodec()) && format.getAcodec().equals("mp4a.40.2") && !format.getFormatId().contains("-drc")) {

                                        audioFormat = "ba[ext=m4a][language=ar]";
                                        audioFileSize = format.getFileSize();

                                        addButton(getString(R.string.mp3_string_title), false, audioFormat, "mp3", isRestart);
                                        addButton("m4a - " + remoteSize(format.getFileSize()), false, audioFormat, format.getExt(), isRestart);

                                    } else if (isProtocol && !isNullOrEmpty(format.getExt()) && format.getExt().equals("m4a")
                                            && !isNullOrEmpty(format.getFormatId()) && format.getFormatId().equals("140")) {

                                        // Format 140 gets an mp3 and an m4a button. If the Arabic
                                        // stream also matched, both pairs of audio buttons appear.
                                        audioFileSize = format.getFileSize();
                                        addButton(getString(R.string.mp3_string_title), false, "140", "mp3", isRestart);
                                        addButton("m4a - " + remoteSize(format.getFileSize()), false, "140", format.getExt(), isRestart);
                                    }

                                    // True when the id lacks "-dash"; ids containing "-dash" are
                                    // excluded from video buttons below.
                                    boolean isDashFormats = !format.getFormatId().contains("-dash");

                                    if (isProtocol) {

                                        // Only mp4 video that does not use an av01 codec is
                                        // offered.
                                        if (isMp4Formats && !format.getVcodec().startsWith("av01.")) {
                                            // Video-only streams without "-dash" in the id and
                                            // with fps other than "13" qualify, except format 597.
                                            if (isOnlyVideo && isDashFormats && !Objects.equals(format.getFps(), "13")) {
                                                    if (!Objects.equals(format.getFormatId(), "597")) {

                                                        // Shows the combined download size. For example,
                                                        // video 10,000,000 plus audio 3,000,000 gives
                                                        // 13,000,000 bytes. If no audio matched yet, the -1
                                                        // takes one byte off.
                                                        String size = remoteSize(format.getFileSize() + audioFileSize);

                                                        // A reported size of 0 falls back to the approximate
                                                        // size, marked with a leading "~".
                                                        if (format.getFileSize() == 0) {
                                                            size = "~" + remoteSize(format.getFileSizeApprox() + audioFileSize);
                                                        }

                                                        // The selector merges video and audio, e.g.
                                                        // "137+140" or "137+ba[ext=m4a][language=ar]".
                                                        addButton(videoButtonLabel(format, size), true, format.getFormatId() + "+" + audioFormat, format.getExt(), isRestart);
                                                    }
                                            }
                                        }
                                    }
                                }

                            } else {
                                // Live streams get no buttons and only a message.
                                hasFormats.set(false);
                                message.set(getString(R.string.live_video));
                            }

                            break;
                        }
                        case "TikTok": {

                            // Uses format "0" when TikTok lists it, otherwise BEST_FORMAT. The
                            // download starts at once with the result id as title, and the
                            // activity closes.
                            String watermark = BEST_FORMAT;

                            for (Formats v : result.getFormats()) {
                                Log.d("xibr", extractor + " => format = " + v.getFormatId());
                                if (v.getFormatId().equals("0")) {
                                    watermark = v.getFormatId();
                                }
                            }

                            start(tagId, mUrl, result.getId(), result.getExt(), watermark, extractor, false);
                            finish();
                            break;
                        }
                        default: {
                            // Shows the extractor name while this branch decides whether it can
                            // start directly.
                            waitProgressBar.setText(extractor);

                            String id = result.getId();
                            String ext = result.getExt();
                            String protocol = result.getProtocol();

                            // Only plain http, https or the combined "https+https" protocol is
                            // accepted for a direct start.
                            boolean isProtocol = !isNullOrEmpty(protocol) && (protocol.equals("http") || protocol.equals("https") || protocol.equals("https+https"));

                            if (FileTypeUtils.extSupported(ext)) {

                                if (isProtocol) {

                                    // Instagram downloads are named after the media id instead of
                                    // the title.
                                    if (!isNullOrEmpty(extractor) && extractor.equalsIgnoreCase("Instagram"))
                                        title = createFilename(id);

                                    start(tagId, mUrl, title, ext, BEST_FORMAT, extractor, false);
                                    finish();
                                } else {
                                    hasFormats.set(false);

                                    // The English text goes into the report email, while the
                                    // localized message is what the user sees.
                                    String ErrorMessage = String.format("Protocol '%1$s' is not supported.\n URL: %2$s", protocol, mUrl);

                                    reportButton(context, ErrorMessage);
                                    message.set(String.format(getString(R.string.protocol_unsupported), protocol));
                                }

                            } else {
                                hasFormats.set(false);

                                String ErrorMessage = String.format("Extension '%1$s' is not supported.\n URL: %2$s", ext, mUrl);

                                reportButton(context, ErrorMessage);
                                message.set(getString(R.string.unsupported_extension));
                            }

                            break;
                        }
                    }

                    // The message stays visible only when no buttons were added. For paths that
                    // never set message, the text is set to null.
                    waitProgressBar.setVisibility(hasFormats.get() ? View.GONE : View.VISIBLE);
                    // Paths that never set message leave it null, so the text is cleared.
                    waitProgressBar.setText(message.get());
                    mainProgressBar.setVisibility(View.GONE);
                    waitProgressBar.setGravity(Gravity.CENTER);
                    // Clears the finished request from the container.
                    compositeDisposable.dispose();

                }, e -> {

                    // Maps the failure text to a user message, a retry, or a handoff to another
                    // downloader.
                    String defaultMessage = "Something warnings!, Please report this issue to the app developer.";
                    String errorMessage = isNullOrEmpty(e.getMessage()) ? "Something warnings!, Please report this issue to the app developer." : e.getMessage();
                    // The URL is appended with no separator. For example, "boom" becomes "boomurl:
                    // " followed by the URL. This text goes to the report and the report button.
                    String optionalErrorMessage = !isNullOrEmpty(e.getMessage()) ? e.getMessage() + "url: " + url : defaultMessage;

                    // The pattern captures the text inside "ERROR: [...]". The 404 and "Video
                    // unavailable" messages insert it.
                    String errorCode = RegexUtils.regexMulti(errorMessage, "ERROR: \\[(.*?)\\]");

                    boolean showReport = true;

                    // Covers both the Rx timeout exception and the message it produces, e.g.
                    // "source did not signal an event for".
                    if (e instanceof TimeoutException || errorMessage.contains("source did not signal an event for")) {
                        errorMessage = getString(R.string.time_out);
                    } else if (errorMessage.contains("(instagram) to provide account credentials") || (errorMessage.contains("ERROR: [Instagram]") && Utils.isReelOrTV(mUrl))) {

                        // Instagram credential errors, or Instagram errors on reel/TV URLs, go to
                        // GalleryDL with the same URL. This activity closes first and no report is
                        // filed.
                        Intent intentPlus = new Intent(context, GalleryDL.class);
                        intentPlus.putExtra("service", url);
                        intentPlus.putExtra("message", getString(R.string.retry_via_gallery_dl));
                        intentPlus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        finish();
                        startActivity(intentPlus);

                        showReport = false;
                    } else if (errorMessage.contains("HTTP Error 429: Too Many Requests") || errorMessage.contains("Sign in to confirm your age.")) {

                        // On the first 429 or age-gate error, the activity relaunches with
                        // isRestart true to retry with cookies. A second failure shows the error,
                        // so it relaunches at most once.
                        if (isRestart) {
                            errorMessage = getString(R.string.download_error_429);
                        } else {

                            Intent intentRefresh = new Intent(context, YouTubeDLP.class);
                            intentRefresh.putExtra("service", url);
                            intentRefresh.putExtra("isRestart", true);
                            intentRefresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            finish();
                            startActivity(intentRefresh);

                            showReport = false;
                        }
                    } else if (errorMessage.contains("Failed to fetch video information!")) {
                        errorMessage = getString(R.string.failed_to_fetch_info);
                    } else if (errorMessage.contains("HTTP Error 404")) {
                        errorMessage = String.format(getString(R.string.error_code_404), errorCode);
                    } else if (errorMessage.contains("Video unavailable")) {
                        errorMessage = String.format(getString(R.string.error_vd_unavailable), errorCode);
                    } else if (StringUtils.isContains(errorMessage, "ERROR: Unsupported URL")) {
                        errorMessage = String.format(getString(R.string.error_unsupported_url), url);
                    } else {
                        errorMessage = String.format(getString(R.string.download_error_code), errorMessage);
                    }

                    // The automatic report is skipped only on the two handoff paths.
                    if (showReport) {
                        Utils.report(context, url, optionalErrorMessage);
                    }

                    // A report button is added on every error path, including ones where the
                    // activity is already finishing.
                    reportButton(context, optionalErrorMessage);
                    mainProgressBar.setVisibility(View.GONE);
                    // removePath is applied to the displayed message only; the report text keeps
                    // it unchanged.
                    waitProgressBar.setText(removePath(errorMessage));
                    compositeDisposable.dispose();
                });

        compositeDisposable.add(disposable);
    }

    /**
     * Builds a video button label. For note "1080p60 video", height 1080 and fps "60", this gives
     * "1080p60 - size". A note like "720p" without "video" gives "720p - size".
     */
    private static String videoButtonLabel(Formats format, String size) {

        boolean isFormatsOnlyVideo = !isNullOrEmpty(format.getFormatNote()) && format.getFormatNote().contains("video");
        boolean is60FPS = !isNullOrEmpty(format.getFps()) && format.getFps().equalsIgnoreCase("60");
        String fps = is60FPS ? "p" + format.getFps() : "p";

        String newvideosize = format.getHeight() + fps;

        return isFormatsOnlyVideo ? newvideosize + " - " + size : format.getFormatNote() + " - " + size;
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending lookup so its callbacks do not touch views after the activity is gone.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    /**
     * Adds a button that opens an email draft built from errorReport(error), then closes the
     * activity.
     */
    private void reportButton(Context context, String error) {
        Button button =  new Button(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not density-independent units.
        layoutParams.setMargins(5, 10, 5, 10);
        button.setBackgroundResource(R.drawable.youtubedl);
        button.setAllCaps(false);
        button.setTextAppearance(R.style.youtubedl);
        button.setText(getString(R.string.report));
        button.setOnClickListener((view) -> {
            Main.composeEmail(context, errorReport(error));
            finish();
        });
        mainLayout.addView(button, layoutParams);
    }

    /**
     * The title parameter is only the button label; the click uses the title field, so every
     * button downloads under the same filename.
     */
    private void addButton(String title, boolean isVideo, String formatId, String ext, boolean isRestart) {
        Button button =  new Button(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 10, 5, 10);
        button.setBackgroundResource(R.drawable.youtubedl);
        button.setCompoundDrawablesWithIntrinsicBounds((isVideo ? R.drawable.ic_baseline_movie_24 : R.drawable.ic_baseline_audiotrack_24), 0, 0, 0);
        button.setAllCaps(false);
        button.setTextAppearance(R.style.youtubedl);
        button.setText(title);
        button.setOnClickListener((view) -> {
            // this.title is needed because the label parameter shadows the field.
            start(tagId, mUrl, this.title, ext, formatId, extractor, isRestart);
            finish();
        });
        mainLayout.addView(button, layoutParams);
    }

    /**
     * Queues a network-constrained download job unless one with this tag is already running, and
     * tells the user which happened.
     */
    private void start(String tagId, String url, String title, String ext, String formatId, String extractor, boolean isRestart) {

        // Checked before building the request so the toast can report "in progress" instead of
        // "starting".
        boolean isRunning = WorkerUtils.isWorkRunning(context, tagId);

        Constraints.Builder constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED);
        Data.Builder inputData = new Data.Builder();

        inputData.putString("tag", tagId);
        inputData.putString("url", url);
        inputData.putString("title", title);
        inputData.putString("ext", ext);
        inputData.putString("format", formatId);
        inputData.putString("extractor", extractor);
        // The worker receives the retry flag under the key "cookies".
        inputData.putBoolean("cookies", isRestart);

        MDToast.makeText(context, isRunning ? getString(R.string.this_url_in_progress)
                : String.format(getString(R.string.start_download), title)).show();

        if (isRunning)
            return;

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(DLPWorker.class)
                .addTag(tagId)
                .setInputData(inputData.build())
                .setConstraints(constraints.build())
                .build();

        // KEEP makes WorkManager ignore this request if unique work with the same name is still
        // pending or running, a second guard against duplicates.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(tagId, ExistingWorkPolicy.KEEP, oneTimeWorkRequest);
    }
}
