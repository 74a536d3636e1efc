/*
 * Application subclass whose onCreate runs the process-wide setup. It installs a crash handler
 * that saves each uncaught exception's stack trace before passing it on, forces the Arabic locale
 * on the app resources, routes RxJava errors that have no subscriber, and creates four
 * notification channels. It also gives WorkManager its configuration when WorkManager asks for it.
 * Two static fields expose the object: instance is set in the constructor and backs getInstance
 * and getContext, while appShell is set only in onCreate, so get returns null until onCreate has
 * run.
 */
package ibr.dev.proapps;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.LogUtils;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/*
هنا يعد البداية الاولى يفتح قبل فتح اي شي
و هنا الاعدادات الاولية
*/
public class AppShell extends Application implements androidx.work.Configuration.Provider {
    /**
     * Set when the system constructs the Application, before onCreate, so it is available earlier
     * than appShell.
     */
    private static Application instance;
    /**
     * Class.toString adds the prefix "class ", so the tag reads "class ibr.dev.proapps.AppShell".
     */
    protected static final String TAG = AppShell.class.toString();
    private static AppShell appShell;
    public static final String LANGUAGE = "ar";
    /**
     * Ids of the four channels built in createNotificationChannel. The system keeps user settings
     * per id, so changing an id creates a new channel rather than updating the old one.
     */
    public static final String CHANNEL_ID_1 = "IBR.DEV.VD.CHANNEL_ID_1";
    public static final String CHANNEL_ID_2 = "IBR.DEV.VD.CHANNEL_ID_2";
    public static final String CHANNEL_ID_3 = "IBR.DEV.VD.CHANNEL_ID_3";
    public static final String CHANNEL_ID_4 = "IBR.DEV.VD.CHANNEL_ID_4";

    public AppShell() {
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * The crash handler is installed before super.onCreate, so an exception anywhere later in
     * startup is already recorded. Then appShell, the locale, the RxJava handler and the channels
     * are set up in that order.
     */
    public void onCreate() {
        // Initialize the Application class and remember it
        installUncaughtExceptionHandler();
        super.onCreate();
        appShell = this;
        setupAppLang();
        configureRxJavaErrorHandler();
        createNotificationChannel();

    }

    /**
     * WorkManager initialises itself on demand from this configuration.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // WorkManager's JobScheduler ids start above 1, the id of MyJobService's update check.
        return new androidx.work.Configuration.Builder().setJobSchedulerJobIdRange(1000, 2000).build();
    }

    /**
     * Returns null until onCreate has assigned appShell.
     */
    public static AppShell get() {
        return appShell;
    }

    private void setupAppLang() {
        Locale locale = new Locale(LANGUAGE); // arabic language
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        // Locale.setDefault above changes formatting for the whole process. This call applies the
        // locale to this Application's resources only.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    private void installUncaughtExceptionHandler() {
        // Captured before it is replaced, so the new lambda can chain to whatever handler was
        // installed earlier.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Save the stack trace to the settings and to a debug file, then pass it on

            final String exception = "--------- Last crash: " + DateUtils.dateNow() + "\n" + LogUtils.getStacktrace(e);

            // The trace is written to settings first and then to a file. If either call throws
            // inside the handler, the chained call at the end is never reached.
            RepositoryHelper.getSettingsRepository(this).lastCrash(exception);

            FileUtil.storeDebugFile(exception);

            // Chaining keeps the earlier default handler's behaviour, which runs after the trace
            // has been saved.
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });
    }


    public void onTerminate() {
        super.onTerminate();
    }

    private void configureRxJavaErrorHandler() {
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                // RxJava wraps errors it cannot deliver, so the cause is inspected instead. If
                // that cause is null, no instanceof check below matches and the error reaches the
                // debug log.
                e = e.getCause();
            }
            // Interruptions are dropped without logging.
            if (e instanceof InterruptedException) {
                // ignored
                return;
            }
            // Null-pointer, illegal-argument and, below, illegal-state errors are treated as
            // crashes. They go to the current thread's uncaught handler, which usually ends in the
            // default handler installed above, so they are recorded.
            if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                // forward to the thread's uncaught exception handler
                Objects.requireNonNull(Thread.currentThread().getUncaughtExceptionHandler()).uncaughtException(Thread.currentThread(), e);
                return;
            }
            if (e instanceof IllegalStateException) {
                // forward to the thread's uncaught exception handler
                Objects.requireNonNull(Thread.currentThread().getUncaughtExceptionHandler()).uncaughtException(Thread.currentThread(), e);
                return;
            }
            // Every other error is only logged, and only in debug builds. In release builds it is
            // discarded.
            if (Utils.isDebug()) Log.w(TAG, "Undeliverable exception received, not sure what to do ", e);
        });
    }




    /**
     * Uses instance, so it works as soon as the constructor has run, unlike get.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    // Create notification channel
    void createNotificationChannel() {
        // Create only on API O and later
        if (Utils.isOreoOrLater()) {
            // Names and descriptions are paired by list index, so the four get(i) calls below must
            // follow the order of the adds.
            List<NotificationChannel> listNotificationChannel = new ArrayList<>();
            listNotificationChannel.add(new NotificationChannel(CHANNEL_ID_1, getString(R.string.channel_name_1), NotificationManager.IMPORTANCE_HIGH));
            listNotificationChannel.add(new NotificationChannel(CHANNEL_ID_2, getString(R.string.channel_name_2), NotificationManager.IMPORTANCE_HIGH));
            listNotificationChannel.add(new NotificationChannel(CHANNEL_ID_3, getString(R.string.channel_name_3), NotificationManager.IMPORTANCE_HIGH));
            listNotificationChannel.add(new NotificationChannel(CHANNEL_ID_4, getString(R.string.channel_name_4), NotificationManager.IMPORTANCE_HIGH));
            listNotificationChannel.get(0).setDescription(getString(R.string.channel_desc_1));
            listNotificationChannel.get(1).setDescription(getString(R.string.channel_desc_2));
            listNotificationChannel.get(2).setDescription(getString(R.string.channel_desc_3));
            listNotificationChannel.get(3).setDescription(getString(R.string.channel_desc_4));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes two other channel ids, which this method does not create, before the four
            // are registered.
            notificationManager.deleteNotificationChannel("YouTubedl");
            notificationManager.deleteNotificationChannel("CHANNEL_ID_APP");
            // Creating a channel whose id already exists updates its name and description but
            // keeps the importance the user chose, so repeating this on every launch leaves user
            // choices intact.
            notificationManager.createNotificationChannels(listNotificationChannel);
        }
    }

}
