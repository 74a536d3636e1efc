/*
 * Reports version information: the app's own version code and name from the package manager,
 * another package's version code, and versions of Python modules read from their source files
 * under the site-packages directory. libraryVersion maps a library name to one of the per-module
 * readers. Each reader checks that its file exists, reads it with FileUtil.readFile and extracts
 * the quoted value with a pattern through RegexUtils.regexMulti; a missing file yields "unset".
 */
package ibr.dev.proapps.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ibr.dev.proapps.AppShell;

import java.io.File;

public final class VersionUtils {
    public final static String PYTHON_VERSION = "3.11.9";
    public final static String FFMPEG_VERSION = "7.0";
    public final static String YT_DLP_FORCE_VERSION = "";

    private VersionUtils() {
        super();
    }

    /**
     * Looks up the app's own package through AppShell.getContext() rather than a parameter; a
     * missing package or null info gives 0. versionCode is the int field the platform deprecated
     * in favour of a long version code.
     */
    public static int getVersionCode() {
        PackageManager manager = AppShell.getContext().getPackageManager();
        int version;
        try {
            PackageInfo info = manager.getPackageInfo(AppShell.getContext().getPackageName(), 0);
            if (info == null) {
                version = 0;
            } else {
                version = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
        }
        return version;
    }

    /**
     * Same lookup as getVersionCode, falling back to "1.0" when the package info is missing.
     */
    public static String getVersionName() {
        PackageManager manager = AppShell.getContext().getPackageManager();
        String version;
        try {
            PackageInfo info = manager.getPackageInfo(AppShell.getContext().getPackageName(), 0);
            if (info == null) {
                version = "1.0";
            } else {
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = "1.0";
        }
        return version;
    }

    /**
     * Returns the version code of any package by name. It gives 0 when the package is not found,
     * the same value as a null info.
     */
    public static int getVersionCode(String packageName) {
        PackageManager manager = AppShell.getContext().getPackageManager();
        int version;
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            if (info == null) {
                version = 0;
            } else {
                version = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
        }
        return version;
    }

    public static String libraryVersion(Context context, String library) {
        String version;
        // Keys are distribution names, which are spelled differently from the paths the readers
        // open; for example, yt-dlp reads yt_dlp/version.py. Any other name gives "unset", the
        // same value a reader returns when its file is absent.
        switch (library) {
            case "yt-dlp":
                version = dlpVersion(context);
                break;
            case "speedtest-cli":
                version = speedtestVersion(context);
                break;
            case "gallery-dl":
                version = dlgVersion(context);
                break;
            case "requests":
                version = requestsVersion(context);
                break;
            case "charset-normalizer":
                version = charsetVersion(context);
                break;
            case "urllib3":
                version = urllib3Version(context);
                break;
            case "idna":
                version = idnaVersion(context);
                break;
            case "mutagen":
                version = mutagenVersion(context);
                break;
            case "certifi":
                version = certifiVersion(context);
                break;
            case "websockets":
                version = websocketsVersion(context);
                break;
            default:
                version = "unset";
                break;

        }
        return version;
    }

    public static String dlpVersion(Context context) {
        File module = FileUtil.sitePackagesDir(context, "yt_dlp/version.py");
        String dlpVersion;
        if (module.exists()) {
            // The pattern expects single quotes, as do the speedtest and idna readers, while the
            // other readers expect double quotes; each pattern matches only its own quote style.
            dlpVersion = RegexUtils.regexMulti(FileUtil.readFile(module), "__version__ = '(.*?)'");
        } else {
            dlpVersion = "unset";
        }
        return dlpVersion;
    }

    public static String dlgVersion(Context context) {
        File module = FileUtil.sitePackagesDir(context, "gallery_dl/version.py");
        String gdlVersion;
        if (module.exists()) {
            gdlVersion = RegexUtils.regexMulti(FileUtil.readFile(module), "__version__ = \"(.*?)\"");
        } else {
            gdlVersion = "unset";
        }
        return gdlVersion;
    }

    public static String mutagenVersion(Context context) {
        File init = FileUtil.sitePackagesDir(context, "mutagen/__init__.py");
        String mutagenVersion;
        if (init.exists()) {
            // Parentheses become double quotes and commas become dots, so a tuple literal can be
            // matched like a string. For example, version = (1, 47, 0) turns into version = "1.
            // 47. 0", and stripping whitespace gives 1.47.0.
            String version = FileUtil.readFile(init).replaceAll("\\(", "\"").replaceAll("\\)", "\"").replaceAll(",", ".");
            mutagenVersion = RegexUtils.regexMulti(version, "version = \"(.*?)\"").replaceAll("\\s", "");
        } else {
            mutagenVersion = "unset";
        }
        return mutagenVersion;
    }

    public static String charsetVersion(Context context) {
        File version = FileUtil.sitePackagesDir(context, "charset_normalizer/version.py");
        String charsetVersion;
        if (version.exists()) {
            charsetVersion = RegexUtils.regexMulti(FileUtil.readFile(version), "__version__ = \"(.*?)\"");
        } else {
            charsetVersion = "unset";
        }
        return charsetVersion;
    }

    public static String websocketsVersion(Context context) {
        File version = FileUtil.sitePackagesDir(context, "websockets/version.py");
        String websocketsVersion;
        if (version.exists()) {
            // This reader takes the value assigned to commit rather than __version__.
            websocketsVersion = RegexUtils.regexMulti(FileUtil.readFile(version), "commit = \"(.*?)\"");
        } else {
            websocketsVersion = "unset";
        }
        return websocketsVersion;
    }

    public static String certifiVersion(Context context) {
        File init = FileUtil.sitePackagesDir(context, "certifi/__init__.py");
        String certifiVersion;
        if (init.exists()) {
            certifiVersion = RegexUtils.regexMulti(FileUtil.readFile(init), "__version__ = \"(.*?)\"");
        } else {
            certifiVersion = "unset";
        }
        return certifiVersion;
    }

    public static String idnaVersion(Context context) {
        // For idna, the version is read from package_data.py rather than a version module.
        File data = FileUtil.sitePackagesDir(context, "idna/package_data.py");
        String idnaVersion;
        if (data.exists()) {
            idnaVersion = RegexUtils.regexMulti(FileUtil.readFile(data), "__version__ = \'(.*?)\'");
        } else {
            idnaVersion = "unset";
        }
        return idnaVersion;
    }

    public static String urllib3Version(Context context) {
        File version = FileUtil.sitePackagesDir(context, "urllib3/_version.py");
        String urllib3Version;
        if (version.exists()) {
            urllib3Version = RegexUtils.regexMulti(FileUtil.readFile(version), "__version__ = \"(.*?)\"");
        } else {
            urllib3Version = "unset";
        }
        return urllib3Version;
    }

    public static String requestsVersion(Context context) {
        File version = FileUtil.sitePackagesDir(context, "requests/__version__.py");
        String requestsVersion;
        if (version.exists()) {
            requestsVersion = RegexUtils.regexMulti(FileUtil.readFile(version), "__version__ = \"(.*?)\"");
        } else {
            requestsVersion = "unset";
        }
        return requestsVersion;
    }

    public static String speedtestVersion(Context context) {
        // speedtest is read as a single module file at the top of site-packages, not from a
        // package directory.
        File module = FileUtil.sitePackagesDir(context, "speedtest.py");
        String stVersion;
        if (module.exists()) {
            stVersion = RegexUtils.regexMulti(FileUtil.readFile(module), "__version__ = '(.*?)'");
        } else {
            stVersion = "unset";
        }
        return stVersion;
    }
}
