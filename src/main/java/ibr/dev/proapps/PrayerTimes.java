/*
 * Builds and shares a prayer-times message through two network requests that run one after the
 * other. onCreate starts fetchHijriDate when online; it reads a JSON body with a "p_hijri" object
 * to work out the Hijri date. Only on success does it call startFetch, which loads the prayer
 * page, takes six times from its first table, assembles the message and hands it to ShareUtils
 * before finishing. Both requests run on a new thread and deliver results on the main thread. All
 * subscriptions sit in one CompositeDisposable, which is disposed on error, after sharing and in
 * onDestroy.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.NetworkUtils;
import ibr.dev.proapps.utils.SSLSocketFactoryUtils;
import ibr.dev.proapps.utils.ShareUtils;
import ibr.dev.proapps.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

public class PrayerTimes extends AppCompatActivity {
    private static final String TAG = PrayerTimes.class.getSimpleName();
    /**
     * Times filled in by startFetch from the page table; they stay empty until then and go into
     * the message in this order.
     */
    private String fajr = "";
    private String shuruq = "";
    private String dhuhr = "";
    private String asr= "";
    private String mghrib = "";
    private String isha = "";
    /**
     * Set by fetchHijriDate and also passed to startFetch, which uses its parameter rather than
     * this field.
     */
    public String hijriDate = "";
    private ContentLoadingProgressBar mainProgressBar;
    private AppCompatTextView waitProgressBar;
    /**
     * Once disposed it stays disposed, and any subscription added to it afterwards is disposed at
     * once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl);
        setFinishOnTouchOutside(false);
        initViews();
        // Without a connection no request is made and the screen shows the offline message.
        if (NetworkUtils.isConnected(context)) {
            fetchHijriDate();
        } else {
            mainProgressBar.setVisibility(View.GONE);
            waitProgressBar.setText(getString(R.string.no_internet_connection));
        }
    }

    private void initViews() {
        waitProgressBar = findViewById(R.id.waitBar);
        mainProgressBar = findViewById(R.id.progressBar);
    }

    private void fetchHijriDate() {
        waitProgressBar.setText(getString(R.string.fetch_date));
        // ignoreContentType lets Jsoup return a JSON body, which it would otherwise reject as
        // non-HTML. The Jsoup timeout of 15000 ms limits the request itself, while the Rx timeout
        // of Const.TIME_OUT seconds bounds the whole call.
        Disposable disposable = Observable.fromCallable(() -> Jsoup
                .connect(Utils.api(Utils.ACTION_UPDATE))
                .userAgent("Mozilla/5.0 (Windows NT 10.0; rv:91.0) Gecko/20100101 Firefox/91.0")
                .referrer(Utils.api(Utils.ACTION_UPDATE))
                .timeout(15000)
                .sslSocketFactory(SSLSocketFactoryUtils.socketFactory())
                .followRedirects(true)
                .ignoreContentType(true)
                .execute()
                .body()
        )
        .subscribeOn(Schedulers.newThread())
        .timeout(Const.TIME_OUT, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
            // The validity result is only logged and does not affect the parsing below.
            boolean isValid = Jsoup.isValid(response, Safelist.relaxed());
            Log.d(TAG, "isValid => " + isValid);
            Log.d(TAG, "Response => " + response);
            // With an empty body, or when the JSON cannot be read, the error handler below shows
            // the failure.
            if (!StringUtils.isNullOrEmpty(response)) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A missing "p_hijri" object or field makes these JSON calls throw, which ends
                    // in the error handler.
                    JSONObject p_hijri = jsonObj.getJSONObject("p_hijri");
                    // Use the server's date when its correction applies to today, otherwise apply the correction offset
                    if (p_hijri.getString("correction_date").equals(DateUtils.dateNow("yyyy.MM.dd"))) {
                        hijriDate = DateUtils.hijriDate(context,
                                p_hijri.getString("day"),
                                p_hijri.getString("month"),
                                p_hijri.getString("year")
                        );
                    } else {
                        hijriDate = DateUtils.hijriDate(context,  p_hijri.getInt("correction"));
                    }
                    // The second request starts only from here, so a failed date lookup never
                    // fetches the prayer page.
                    startFetch(hijriDate);
                } catch (Exception exception) {
                    Log.d(TAG, "JSONException: " + exception.getMessage());
                    // Rethrowing from the success consumer makes RxJava pass the exception to the
                    // error consumer below.
                    throw exception;
                }
            } else {
                throw new JSONException("Empty body");
            }
        }, error -> {
            Log.d(TAG, "error: " + error.getMessage());
            mainProgressBar.setVisibility(View.GONE);
            waitProgressBar.setText(getString(R.string.prayer_msg_unsuccess));
            // Disposing ends this request and would also dispose any later one added to the same
            // container.
            compositeDisposable.dispose();
        });
        compositeDisposable.add(disposable);
    }

    private void startFetch(String hijriDate) {
        waitProgressBar.setText(getString(R.string.fetch_time));
        // get() parses the response as an HTML Document; unlike the first request, this one has no
        // Rx timeout, only Jsoup's 15000 ms.
        Disposable disposable = Observable.fromCallable(() -> Jsoup
                .connect(Const.PRAYER_URL)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; rv:91.0) Gecko/20100101 Firefox/91.0")
                .referrer(Const.PRAYER_URL)
                .timeout(15000)
                .sslSocketFactory(SSLSocketFactoryUtils.socketFactory())
                .followRedirects(true)
                .get())
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
            // The progress bar hides and the success text shows before parsing, so a parse failure
            // below replaces that text with the failure message from the error handler.
            mainProgressBar.setVisibility(View.GONE);
            waitProgressBar.setText(getString(R.string.prayer_msg_success));
            boolean isValid = Jsoup.isValid(response.html(), Safelist.relaxed());
            Log.d(TAG, "isValid => " + isValid);
            Log.d(TAG, "Response => " + response);
            // Only the first table is read; a page without any table throws here, and the error
            // handler reports failure.
            Element table = response.getElementsByTag("table").get(0);
            Elements rows = table.getElementsByTag("tr");
            // The times of the last row that has cells are kept
            for (int i = 0; i < rows.size(); i++){
                Element row = rows.get(i);
                Elements cols = row.getElementsByTag("td");
                // The inner loop writes the same six values once per cell, reading cells 1 to 6
                // and skipping cell 0. Any row with td cells therefore needs at least seven of
                // them, or an exception reaches the error handler. Rows with no td cells, such as
                // header rows of th cells, are skipped.
                for (int j = 0; j < cols.size(); j++  ){
                    fajr = cols.get(1).text();
                    shuruq = cols.get(2).text();
                    dhuhr = cols.get(3).text();
                    asr = cols.get(4).text();
                    mghrib = cols.get(5).text();
                    isha = cols.get(6).text();
                }
            }
            // Order of the message: fixed intro texts, the Hijri date, tomorrow's date and day
            // name, the six times, the closing texts, and a message number from
            // DateUtils.prayerMsgId.
            String msg = "";
            msg  = msg
                    .concat(getString(R.string.prayer_msg_1))
                    .concat("\n\n")
                    .concat(getString(R.string.prayer_msg_2))
                    .concat("\n\n")
                    .concat(hijriDate)
                    .concat("\n")
                    .concat(DateUtils.tomorrowDateString(context))
                    .concat("\n\n")
                    .concat(String.format(getString(R.string.prayer_msg_4),DateUtils.tomorrowDayName()))
                    .concat("\n")
                    .concat(getString(R.string.prayer_msg_5))
                    .concat("\n")
                    .concat(String.format(getString(R.string.fajr_string), fajr))
                    .concat("\n")
                    .concat(String.format(getString(R.string.shuruq_string), shuruq))
                    .concat("\n")
                    .concat(String.format(getString(R.string.dhuhr_string), dhuhr))
                    .concat("\n")
                    .concat(String.format(getString(R.string.asr_string), asr))
                    .concat("\n")
                    .concat(String.format(getString(R.string.mghrib_string), mghrib))
                    .concat("\n")
                    .concat(String.format(getString(R.string.isha_string), isha))
                    .concat("\n\n")
                    .concat(getString(R.string.prayer_msg_6))
                    .concat("\n")
                    .concat(getString(R.string.prayer_msg_7))
                    .concat("\n\n")
                    .concat(getString(R.string.prayer_msg_8))
                    .concat("\n\n")
                    .concat(String.format(getString(R.string.prayer_msg_9), DateUtils.prayerMsgId()))
                    .concat("\n")
                    .concat(getString(R.string.prayer_msg_10))
                    .concat("\n");

            // The full message goes to the debug log before sharing.
            FileUtil.debugLog("msg", msg);
            ShareUtils.shareMessage(context, msg);
            // The screen closes right after the share is started, and the dispose that follows
            // ends the completed subscriptions.
            finish();
            compositeDisposable.dispose();
        }, error -> {
            Log.d(TAG, "error: " + error.getMessage());
            mainProgressBar.setVisibility(View.GONE);
            waitProgressBar.setText(getString(R.string.prayer_msg_unsuccess));
            compositeDisposable.dispose();
        });
        compositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any request still running, so its callbacks no longer touch the views of a
        // destroyed screen.
        compositeDisposable.dispose();
    }
}
