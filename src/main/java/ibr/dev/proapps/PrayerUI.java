/*
 * Shows the day's prayer times and Hijri date, caching them in the settings repository and going
 * to the network only when the cached data belongs to another day or another city. Each onResume
 * runs initViews, which decides whether the cache is stale. If it is, the chain runs
 * fetchHijriDate, then startFetch, then putData, which saves and displays the new values.
 * Pull-to-refresh starts the same chain without the staleness check. A self-reposting Handler
 * runnable rewrites the "last check" text from onCreate until onDestroy, which also cancels
 * pending Rx subscriptions.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ibr.dev.proapps.model.PrayerInfo;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.NetworkUtils;
import ibr.dev.proapps.utils.PrayerUtils;
import ibr.dev.proapps.utils.ShareUtils;
import ibr.dev.proapps.utils.StringUtils;
import ibr.dev.proapps.utils.ThemeUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class PrayerUI extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "PrayerUI";

    private final Context context = this;

    /**
     * The staleness check compares plain strings, so today's date in this pattern must equal the
     * stored sync date exactly for the cached times to be reused.
     */
    private final String timeFormat = "d/M/yyyy";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * runnable below always runs on the main thread.
     */
    private final Handler timeHandler = new Handler();
    private Runnable updater;

    /**
     * Holds both fetch subscriptions so onDestroy can cancel them together.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private SwipeRefreshLayout swipeRefreshLayout;

    private AppCompatTextView mFajrTime, mShuruqTime, mDhuhrTime, mAsrTime, mMghribTime, mIshaTime, mHijriDate;

    private ProgressBar mProgressBar;

    private SettingsRepository pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prayer_ui);
        pref = RepositoryHelper.getSettingsRepository(context);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        mHijriDate = findViewById(R.id.hijri_date);
        mFajrTime = findViewById(R.id.fajr_time);
        mShuruqTime = findViewById(R.id.shuruq_time);
        mDhuhrTime = findViewById(R.id.dhuhr_time);
        mAsrTime = findViewById(R.id.asr_time);
        mMghribTime = findViewById(R.id.mghrib_time);
        mIshaTime = findViewById(R.id.isha_time);
        mProgressBar = findViewById(R.id.progressBar);

        // Starts the per-second refresh of the last-check label; it keeps running until onDestroy
        // removes it.
        lastCheckTimeAgo();
    }

    private void initViews() {
        // True when the stored sync date is not today or the selected city changed since the last
        // sync; a null stored date never equals today's string, so a first run always fetches.
        boolean shouldFetch = !Objects.equals(pref.lastAsyncDate(), DateUtils.dateNow(timeFormat)) ||
                !Objects.equals(pref.lastAsyncCity(), pref.prayerCity());

        // The cached Hijri date is shown at once; a fetch or the offline message below replaces
        // it.
        mHijriDate.setText(pref.hijriDate());
        if (shouldFetch) {
            if (NetworkUtils.isOnline()) {
                fetchHijriDate(false);
            } else {
                // Offline with stale data, nothing is fetched and the time views stay blank.
                mHijriDate.setText(getString(R.string.no_internet));
                showToast(getString(R.string.no_internet), MDToast.LENGTH_LONG, 3);
            }
        }

        // Stale values are blanked rather than shown, so times from another day or city never
        // appear as current.
        mFajrTime.setText(shouldFetch ? "" : pref.fajrTime());
        mShuruqTime.setText(shouldFetch ? "" : pref.shuruqTime());
        mDhuhrTime.setText(shouldFetch ? "" : pref.dhuhrTime());
        mAsrTime.setText(shouldFetch ? "" : pref.asrTime());
        mMghribTime.setText(shouldFetch ? "" : pref.mghribTime());
        mIshaTime.setText(shouldFetch ? "" : pref.ishaTime());

        View view2 = findViewById(R.id.view2);
        LinearLayout shuruqLayout = findViewById(R.id.shuruq);

        // The divider and the Shuruq row are hidden or shown together so the layout stays
        // consistent.
        view2.setVisibility(pref.hideShuruqTime() ? View.GONE : View.VISIBLE);
        shuruqLayout.setVisibility(pref.hideShuruqTime() ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-runs the staleness check on every return, for example after the city is changed in
     * Settings_prayer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initViews();
        AppCompatTextView mCeDate = findViewById(R.id.ce_date);
        // Picks the barka label when the stored city equals "28" and the muscat label for any
        // other value.
        mCeDate.setText(String.format(getString(R.string.prayer_city_time), getString(Objects.equals(pref.prayerCity(),
                        "28") ? R.string.barka : R.string.muscat),
                DateUtils.displayStringDate(context)));
    }

    private void hideTextView(boolean hide) {
        AppCompatTextView mInfoDate = findViewById(R.id.refresh_date);
        mInfoDate.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the refresh-date label before drawing, and the caller must restore it with
     * hideTextView(false). The bitmap uses the layout's measured size, so the layout must already
     * have been measured.
     */
    public Bitmap getScreenShot() {
        hideTextView(true); // Hide refresh date text view before screenshot
        ConstraintLayout constraintLayout = findViewById(R.id.constraint_layout);
        Bitmap bitmap = Bitmap.createBitmap(constraintLayout.getMeasuredWidth(),
                constraintLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        constraintLayout.draw(canvas);
        return bitmap;
    }

    private void lastCheckTimeAgo() {
        AppCompatTextView mInfoDate = findViewById(R.id.refresh_date);
        // Each run schedules itself again 1000 ms later, so the relative "time ago" text stays
        // current until onDestroy removes it.
        updater = () -> {
            mInfoDate.setText(String.format(getString(R.string.prayer_last_check),
                    DateUtils.covertTimeToText(pref.lastUpdatePrayer())));
            timeHandler.postDelayed(updater, 1000); // Update every second
        };
        timeHandler.post(updater); // Start updating
    }

    /**
     * Pull-to-refresh skips the staleness check and always fetches, managing the swipe indicator.
     */
    @Override
    public void onRefresh() {
        fetchHijriDate(true);
    }

    /**
     * The VPN check only warns; the fetch still proceeds.
     */
    private void fetchHijriDate(final boolean showSwipe) {
        if (NetworkUtils.isVPN()) {
            showToast(getString(R.string.disable_vpn_warning), MDToast.LENGTH_LONG, 2);
        }
        mHijriDate.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        // The swipe indicator is touched only for pull-triggered fetches, so an automatic fetch
        // from initViews never leaves it spinning.
        if (showSwipe) swipeRefreshLayout.setRefreshing(true);

        // The Hijri request runs on a new thread, fails after Const.TIME_OUT seconds, and is
        // delivered on the main thread.
        Disposable disposable = Observable.fromCallable(PrayerUtils::fetchHijriJson)
                .subscribeOn(Schedulers.newThread())
                .timeout(Const.TIME_OUT, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (!StringUtils.isNullOrEmpty(result)) {
                        Log.d(TAG, "JSON Response => " + result);
                        try {
                            String hijriDate = PrayerUtils.hijriDate(context, result);
                            // The parsed Hijri date is passed on so it is saved and displayed
                            // together with the times.
                            startFetch(showSwipe, hijriDate);
                        } catch (Exception e) {
                            Log.d(TAG, "JSONException: " + e.getMessage());
                            // Rethrowing inside the success handler sends the error to the error
                            // handler below, so parse failures and empty replies end with the same
                            // error text and hidden spinner.
                            throw e;
                        }
                    } else {
                        throw new JSONException("Empty reply");
                    }
                }, throwable -> {
                    Log.d(TAG, "Error => " + throwable.getMessage());
                    mHijriDate.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mHijriDate.setText(getString(R.string.error_fetch_prayer_time));
                    if (showSwipe) swipeRefreshLayout.setRefreshing(false);
                });
        compositeDisposable.add(disposable);
    }

    /**
     * Second stage, reached only after a Hijri date was parsed. It fetches the current city's
     * times, parses them together with the Hijri date and hands them to putData. Unlike
     * fetchHijriDate, it sets no timeout.
     */
    private void startFetch(final boolean showSwipe, final String hijriDate) {
        // Runs on a new thread. The parsed document is handled on the main thread because
        // putData writes to views.
        Disposable disposable = Observable.fromCallable(() -> PrayerUtils.fetchTimes(pref.prayerCity()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(document -> {
                    mHijriDate.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    // An exception from parseTime or putData here is handled by the error branch
                    // below.
                    putData(PrayerUtils.parseTime(document, hijriDate), hijriDate);
                    showToast(getString(R.string.update_success), MDToast.LENGTH_SHORT, 1);
                    if (showSwipe) swipeRefreshLayout.setRefreshing(false);
                }, throwable -> {
                    mHijriDate.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mHijriDate.setText(getString(R.string.error_fetch_prayer_time));
                    if (showSwipe) swipeRefreshLayout.setRefreshing(false);
                });
        compositeDisposable.add(disposable);
    }

    /**
     * Saves to preferences first (PrayerUtils.saveData), then updates the views.
     */
    private void putData(PrayerInfo prayerInfo, String hijriDate) {
        PrayerUtils.saveData(pref, prayerInfo, hijriDate);

        mFajrTime.setText(prayerInfo.getFajr());
        mShuruqTime.setText(prayerInfo.getShuruq());
        mDhuhrTime.setText(prayerInfo.getDhuhr());
        mAsrTime.setText(prayerInfo.getAsr());
        mMghribTime.setText(prayerInfo.getMghrib());
        mIshaTime.setText(prayerInfo.getIsha());

        // Replaces any cached or error text with the freshly fetched date.
        mHijriDate.setText(hijriDate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting runnable; otherwise the Handler would keep calling it after the
        // activity is destroyed.
        timeHandler.removeCallbacks(updater);
        // Cancels any in-flight fetch so its callbacks never touch views of a destroyed activity.
        compositeDisposable.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.prayer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            finish();
            return true;
        } else if (itemID == R.id.open_settings) {
            startActivity(new Intent(context, Settings_prayer.class));
            return true;
        } else if (itemID == R.id.show_info) {
            // The sources are added as plain text, and Linkify turns them into clickable spans.
            final SpannableString azkar =
                    new SpannableString(getString(R.string.prayer_about_1).concat("\n")
                            .concat("https://www.mara.gov.om/arabic/calendar_page1.asp").concat("\n\n")
                            .concat(getString(R.string.azkar_about_1)).concat("\n")
                            .concat("https://www.bhr-m.com/bb/4u/#tabs-1").concat("\n\n")
                            .concat(getString(R.string.azkar_about_2)).concat("\n")
                            .concat("https://www.bhr-m.com/bb/4u/#tabs-2").concat("\n\n")
                            .concat(getString(R.string.prayer_about_2)));
            Linkify.addLinks(azkar, Linkify.ALL);
            AlertDialog aboutDialog = new AlertDialog.Builder(context, R.style.showAlertStyle)
                    .setTitle(getString(R.string.about_prayer))
                    .setMessage(azkar)
                    .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dialog.dismiss())
                    .create();
            aboutDialog.show();
            // The message view is looked up after show(), once the dialog's views exist; without
            // this movement method the links would not respond to taps.
            Objects.requireNonNull((TextView) aboutDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            return true;
        } else if (itemID == R.id.take_screenshot) {
            // Same test as in initViews. Sharing is allowed only when the displayed times are
            // current, because stale times are shown blank.
            boolean shouldFetch = !Objects.equals(pref.lastAsyncDate(), DateUtils.dateNow(timeFormat)) ||
                    !Objects.equals(pref.lastAsyncCity(), pref.prayerCity());
            if (!shouldFetch) {
                ShareUtils.shareScreenShot(context, getScreenShot());
                // Restores the label that getScreenShot hid.
                hideTextView(false);
            } else {
                showToast(getString(R.string.cannot_share_screenshot), MDToast.LENGTH_LONG, 0);
            }
            return true;
        } else if (itemID == R.id.azkar_1) {
            startActivity(new Intent(context, Azkar1.class));
            return true;
        } else if (itemID == R.id.azkar_2) {
            startActivity(new Intent(context, Azkar2.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts to the UI thread so it can be called from any thread; type is passed unchanged to
     * MDToast.
     */
    private void showToast(String text, int duration, int type) {
        runOnUiThread(() -> MDToast.makeText(context, text, duration, type).show());
    }
}
