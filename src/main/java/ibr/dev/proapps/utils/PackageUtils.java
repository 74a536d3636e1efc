/*
 * Wraps PackageManager lookups and a data wipe for the running app, all reached through the shared
 * context from AppShell.getContext(). The install-state checks read the app's own PackageInfo and
 * compare its first-install and last-update timestamps, so they tell a fresh install from one that
 * replaced an earlier version. Lookup failures are swallowed and turned into fixed defaults rather
 * than thrown.
 */
package ibr.dev.proapps.utils;

import android.content.pm.PackageManager;
import android.util.Log;

import ibr.dev.proapps.AppShell;

import java.io.File;

public final class PackageUtils {

    private PackageUtils() {}

    /**
     * Any package name that PackageManager cannot resolve yields false; GET_ACTIVITIES only asks
     * for extra detail, which is not used here.
     */
    public static boolean isInstalled(String packageName) {
        try {
            AppShell.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    private static final String TAG = PackageUtils.class.getSimpleName();

    /**
     * Deletes FileUtil.libsDir() first, then runs "pm clear" on the app's own package through
     * Runtime.exec without waiting for the process, so any exception from either step is only
     * logged.
     */
    public static void clearAppData() {
        try {
            final File dataDir = FileUtil.libsDir();
            if (dataDir.exists()) {
                FileUtil.deleteRecursive(dataDir);
            }
            final String packageName = AppShell.getContext().getApplicationContext().getPackageName();
            Runtime.getRuntime().exec("pm clear "+packageName);
        } catch (final Exception e) {
            Log.d(TAG, "Exception => "+e);
        }
    }

    /**
     * True when the two timestamps are equal, meaning the package was never updated; if the lookup
     * fails the default stays true.
     */
    public static boolean isFirstInstall() {
        boolean ret = true;
        try {
            final long firstInstallTime = AppShell.getContext().getPackageManager().getPackageInfo(AppShell.getContext().getPackageName(), 0).firstInstallTime;
            final long lastUpdateTime = AppShell.getContext().getPackageManager().getPackageInfo(AppShell.getContext().getPackageName(), 0).lastUpdateTime;
            ret = firstInstallTime == lastUpdateTime;
        } catch (final PackageManager.NameNotFoundException ex) {}
        return ret;
    }

    /**
     * The inverse of isFirstInstall, but the failure default is false, so both can return the same
     * value only when the lookup fails.
     */
    public static boolean isInstallFromUpdate() {
        boolean ret = false;
        try {
            final long firstInstallTime = AppShell.getContext().getPackageManager().getPackageInfo(AppShell.getContext().getPackageName(), 0).firstInstallTime;
            final long lastUpdateTime = AppShell.getContext().getPackageManager().getPackageInfo(AppShell.getContext().getPackageName(), 0).lastUpdateTime;
            ret = firstInstallTime != lastUpdateTime;
        } catch (final PackageManager.NameNotFoundException ex) {}
        return ret;
    }

    /**
     * Milliseconds since the epoch, or 0 if the package info cannot be read.
     */
    public static long getFirstInstallTime() {
        long firstInstallTime = 0L;
        try {
            firstInstallTime = AppShell.getContext().getPackageManager().getPackageInfo(AppShell.getContext().getPackageName(), 0).firstInstallTime;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Exception => "+e);
        }
        return firstInstallTime;
    }

    public static long getLastUpdateTime() {
        long lastUpdateTime = 0L;
        try {
            lastUpdateTime = AppShell.getContext().getPackageManager().getPackageInfo(AppShell.getContext().getPackageName(), 0).lastUpdateTime;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Exception => "+e);
        }
        return lastUpdateTime;
    }
}
