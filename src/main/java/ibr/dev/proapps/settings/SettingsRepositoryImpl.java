/*
 * Stores the app's settings in one private SharedPreferences file and exposes each setting as a
 * getter and setter pair, plus a stream of changed keys. Each getter resolves its key from a
 * string resource, reads the stored value and falls back to a value from the nested Default class
 * when the key is absent. Each setter writes through its own editor with apply(), which notifies
 * any listener registered by observeSettingsChanged. The only shared state is the single
 * SharedPreferences instance, so a setter's value is visible to the getters and to subscribers
 * without any further call.
 */
package ibr.dev.proapps.settings;

import android.content.Context;
import android.content.SharedPreferences;

import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.PackageUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposables;

/**
 * Holds no cached values of its own; every getter reads the current value from pref, so two calls
 * can return different results if a setter runs in between.
 */
public class SettingsRepositoryImpl implements SettingsRepository {
    /**
     * Kept for the object's lifetime and used on every call to turn a resource id into a key
     * string, and by hijriDate to build its default.
     */
    private final Context appContext;
    /**
     * The single store behind every getter, setter and the change stream; values put here through
     * apply() are readable at once from the in-memory copy.
     */
    private final SharedPreferences pref;

    public SettingsRepositoryImpl(Context appContext) {
        this.appContext = appContext;
        // MODE_PRIVATE restricts the file to this app. Android hands out one shared instance per
        // file name inside a process, so any other code that opens this same name sees the same
        // values and fires the same change listeners.
        pref = appContext.getSharedPreferences("ibr.dev.proapps_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public Flowable<String> observeSettingsChanged() {
        // Flowable.create runs this lambda once per subscriber, so each subscription registers its
        // own listener. Nothing is emitted on subscribe, only on later changes. With LATEST, a
        // slow subscriber keeps just the newest key: if three settings change while it is busy, it
        // then gets only the third key.
        return Flowable.create(emitter -> {
            // Emits the key string of the changed entry, which is the resolved resource string;
            // subscribers filter by comparing it with appContext.getString of the matching
            // R.string.pref_ id.
            SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (sharedPreferences, key) -> {
                        // A change can arrive after the downstream has cancelled but before the
                        // listener is removed; this check drops such late keys.
                        if (!emitter.isCancelled())
                            emitter.onNext(key);
                    };

            // If the subscriber cancelled while the emitter was being built, no listener is
            // registered and so nothing needs removing later.
            if (!emitter.isCancelled()) {
                pref.registerOnSharedPreferenceChangeListener(listener);
                // SharedPreferences keeps only a weak reference to its listeners; the disposal
                // action captures the listener and keeps it reachable while the subscription
                // lives. Cancelling or disposing runs the action, which unregisters it, and then
                // no more callbacks arrive.
                emitter.setDisposable(Disposables.fromAction(() ->
                        pref.unregisterOnSharedPreferenceChangeListener(listener)
                ));
            }

        }, BackpressureStrategy.LATEST);
    }

    @Override
    public String prefName() {
        // Returns "unset" while the key has never been written. The default is returned, not
        // stored, so the key stays absent until the setter runs.
        return pref.getString(appContext.getString(R.string.pref_name), Default.prefName);
    }

    @Override
    public void prefName(String value) {
        // apply() updates memory at once and writes to disk in the background, reporting no error
        // to the caller. Each setter opens its own editor, so changing several settings means
        // several separate writes and one change notification per key.
        pref.edit().putString(appContext.getString(R.string.pref_name), value).apply();
    }

    @Override
    public String theme() {
        // Any string the caller passes is stored as is; no list of allowed theme values is checked
        // here, so readers must handle values they do not expect.
        return pref.getString(appContext.getString(R.string.pref_theme), Default.theme);
    }

    @Override
    public void theme(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_theme), value).apply();
    }

    @Override
    public String versionName() {
        // Name and code are separate keys; setting one leaves the other untouched, so callers that
        // need them to match must set both.
        return pref.getString(appContext.getString(R.string.pref_version_name), Default.versionName);
    }

    @Override
    public void versionName(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_version_name), value).apply();
    }

    @Override
    public int versionCode() {
        // getInt throws ClassCastException if this key holds a value of another type, so the
        // getter and the setter for a key must always use the same type.
        return pref.getInt(appContext.getString(R.string.pref_version_code), Default.versionCode);
    }

    @Override
    public void versionCode(int value) {
        pref.edit().putInt(appContext.getString(R.string.pref_version_code), value).apply();
    }

    @Override
    public int counter() {
        // There is no increment method; a caller doing counter(counter() + 1) performs a read and
        // a separate write, which another thread can interleave.
        return pref.getInt(appContext.getString(R.string.pref_counter), Default.counter);
    }

    @Override
    public void counter(int value) {
        pref.edit().putInt(appContext.getString(R.string.pref_counter), value).apply();
    }

    @Override
    public int status() {
        return pref.getInt(appContext.getString(R.string.pref_status), Default.status);
    }

    @Override
    public void status(int value) {
        pref.edit().putInt(appContext.getString(R.string.pref_status), value).apply();
    }

    @Override
    public String lastUrl() {
        // The default is null, so callers get null until a URL has been stored.
        return pref.getString(appContext.getString(R.string.pref_last_url), Default.lastUrl);
    }

    @Override
    public void lastUrl(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_url), value).apply();
    }

    @Override
    public boolean isInitLibs() {
        // The three init-libs flags are independent keys, each false until set; writing one has no
        // effect on the others.
        return pref.getBoolean(appContext.getString(R.string.pref_is_init_libs), Default.isInitLibs);
    }

    @Override
    public void isInitLibs(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_is_init_libs), value).apply();
    }

    @Override
    public boolean initLibsLater() {
        return pref.getBoolean(appContext.getString(R.string.pref_init_libs_later), Default.initLibsLater);
    }

    @Override
    public void initLibsLater(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_init_libs_later), value).apply();
    }

    @Override
    public boolean initLibsNotify() {
        return pref.getBoolean(appContext.getString(R.string.pref_init_libs_notify), Default.initLibsNotify);
    }

    @Override
    public void initLibsNotify(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_init_libs_notify), value).apply();
    }

    @Override
    public String storedDate() {
        // The three stored-date getters share "unset" as their marker for a value never written.
        return pref.getString(appContext.getString(R.string.pref_stored_date), Default.storedDate);
    }

    @Override
    public void storedDate(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_stored_date), value).apply();
    }

    @Override
    public String revancedStoredDate() {
        return pref.getString(appContext.getString(R.string.pref_revanced_stored_date), Default.revancedStoredDate);
    }

    @Override
    public void revancedStoredDate(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_revanced_stored_date), value).apply();
    }

    @Override
    public String microgStoredDate() {
        return pref.getString(appContext.getString(R.string.pref_microg_stored_date), Default.microgStoredDate);
    }

    @Override
    public void microgStoredDate(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_microg_stored_date), value).apply();
    }

    @Override
    public boolean onBoot() {
        // Defaults to true, unlike most flags here, so the behaviour is on until the setting is
        // turned off.
        return pref.getBoolean(appContext.getString(R.string.pref_on_boot), Default.onBoot);
    }

    @Override
    public void onBoot(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_on_boot), value).apply();
    }

    @Override
    public int savedVersionNumber() {
        return pref.getInt(appContext.getString(R.string.pref_saved_version_number), Default.savedVersionNumber);
    }

    @Override
    public void savedVersionNumber(int value) {
        pref.edit().putInt(appContext.getString(R.string.pref_saved_version_number), value).apply();
    }

    @Override
    public long installTime() {
        // The fallback comes from Default.installTime, which is computed once when Default is
        // initialized, not on each call.
        return pref.getLong(appContext.getString(R.string.pref_install_time), Default.installTime);
    }

    @Override
    public void installTime(long value) {
        pref.edit().putLong(appContext.getString(R.string.pref_install_time), value).apply();
    }

    @Override
    public boolean updateNotify() {
        return pref.getBoolean(appContext.getString(R.string.pref_update_notify), Default.updateNotify);
    }

    @Override
    public void updateNotify(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_update_notify), value).apply();
    }

    @Override
    public boolean libsUpdateNotify() {
        return pref.getBoolean(appContext.getString(R.string.pref_libs_update_notify), Default.libsUpdateNotify);
    }

    @Override
    public void libsUpdateNotify(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_libs_update_notify), value).apply();
    }

    @Override
    public String store() {
        // An empty string, not null, marks an unset store.
        return pref.getString(appContext.getString(R.string.pref_store), Default.store);
    }

    @Override
    public void store(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_store), value).apply();
    }

    @Override
    public String lastAsyncDate() {
        // With no stored value this returns a fixed literal from Default, not anything derived
        // from the current clock.
        return pref.getString(appContext.getString(R.string.pref_last_async_date), Default.lastAsyncDate);
    }

    @Override
    public void lastAsyncDate(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_async_date), value).apply();
    }

    @Override
    public String fajrTime() {
        // The six prayer-time getters all default to an empty string, so an empty result means no
        // time has been stored for that prayer.
        return pref.getString(appContext.getString(R.string.pref_fajr_time), Default.fajrTime);
    }

    @Override
    public void fajrTime(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_fajr_time), value).apply();
    }

    @Override
    public String shuruqTime() {
        return pref.getString(appContext.getString(R.string.pref_shuruq_time), Default.shuruqTime);
    }

    @Override
    public void shuruqTime(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_shuruq_time), value).apply();
    }

    @Override
    public String dhuhrTime() {
        return pref.getString(appContext.getString(R.string.pref_dhuhr_time), Default.dhuhrTime);
    }

    @Override
    public void dhuhrTime(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_dhuhr_time), value).apply();
    }

    @Override
    public String asrTime() {
        return pref.getString(appContext.getString(R.string.pref_asr_time), Default.asrTime);
    }

    @Override
    public void asrTime(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_asr_time), value).apply();
    }

    @Override
    public String mghribTime() {
        return pref.getString(appContext.getString(R.string.pref_mghrib_time), Default.mghribTime);
    }

    @Override
    public void mghribTime(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_mghrib_time), value).apply();
    }

    @Override
    public String ishaTime() {
        return pref.getString(appContext.getString(R.string.pref_isha_time), Default.ishaTime);
    }

    @Override
    public void ishaTime(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_isha_time), value).apply();
    }

    @Override
    public boolean addMetaData() {
        return pref.getBoolean(appContext.getString(R.string.pref_add_meta_data), Default.addMetaData);
    }

    @Override
    public void addMetaData(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_add_meta_data), value).apply();
    }

    @Override
    public boolean embedSubs() {
        return pref.getBoolean(appContext.getString(R.string.pref_embed_subs), Default.embedSubs);
    }

    @Override
    public void embedSubs(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_embed_subs), value).apply();
    }

    @Override
    public boolean embedThumbnail() {
        return pref.getBoolean(appContext.getString(R.string.pref_embed_thumbnail), Default.embedThumbnail);
    }

    @Override
    public void embedThumbnail(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_embed_thumbnail), value).apply();
    }

    @Override
    public long pythonSize() {
        // The two sizes are stored as longs and default to 0; the values pass through unchanged,
        // with no unit conversion here.
        return pref.getLong(appContext.getString(R.string.pref_python_size), Default.pythonSize);
    }

    @Override
    public void pythonSize(long value) {
        pref.edit().putLong(appContext.getString(R.string.pref_python_size), value).apply();
    }

    @Override
    public long ffmpegSize() {
        return pref.getLong(appContext.getString(R.string.pref_ffmpeg_size), Default.ffmpegSize);
    }

    @Override
    public void ffmpegSize(long value) {
        pref.edit().putLong(appContext.getString(R.string.pref_ffmpeg_size), value).apply();
    }

    @Override
    public String cookiesVersion() {
        // This getter defaults to "unset" while lastCookiesVersion defaults to "none", so on a
        // fresh install the two values differ when compared.
        return pref.getString(appContext.getString(R.string.pref_cookies_version), Default.cookiesVersion);
    }

    @Override
    public void cookiesVersion(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_cookies_version), value).apply();
    }

    @Override
    public String lastCookiesVersion() {
        return pref.getString(appContext.getString(R.string.pref_last_cookies_version), Default.lastCookiesVersion);
    }

    @Override
    public void lastCookiesVersion(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_cookies_version), value).apply();
    }

    @Override
    public boolean isUserCanceled() {
        return pref.getBoolean(appContext.getString(R.string.pref_is_user_canceled), Default.isUserCanceled);
    }

    @Override
    public void isUserCanceled(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_is_user_canceled), value).apply();
    }

    @Override
    public String lastCrash() {
        return pref.getString(appContext.getString(R.string.pref_last_crash), Default.lastCrash);
    }

    @Override
    public void lastCrash(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_crash), value).apply();
    }

    @Override
    public String userName() {
        return pref.getString(appContext.getString(R.string.pref_user_name), Default.userName);
    }

    @Override
    public void userName(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_user_name), value).apply();
    }

    @Override
    public String lastWorkerTag() {
        return pref.getString(appContext.getString(R.string.pref_last_worker_tag), Default.lastWorkerTag);
    }

    @Override
    public void lastWorkerTag(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_worker_tag), value).apply();
    }

    @Override
    public String pythonLibVersion() {
        return pref.getString(appContext.getString(R.string.pref_python_lib_version), Default.pythonLibVersion);
    }

    @Override
    public void pythonLibVersion(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_python_lib_version), value).apply();
    }

    @Override
    public String ffmpegLibVersion() {
        return pref.getString(appContext.getString(R.string.pref_ffmpeg_lib_version), Default.ffmpegLibVersion);
    }

    @Override
    public void ffmpegLibVersion(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_ffmpeg_lib_version), value).apply();
    }

    @Override
    public boolean cleaner() {
        return pref.getBoolean(appContext.getString(R.string.pref_cleaner), Default.cleaner);
    }

    @Override
    public void cleaner(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_cleaner), value).apply();
    }

    @Override
    public boolean sponsorBlock() {
        return pref.getBoolean(appContext.getString(R.string.pref_sponsor_block), Default.sponsorBlock);
    }

    @Override
    public void sponsorBlock(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_sponsor_block), value).apply();
    }

    @Override
    public String publicationDate() {
        return pref.getString(appContext.getString(R.string.pref_publication_date), Default.publicationDate);
    }

    @Override
    public void publicationDate(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_publication_date), value).apply();
    }

    @Override
    public String isCanceled() {
        // Stored as a String, not a boolean, and under a different key from isUserCanceled; the
        // two settings do not affect each other.
        return pref.getString(appContext.getString(R.string.pref_is_canceled), Default.isCanceled);
    }

    @Override
    public void isCanceled(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_is_canceled), value).apply();
    }

    @Override
    public String lastUrlReported() {
        return pref.getString(appContext.getString(R.string.pref_last_url_reported), Default.lastUrlReported);
    }

    @Override
    public void lastUrlReported(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_url_reported), value).apply();
    }

    @Override
    public String lastErrorReported() {
        return pref.getString(appContext.getString(R.string.pref_last_error_reported), Default.lastErrorReported);
    }

    @Override
    public void lastErrorReported(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_error_reported), value).apply();
    }

    @Override
    public String lastVersionName() {
        return pref.getString(appContext.getString(R.string.pref_last_version_name), Default.lastVersionName);
    }

    @Override
    public void lastVersionName(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_version_name), value).apply();
    }

    /**
     * The setter comes before its getter here; the order has no effect, as both resolve the same
     * key resource.
     */
    @Override
    public void lastScreenShot(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_screenshot), value).apply();
    }

    @Override
    public String lastScreenShot() {
        return pref.getString(appContext.getString(R.string.pref_last_screenshot), Default.lastScreenShot);
    }

    @Override
    public boolean useByte() {
        return pref.getBoolean(appContext.getString(R.string.pref_use_byte), Default.useByte);
    }

    @Override
    public void useByte(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_use_byte), value).apply();
    }

    @Override
    public boolean shareResult() {
        return pref.getBoolean(appContext.getString(R.string.pref_share_result), Default.shareResult);
    }

    @Override
    public void shareResult(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_share_result), value).apply();
    }

    @Override
    public void resultUrl(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_result_url), value).apply();
    }

    @Override
    public String resultUrl() {
        return pref.getString(appContext.getString(R.string.pref_result_url), Default.resultUrl);
    }

    @Override
    public boolean printVerbose() {
        // The fallback is Default.printVerbose, which holds the result of Utils.isDebug() taken
        // once at class initialization.
        return pref.getBoolean(appContext.getString(R.string.pref_print_verbose), Default.printVerbose);
    }

    @Override
    public void printVerbose(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_print_verbose), value).apply();
    }

    @Override
    public void prayerCity(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_prayer_city), value).apply();
    }

    @Override
    public String prayerCity() {
        // The prayer-city getter and lastAsyncCity both default to the string "0", so on a fresh
        // install they compare equal.
        return pref.getString(appContext.getString(R.string.pref_prayer_city), Default.prayerCity);
    }

    @Override
    public void lastAsyncCity(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_last_async_city), value).apply();
    }

    @Override
    public String lastAsyncCity() {
        return pref.getString(appContext.getString(R.string.pref_last_async_city), Default.lastAsyncCity);
    }

    @Override
    public boolean hideShuruqTime() {
        return pref.getBoolean(appContext.getString(R.string.pref_hide_shuruq_time), Default.hideShuruqTime);
    }

    @Override
    public void hideShuruqTime(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_hide_shuruq_time), value).apply();
    }

    @Override
    public String hijriDate() {
        // Unlike the other getters, the fallback is computed on every call:
        // Default.hijriDate(appContext) runs before getString, even when a stored value exists and
        // is returned.
        return pref.getString(appContext.getString(R.string.pref_hijri_date), Default.hijriDate(appContext));
    }

    @Override
    public void hijriDate(String value) {
        pref.edit().putString(appContext.getString(R.string.pref_hijri_date), value).apply();
    }

    @Override
    public long checkUpdatesTime() {
        // Both long timestamps default to 0, so 0 means no value has been recorded yet.
        return pref.getLong(appContext.getString(R.string.pref_check_updates_time), Default.checkUpdatesTime);
    }

    @Override
    public void checkUpdatesTime(long value) {
        pref.edit().putLong(appContext.getString(R.string.pref_check_updates_time), value).apply();
    }

    @Override
    public long lastUpdatePrayer() {
        return pref.getLong(appContext.getString(R.string.pref_last_update_prayer), Default.lastUpdatePrayer);
    }

    @Override
    public void lastUpdatePrayer(long value) {
        pref.edit().putLong(appContext.getString(R.string.pref_last_update_prayer), value).apply();
    }

    @Override
    public boolean hijriNotify() {
        return pref.getBoolean(appContext.getString(R.string.pref_hijri_notify), Default.hijriNotify);
    }

    @Override
    public void hijriNotify(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_hijri_notify), value).apply();
    }

    @Override
    public boolean autoSyncPrayer() {
        // Defaults to true, so syncing stays on until it is turned off.
        return pref.getBoolean(appContext.getString(R.string.pref_auto_sync_prayer), Default.autoSyncPrayer);
    }

    @Override
    public void autoSyncPrayer(boolean value) {
        pref.edit().putBoolean(appContext.getString(R.string.pref_auto_sync_prayer), value).apply();
    }

    /**
     * Fallback values for the getters, which are returned but never written. Fields with literal
     * values are compile-time constants that the compiler copies into the getters. Only lastUrl,
     * installTime and printVerbose are real static fields, and reading one of them or calling
     * hijriDate first initializes this class.
     */
    private static class Default {
        public static final String prefName = "unset";
        public static final String theme = "system";
        public static final String versionName = "2.5.1";
        public static final int versionCode = 251;
        public static final int counter = 0;
        public static final int status = 0;
        public static final String lastUrl = null;
        public static final boolean isInitLibs = false;
        public static final boolean initLibsLater = false;
        public static final boolean initLibsNotify = false;
        public static final String storedDate = "unset";
        public static final String revancedStoredDate = "unset";
        public static final String microgStoredDate = "unset";
        public static final boolean onBoot = true;
        public static final int savedVersionNumber = 0;
        /**
         * Computed once during class initialization and then fixed for the process. If the call
         * throws, initialization fails with ExceptionInInitializerError, and later uses of this
         * class throw NoClassDefFoundError.
         */
        public static final long installTime = PackageUtils.getFirstInstallTime();
        public static final boolean updateNotify = true;
        public static final boolean libsUpdateNotify = true;
        public static final String store = "";
        public static final String lastAsyncDate = "12/12/2023";
        public static final String fajrTime = "";
        public static final String shuruqTime = "";
        public static final String dhuhrTime = "";
        public static final String asrTime = "";
        public static final String mghribTime = "";
        public static final String ishaTime = "";
        public static final boolean addMetaData = false;
        public static final boolean embedSubs = false;
        public static final boolean embedThumbnail = false;
        public static final long pythonSize = 0;
        public static final long ffmpegSize = 0;
        public static final String cookiesVersion = "unset";
        public static final String lastCookiesVersion = "none";
        public static final boolean isUserCanceled = false;
        public static final String lastCrash = "none";
        public static final String userName = "none";
        public static final String lastWorkerTag = "none";
        public static final String pythonLibVersion = "none";
        public static final String ffmpegLibVersion = "none";
        public static final boolean cleaner = false;
        public static final boolean sponsorBlock = false;
        public static final String publicationDate = "29-10-2022";
        public static final String isCanceled = "";
        public static final String lastUrlReported = "";
        public static final String lastErrorReported = "";
        public static final String lastVersionName = "2.5.1";
        public static final String lastScreenShot = "none";
        public static final boolean useByte = false;
        public static final boolean shareResult = true;
        public static final String resultUrl = "none";
        /**
         * Taken once at class initialization, so the default cannot change while the process runs.
         */
        public static final boolean printVerbose = Utils.isDebug();
        public static final String prayerCity = "0";
        public static final String lastAsyncCity = "0";
        public static final boolean hideShuruqTime = false;
        public static final long checkUpdatesTime = 0;
        public static final long lastUpdatePrayer = 0;
        public static final boolean hijriNotify = true;
        public static final boolean autoSyncPrayer = true;

        /**
         * A method rather than a field, so the default is recomputed on each hijriDate() call with
         * the given context and 0.
         */
        public static String hijriDate(Context context) {
            return DateUtils.hijriDate(context, 0);
        }
    }
}
