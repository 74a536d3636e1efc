/*
 * Fetches a JSON document from the address Utils.api(Utils.ACTION_UPDATE) gives, on a new thread
 * with a Const.TIME_OUT second timeout, then handles it on the main thread. The stable block's
 * version data is stored in the settings repository and compared with this build's version code.
 * The hijri block yields a stored date string. The microg and revanced blocks are compared with
 * the installed version of a package. Each notice is gated by updateNotify and its own stored day
 * stamp, so each kind shows at most once per calendar day. A fully parsed response may also start
 * the libraries_updater work and records the check time.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.util.Log;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.GetLibs;
import ibr.dev.proapps.utils.NetworkUtils;
import ibr.dev.proapps.utils.PackageUtils;
import ibr.dev.proapps.utils.StringUtils;
import ibr.dev.proapps.utils.VersionUtils;
import ibr.dev.proapps.worker.WorkerUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CheckUpdates {

    private static final String TAG = "CheckUpdates";
    private static final int UPDATE_NOTIFY = 101;
    private static final int MICROG_NOTIFY = 102;
    private static final int REVANCED_NOTIFY = 103;
    /**
     * Holds the single fetch subscription. Both result callbacks dispose it, and RxJava's
     * CompositeDisposable disposes anything added after that, so a fetch started on the same
     * instance after the first one has finished is cancelled as soon as it is added.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final Context context;

    public CheckUpdates(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when NetworkUtils.isConnected reports no connection: nothing is logged and no
     * check time is stored.
     */
    public void check() {
        if (NetworkUtils.isConnected(context)) {
            fetchData();
        }
    }

    private void fetchData() {
        // The body is read as UTF-8 text on a fresh thread. If it takes longer than Const.TIME_OUT
        // seconds, the timeout raises an error that reaches the throwable consumer, which only
        // logs and disposes.
        Disposable disposable = Observable.fromCallable(() -> IOUtils.toString(new URL(Utils.api(Utils.ACTION_UPDATE)), StandardCharsets.UTF_8))
                .subscribeOn(Schedulers.newThread())
                .timeout(Const.TIME_OUT, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {

                    // From here on the code runs on the main thread, so settings writes and
                    // notifications happen there.
                    SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(context);
                    // Day stamp compared with each stored date. Two checks on the same calendar
                    // day give the same string, so the second one shows no notice.
                    String todayDateTime = DateUtils.dateNow("yyyyMMdd");
                    boolean initLib = settingsRepository.isInitLibs();

                    // A null or empty body skips parsing entirely, leaving stored values and the
                    // check time unchanged.
                    if (!StringUtils.isNullOrEmpty(response)) {
                        Log.d(TAG, "JSON Response => " + response);
                        // All blocks share this one try. A missing required field such as
                        // stable.versionCode makes getInt throw, which skips the remaining blocks
                        // and leaves checkUpdatesTime unrecorded.
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.has("stable")) {
                                JSONObject appObj = obj.getJSONObject("stable");
                                int versionCode = appObj.getInt("versionCode");
                                String versionName = appObj.getString("versionName");
                                String cookies = appObj.getString("cookiesVersion");
                                String date = appObj.getString("publication_date");

                                // These values are stored whether or not the server's version is
                                // newer than this build.
                                settingsRepository.versionCode(versionCode);
                                settingsRepository.versionName(versionName);
                                settingsRepository.publicationDate(date);
                                settingsRepository.cookiesVersion(cookies);

                                // Example: a server versionCode of 57 against a build at 56
                                // passes; an equal or lower code shows nothing.
                                if (versionCode > BuildConfig.VERSION_CODE) {
                                    if (settingsRepository.updateNotify()) {
                                        if (!settingsRepository.storedDate().equals(todayDateTime)) {
                                            // The day is written before the notice is shown, so
                                            // any later check on the same day takes the skip path.
                                            settingsRepository.storedDate(todayDateTime);
                                            Utils.displayNotify(context, UPDATE_NOTIFY, "IBR.DEV.VD.CHANNEL_ID_3",
                                                    context.getString(R.string.update_notify_title),
                                                    String.format(context.getString(R.string.update_notify_msg), versionName),
                                                    0, UpdateUI.class);
                                        }
                                    }
                                }
                            }

                            if (obj.has("hijri")) {
                                JSONObject hObj = obj.getJSONObject("hijri");
                                // Missing fields fall back to the fixed defaults given in these
                                // optString and optInt calls.
                                String dayValue = hObj.optString("day", "10");
                                String monthValue = hObj.optString("month", "12");
                                String yearValue = hObj.optString("year", "1445");
                                int correctionValue = hObj.optInt("correction", 0);
                                String correctionDate = hObj.optString("correction_date", "2024.04.15");

                                String newDate;
                                // Only on the day matching correction_date, compared in yyyy.MM.dd
                                // form, are the server's day, month and year used. On every other
                                // day the date is built from correctionValue alone.
                                if (correctionDate.equals(DateUtils.dateNow("yyyy.MM.dd"))) {
                                    newDate = DateUtils.hijriDate(context, dayValue, monthValue, yearValue);
                                } else {
                                    newDate = DateUtils.hijriDate(context, correctionValue);
                                }
                                settingsRepository.hijriDate(newDate);
                            }

                            if (obj.has("microg")) {
                                JSONObject microgObj = obj.getJSONObject("microg");
                                int microgVersionCode = microgObj.getInt("versionCode");
                                String microgVersionName = microgObj.getString("versionName");
                                // Shown only when the package is installed and its installed
                                // version code is lower than the server's. It uses the same
                                // updateNotify check as above but its own stored date, so each
                                // kind can notify once a day on its own.
                                if (PackageUtils.isInstalled("app.revanced.android.gms") && microgVersionCode > VersionUtils.getVersionCode("app.revanced.android.gms")) {
                                    if (settingsRepository.updateNotify()) {
                                        if (!settingsRepository.microgStoredDate().equals(todayDateTime)) {
                                            settingsRepository.microgStoredDate(todayDateTime);
                                            Utils.displayNotify(context, MICROG_NOTIFY, "IBR.DEV.VD.CHANNEL_ID_3",
                                                    context.getString(R.string.update_notify_title),
                                                    String.format(context.getString(R.string.update_revanced_notify_msg), "microG", microgVersionName),
                                                    GetLibs.SERVICE_INSTALL_MICROG, GetLibs.class);
                                        }
                                    }
                                }
                            }

                            if (obj.has("revanced")) {
                                JSONObject revancedObj = obj.getJSONObject("revanced");
                                int revancedVersionCode = revancedObj.getInt("versionCode");
                                String revancedVersionName = revancedObj.getString("versionName");
                                // Same rule as the microg block, applied to a different package
                                // and a different stored date.
                                if (PackageUtils.isInstalled("app.revanced.android.youtube") && revancedVersionCode > VersionUtils.getVersionCode("app.revanced.android.youtube")) {
                                    if (settingsRepository.updateNotify()) {
                                        if (!settingsRepository.revancedStoredDate().equals(todayDateTime)) {
                                            settingsRepository.revancedStoredDate(todayDateTime);
                                            Utils.displayNotify(context, REVANCED_NOTIFY, "IBR.DEV.VD.CHANNEL_ID_3",
                                                    context.getString(R.string.update_notify_title),
                                                    String.format(context.getString(R.string.update_revanced_notify_msg), "Revanced", revancedVersionName),
                                                    GetLibs.SERVICE_INSTALL_REVANCED, GetLibs.class);
                                        }
                                    }
                                }
                            }

                            // The worker is queued under the name libraries_updater only when
                            // initLibs was set and WorkerUtils.isWorkRunning reports no work of
                            // that name, so repeated checks do not queue it twice.
                            if (initLib) {
                                if (!WorkerUtils.isWorkRunning(context, "libraries_updater")) {
                                    WorkerUtils.updaterWork(context, "libraries_updater");
                                }
                            }

                            // Reached only when every block above parsed without throwing. A
                            // timestamp and the raw response also go to FileUtil.debugLog.
                            settingsRepository.checkUpdatesTime(System.currentTimeMillis());
                            FileUtil.debugLog(".lastCheck", DateUtils.dateNow());
                            FileUtil.debugLog("json", response);

                        } catch (Exception e) {
                            Log.d(TAG, "JSONException: " + e);
                        }
                    }
                    // Disposed on both the success path and the error path, which ends this
                    // instance's subscription.
                    compositeDisposable.dispose();
                }, throwable -> {
                    compositeDisposable.dispose();
                    Log.d(TAG, "error: " + throwable);
                });
        compositeDisposable.add(disposable);
    }
}
