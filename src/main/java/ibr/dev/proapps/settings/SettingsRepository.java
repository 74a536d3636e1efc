/*
 * Declares the app's stored settings as pairs of same-named overloads. In each pair, the
 * no-argument form returns a value and the one-argument void form takes a new one, so every
 * setting is read and written through a single name. Each setting has its own type: String,
 * boolean, int or long. observeSettingsChanged is the one member that is not a pair; it exposes an
 * RxJava Flowable of strings.
 */
package ibr.dev.proapps.settings;

import io.reactivex.Flowable;

/**
 * Callers get an instance through RepositoryHelper.getSettingsRepository, which hands out one
 * shared implementation.
 */
public interface SettingsRepository
{
    /**
     * Prayer times such as this one are passed and returned as String, so any parsing or
     * formatting is left to callers and the implementation.
     */
    void fajrTime(String time);
    String fajrTime();

    void lastCookiesVersion(String version);
    String lastCookiesVersion();

    void versionName(String version);
    String versionName();

    void ffmpegLibVersion(String version);
    String ffmpegLibVersion();

    void pythonLibVersion(String version);
    String pythonLibVersion();

    /**
     * Both overloads keep the is prefix, so a write reads isInitLibs(true) rather than a set-style
     * name.
     */
    boolean isInitLibs();
    void isInitLibs(boolean active);

    String mghribTime();
    void mghribTime(String time);

    boolean hideShuruqTime();
    void hideShuruqTime(boolean active);

    /**
     * Sizes are long, so values above the int limit of 2,147,483,647 still fit.
     */
    long ffmpegSize();
    void ffmpegSize(long size);

    long pythonSize();
    void pythonSize(long size);

    void counter(int count);
    int counter();

    String ishaTime();
    void ishaTime(String time);

    String lastAsyncCity();
    void lastAsyncCity(String asyncCity);

    String asrTime();
    void asrTime(String time);

    String lastAsyncDate();
    void lastAsyncDate(String lastDate);

    String shuruqTime();
    void shuruqTime(String time);

    String prayerCity();
    void prayerCity(String city);

    void autoSyncPrayer(boolean active);
    boolean autoSyncPrayer();

    String dhuhrTime();
    void dhuhrTime(String time);

    boolean onBoot();
    void onBoot(boolean active);

    boolean initLibsNotify();
    void initLibsNotify(boolean active);

    boolean initLibsLater();
    void initLibsLater(boolean active);

    boolean libsUpdateNotify();
    void libsUpdateNotify(boolean active);

    boolean updateNotify();
    void updateNotify(boolean active);

    /**
     * Unlike the String date settings, this one, checkUpdatesTime and installTime are held as long
     * values.
     */
    long lastUpdatePrayer();
    void lastUpdatePrayer(long updated);

    boolean hijriNotify();
    void hijriNotify(boolean active);

    String hijriDate();
    void hijriDate(String date);

    void lastUrl(String url);
    String lastUrl();

    void lastUrlReported(String url);
    String lastUrlReported();

    void lastErrorReported(String error);
    String lastErrorReported();

    void store(String storeName);
    String store();

    long checkUpdatesTime();
    void checkUpdatesTime(long checkUpdatesTime);

    void lastWorkerTag(String lastWorker);
    String lastWorkerTag();

    boolean useByte();
    void useByte(boolean useByte);

    int versionCode();
    void versionCode(int versionCode);

    void lastCrash(String lastCrash);
    String lastCrash();

    int status();
    void status(int status);

    int savedVersionNumber();
    void savedVersionNumber(int versionNumber);

    void storedDate(String date);
    String storedDate();

    /**
     * isCanceled takes and returns a String, while isUserCanceled further down uses boolean, so
     * callers must match each setting's declared type.
     */
    void isCanceled(String isCanceled);
    String isCanceled();

    void installTime(long installTime);
    long installTime();

    void cookiesVersion(String cookiesVersion);
    String cookiesVersion();

    void revancedStoredDate(String date);
    String revancedStoredDate();

    void microgStoredDate(String microgStoredDate);
    String microgStoredDate();

    String resultUrl();
    void resultUrl(String resultUrl);

    String publicationDate();
    void publicationDate(String publicationDate);

    boolean isUserCanceled();
    void isUserCanceled(boolean isUserCanceled);

    String theme();
    void theme(String theme);

    void printVerbose(boolean printVerbose);
    boolean printVerbose();

    void cleaner(boolean cleaner);
    boolean cleaner();

    void shareResult(boolean shareResult);
    boolean shareResult();

    String lastScreenShot();
    void lastScreenShot(String lastScreenShot);

    void embedSubs(boolean embedSubs);
    boolean embedSubs();

    void embedThumbnail(boolean embedThumbnail);
    boolean embedThumbnail();

    void sponsorBlock(boolean sponsorBlock);
    boolean sponsorBlock();

    void addMetaData(boolean addMetaData);
    boolean addMetaData();

    String lastVersionName();
    void lastVersionName(String lastVersionName);

    void userName(String userName);
    String userName();

    String prefName();
    void prefName(String prefName);

    /**
     * Flowable is RxJava's backpressure-aware stream, and a caller receives each emitted String
     * only while it stays subscribed.
     */
    Flowable<String> observeSettingsChanged();
}
