/*
 * An activity that runs a YouTubeDL request for the URL in the 'service' extra on a new thread. It
 * turns the request's output into one download button per media URL, added to mainLayout. Output
 * lines are cleaned of size variants and playlist entries, and each line gets a file name built
 * from RegexUtils helpers or a random salt string. On empty output or a login-type error, a first
 * attempt finishes and relaunches this activity with isRestart set, which makes the request pass
 * the cookie file. A second failure shows an error text and a report button.
 */
package ibr.dev.proapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.dlp.YoutubeDLException;
import ibr.dev.proapps.dlp.YoutubeDLRequest;
import ibr.dev.proapps.dlp.YoutubeDLResponse;
import ibr.dev.proapps.utils.ClipboardUtils;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.RegexUtils;
import ibr.dev.proapps.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

public class GalleryDL extends AppCompatActivity {

    private static final String TAG = "GalleryDL";
    private LinearLayout mainLayout;
    private ContentLoadingProgressBar mainProgressBar;
    private AppCompatTextView waitProgressBar;
    private final Context context = this;
    private final Activity activity = this;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl);
        setFinishOnTouchOutside(false);

        // A failed YouTubeDL init is only written to the log. onCreate carries on, and the request
        // below is still attempted.
        try {
            YouTubeDL.getInstance().init(context);
        } catch (YoutubeDLException e) {
            FileUtil.writeLog(StringUtils.fixNullOrEmpty(e.getMessage()), TAG);
        }

        initViews();

        String url = getIntent().getStringExtra("service");
        String message = getIntent().getStringExtra("message");
        boolean isRestart = getIntent().getBooleanExtra("isRestart", false);

        // The wait text defaults to retry_via_cookies on a restart and to the URL itself
        // otherwise. A non-empty 'message' extra overrides both.
        if (!StringUtils.isNullOrEmpty(url)) {
            if (StringUtils.isNullOrEmpty(message)) {
                if (isRestart) {
                    message = getString(R.string.retry_via_cookies);
                } else {
                    message = url;
                }
            }
            startDownload(url, isRestart, message);
        }
    }

    private void initViews() {
        mainLayout = findViewById(R.id.main_layout);
        mainProgressBar = findViewById(R.id.progressBar);
        waitProgressBar = findViewById(R.id.waitBar);
    }

    private void startDownload(String url, boolean isRestart, String message) {
        // Both values come from RegexUtils.fixInstaUrl. serviceUrl replaces the request URL only
        // for story links. mediaId narrows the request with a --filter option only when it is
        // non-empty.
        String serviceUrl = RegexUtils.fixInstaUrl(url, "url");
        String mediaId = RegexUtils.fixInstaUrl(url, "media_id");
        boolean isStory = (Utils.isInstagram(url) && url.contains("/stories/"));
        String finalUrl = url;
        if (isStory && Utils.isInstagram(url)) {
            finalUrl = serviceUrl;
        }
        YoutubeDLRequest request = new YoutubeDLRequest(finalUrl);
        if (isStory && !StringUtils.isNullOrEmpty(mediaId)) {
            request.addOption("--filter", "media_id=='" + mediaId + "'");
        }
        boolean isPost = (Utils.isInstagram(url) && url.contains("/p/"));
        File cookiesPath = FileUtil.dlgCookies(context);
        // Story and restart requests always pass --cookies, even when the file is absent; a post
        // passes it only if the cookie file exists. Any other URL goes without cookies on a first
        // attempt.
        if (isStory || isRestart || (isPost && cookiesPath.exists())) {
            request.addOption("--cookies", cookiesPath.getAbsolutePath());
        }
        waitProgressBar.setText(message);
        Observable<YoutubeDLResponse> observable = Observable.fromCallable(() -> YouTubeDL.getInstance()
                .execute(request, Const.SERVICE_INSTAGRAM, null));
        // Effectively final copy so the lambdas below can capture it.
        String requestUrl = finalUrl;
        Disposable disposable = observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(onResponse -> {
                    String searchUrl = onResponse.getOut();
                    mainProgressBar.setVisibility(View.GONE);
                    waitProgressBar.setVisibility(View.GONE);
                    // Empty output counts as a failure. A first attempt relaunches with isRestart
                    // true and no 'message' extra, so the retry shows retry_via_cookies. A restart
                    // instead shows the error text, adds the report button and calls Utils.report.
                    if (StringUtils.isNullOrEmpty(searchUrl)) {
                        if (!isRestart) {
                            Intent i = new Intent(context, GalleryDL.class);
                            i.putExtra("service", url);
                            i.putExtra("isRestart", true);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            finish();
                            startActivity(i);
                        } else {
                            reportButton(context, getString(R.string.error_get_media_gallery_dl));
                            waitProgressBar.setVisibility(View.VISIBLE);
                            waitProgressBar.setText(getString(R.string.error_get_media_gallery_dl));
                            Utils.report(context, requestUrl, "Empty Result!");
                        }
                    } else {
                        // Strip unwanted size variants and playlists, leaving one media URL per line
                        String urlLines = searchUrl.replaceAll("[|]", "")
                                .replaceAll("ytdl:", "")
                                .replaceAll("(?m)^.*small.*\n?", "")
                                .replaceAll("(?m)^.*large.*\n?", "")
                                .replaceAll("(?m)^.*medium.*\n?", "")
                                .replaceAll("(?m)^.*4096x4096.*\n?", "")
                                .replaceAll("(?m)^.*.m3u8.*\n?", "")
                                .replaceAll(" ", "")
                                .replaceAll("\n+", "\n");

                        String[] lines = urlLines.split("\n");
                        // A plain copy of lines, with the same length and order.
                        String[] mediaUrls = Arrays.asList(lines).toArray(new String[lines.length]);

                        // isMultiple only affects naming for URLs that Utils.isInstagram accepts,
                        // where it adds a 1-based index suffix.
                        boolean isMultiple = mediaUrls.length > 1;
                        boolean finishPage = false;

                        for (int i = 0; i < mediaUrls.length; i++) {
                            // finishPage turns true only at the last index and is passed as
                            // addButton's isMulti. With three URLs, buttons one and two only hide
                            // when clicked, while button three also finishes the activity. A
                            // single URL's button finishes the activity too.
                            if (i == mediaUrls.length - 1) {
                                finishPage = true;
                            }
                            // The salt string survives only in the final else branch; the other
                            // two branches overwrite it.
                            String baseName = StringUtils.getSaltString();
                            // A line that is not a valid URL makes new URL throw. RxJava's lambda
                            // observer passes that throwable to the error consumer below, after
                            // buttons for the earlier lines have already been added.
                            URL mediaUrl = new URL(mediaUrls[i]);
                            String filename = FilenameUtils.getBaseName(mediaUrl.getPath());
                            String extension = FilenameUtils.getExtension(mediaUrl.getPath());
                            boolean isVideo = extension.equals("mp4");
                            String downloadFilename;

                            if (Utils.isInstagram(url)) {
                                if (isMultiple) {
                                    // Example: two media with instaId ABC give ABC1.jpg and
                                    // ABC2.mp4, each taking its extension from its URL path.
                                    // Without an id, the first 11 characters of each file name are
                                    // used, and a name shorter than that throws into the error
                                    // consumer.
                                    if (!StringUtils.isNullOrEmpty(RegexUtils.instaId(url))) {
                                        baseName = RegexUtils.instaId(url) + (i + 1);
                                    } else {
                                        baseName = filename.substring(0, 11) + (i + 1);
                                    }
                                } else {
                                    if (!StringUtils.isNullOrEmpty(RegexUtils.instaId(url))) {
                                        baseName = RegexUtils.instaId(url);
                                    } else {
                                        baseName = filename.substring(0, 11);
                                    }
                                }
                                downloadFilename = baseName.concat(".").concat(extension);
                            } else if (Utils.isTwitter(url)) {
                                // For URLs that Utils.isTwitter accepts, the name is the media id
                                // from each media URL, with mp4 for video and jpg for everything
                                // else, whatever the path's extension. twitterInfo is only logged.
                                String twitterInfo = RegexUtils.tweetId(url);
                                Log.e(TAG, "tweet id is:" + twitterInfo);
                                baseName = RegexUtils.getTwitterMediaId(mediaUrls[i]);
                                downloadFilename = baseName.concat(".").concat(isVideo ? "mp4" : "jpg");
                            } else {
                                downloadFilename = baseName.concat(".").concat(extension);
                            }
                            // The title is the format_list_dlg string filled with the 1-based
                            // index and baseName, then passed through StringUtils.use123.
                            addButton(StringUtils.use123(String.format(
                                            getString(R.string.format_list_dlg), (i + 1), baseName)),
                                    mediaUrls[i], downloadFilename, isVideo, finishPage);
                        }
                    }
                    compositeDisposable.dispose();
                },
                throwable -> {
                    Log.d("xibr", "e => " + throwable);
                    // With a null or empty message, both texts fall back to the fixed English
                    // sentence. Otherwise reportMessage is the message with "url: " and the
                    // original URL appended, with no separator before it.
                    String error = StringUtils.isNullOrEmpty(throwable.getMessage()) ?
                            "Something warnings!, Please report this issue to the app developer." : throwable.getMessage();
                    String reportMessage = StringUtils.isNullOrEmpty(throwable.getMessage()) ?
                            "Something warnings!, Please report this issue to the app developer." : throwable.getMessage() + "url: " + url;
                    boolean reportBack = true;
                    // On a login-type error, a first attempt relaunches with isRestart true and
                    // sends no report. A restart shows the login message.
                    if (error.contains("HTTP redirect to login page")
                            || error.contains("401 Unauthorized")
                            || error.contains("Login required")
                            || error.contains("[instagram][info] No results for")) {
                        if (isRestart) {
                            error = getString(R.string.login_page);
                        } else {
                            // Retry once more, this time with cookies
                            reportBack = false;
                            Intent i = new Intent(context, GalleryDL.class);
                            i.putExtra("service", url);
                            i.putExtra("isRestart", true);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            finish();
                            startActivity(i);
                        }
                    } else if (StringUtils.isContains(error, "NSFW Tweet")) {
                        error = getString(R.string.nsfw_tweet_error);
                    } else if (StringUtils.isContains(error, "posts are private")) {
                        error = getString(R.string.posts_private_error);
                    } else if (StringUtils.isContains(error, "Requested story could not be found")) {
                        error = getString(R.string.story_not_found);
                    } else if (StringUtils.isContains(error, "400 Bad Request")) {
                        error = getString(R.string.error_code_400);
                    } else {
                        error = String.format(getString(R.string.download_error_code), error);
                    }
                    // Utils.report gets requestUrl, which is the story service URL when one was
                    // used. It is skipped only on the first-attempt login retry. The report button
                    // and error text are still set on that path, on the activity that is already
                    // finishing.
                    if (reportBack) Utils.report(context, requestUrl, reportMessage);
                    reportButton(context, reportMessage);
                    mainProgressBar.setVisibility(View.GONE);
                    waitProgressBar.setText(error);
                    compositeDisposable.dispose();
                }
        );
        compositeDisposable.add(disposable);
    }

    /**
     * The error parameter receives report text at both call sites. Clicking composes an email from
     * it and finishes the activity.
     */
    private void reportButton(Context context, String error) {
        Button mButton = new Button(context);
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels. The button is appended after any children already in mainLayout.
        lparam.setMargins(5, 10, 5, 10);
        mButton.setBackgroundResource(R.drawable.youtubedl);
        mButton.setAllCaps(false);
        mButton.setTextAppearance(R.style.youtubedl);
        mButton.setText(getString(R.string.report));
        mButton.setOnClickListener(v -> {
            Main.composeEmail(context, StringUtils.errorReport(error));
            finish();
        });
        mainLayout.addView(mButton, lparam);
    }

    /**
     * Appends one media button to mainLayout with a movie or image icon. A click hides the button,
     * hands url and fname to Utils.startDownload, and finishes the activity when isMulti is true.
     * A long click copies url to the clipboard and shows a toast.
     */
    private void addButton(String title, String url, String fname, boolean isVideo, boolean isMulti) {
        Button mButton = new Button(context);
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels, with no bottom margin, so consecutive buttons are separated only
        // by each one's top margin.
        lparam.setMargins(30, 20, 30, 0);
        mButton.setBackgroundResource(R.drawable.youtubedl);
        mButton.setTextAppearance(R.style.youtubedl);
        mButton.setCompoundDrawablesWithIntrinsicBounds(
                isVideo ? R.drawable.ic_baseline_movie_24 : R.drawable.ic_baseline_image_24,
                0, 0, 0);
        mButton.setAllCaps(false);
        mButton.setText(title);
        mButton.setOnClickListener(v -> {
            mButton.setVisibility(View.GONE);
            Utils.startDownload(activity, url, fname);
            if (isMulti) {
                finish();
            }
        });
        mButton.setOnLongClickListener(v -> {
            ClipboardUtils.copy(context, url);
            MDToast.makeText(context, getString(R.string.url_copy_done), MDToast.LENGTH_SHORT, 1).show();
            // Returning true consumes the long press, so the click listener does not also run.
            return true;
        });
        mainLayout.addView(mButton, lparam);
    }

    @Override
    protected void onDestroy() {
        // Results that arrive after the activity is destroyed are no longer delivered to the
        // callbacks, which touch its views.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
