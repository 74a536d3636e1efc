package ibr.dev.proapps.model;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import ibr.dev.proapps.BuildConfig;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.utils.CPUtils;

/**
 * The device and app facts that ParseMedia.debugInfo appends to every report and mail. The labels
 * follow StringUtils.errorReport(String), the English report for the developer.
 */
public class DeviceInfo {

    private final String appVersion;
    private final String androidVersion;
    private final String manufacturer;
    private final String model;
    private final String arch;
    private final String userName;

    public DeviceInfo(@NonNull Context context) {
        appVersion = BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        androidVersion = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        arch = CPUtils.determineArchName();
        userName = Utils.userName(context);
    }

    /**
     * One fact per line, separated by "<br />" as in the mail bodies built by Utils.
     */
    public String toHtml() {
        return "App Version: " + appVersion +
                "<br />Android Version: " + androidVersion +
                "<br />Device Manufacturer: " + manufacturer +
                "<br />Device Model: " + model +
                "<br />Device ABIS: " + arch +
                "<br />User: " + userName;
    }
}
