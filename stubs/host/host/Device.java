package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.settings.RepositoryHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * Stand-in for what an installer, the system and the user set around the app on a device, with
 * Robolectric as the app's host here: the stand-in servers (stubs/server.py) running, the native
 * library folder (stubs/native), all-files access and the notification grant, a connected network,
 * the public folders inside the external storage, the media scanner (MediaProvider), a mail app
 * for mailto: links, the app's own services answering binds, and the job scheduler starting the
 * jobs that fall due as time passes. Used by the start (Start) and the tests.
 */
public final class Device {

    public static final File ROOT = new File(System.getProperty("user.dir"));
    public static final File STATE = new File(ROOT, "target/stubs");
    private static Process servers;

    private Device() {
    }

    /**
     * Sets up the device around the application Robolectric created from the manifest.
     */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        // A new app process starts with fresh statics, where Robolectric keeps a former test's: the
        // settings singleton, FileProvider's roots, WorkManager, a shown snackbar, and YouTubeDL's
        // state (once an init still running ends).
        ReflectionHelpers.setStaticField(RepositoryHelper.class, "settingsRepo", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Device.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        synchronized (YouTubeDL.getInstance()) {
            YouTubeDL.initialized = false;
        }
        servers();
        app.getApplicationInfo().nativeLibraryDir = new File(ROOT, "stubs/native/lib/arm").getAbsolutePath();
        ShadowEnvironment.addExternalDir("emulated");
        // On a device the public folders (Download, ...) lie in the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        storageAccess(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(true, true);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        MediaProvider.SCANNED.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        bindServices(app);
        return app;
    }

    /**
     * Whether the user has granted the app all-files access.
     */
    public static void storageAccess(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The active network: none, mobile data or Wi-Fi.
     */
    public static void network(boolean connected, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), connected ? caps : null);
    }

    /**
     * The system creates a bound service on bindService; Robolectric answers binds only with what it
     * is told, so each of the app's services is created and its binder handed over.
     */
    private static void bindServices(Application app) {
        try {
            ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                if (Manifest.permission.BIND_JOB_SERVICE.equals(info.permission)) continue;
                Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
                Service service = Robolectric.buildService(type, intent).create().get();
                IBinder binder = service.onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Time passes: the device's clock (Robolectric's; java.util's Date and Calendar keep the real
     * one) moves on by that many minutes, and the system starts each pending job due by then (its
     * delay or period counted from now) whose network is there: its JobService is created, bound
     * and handed the job's id and extras; a one-off job leaves the list. Robolectric's JobScheduler
     * keeps the jobs but runs none.
     */
    public static void later(long minutes) {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        boolean online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo() != null;
        Duration span = Duration.ofMinutes(minutes);
        ShadowSystemClock.advanceBy(span);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            long due = job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis();
            if (due > span.toMillis() || (job.getRequiredNetwork() != null && !online)) continue;
            if (!job.isPeriodic()) scheduler.cancel(job.getId());
            Intent intent = new Intent().setComponent(job.getService());
            try {
                JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class), intent).create().get();
                service.onBind(intent);
                System.out.println("== job " + job.getId() + " started: " + job.getService().getShortClassName());
                service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts stubs/server.py on the address of the hosts file unless something answers there.
     */
    public static synchronized void servers() {
        try {
            String address = Files.readAllLines(new File(STATE, "hosts").toPath()).get(0).split("\\s+")[0];
            if (servers == null && !answers(address)) {
                servers = new ProcessBuilder("python3", new File(ROOT, "stubs/server.py").getPath(), "serve", STATE.getPath())
                        .inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
                for (int i = 0; i < 100 && !answers(address); i++) Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers: " + e, e);
        }
    }

    private static boolean answers(String address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lets the main looper run, with its clock following real time, while background threads
     * (Rx, WorkManager, processes) work.
     */
    public static void run(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
