/*
 * Picks the device's CPU architecture name and turns it into download URLs and archive names for
 * the bundled python and ffmpeg libraries and for per-ABI update APKs. determineArchName walks
 * Build.SUPPORTED_ABIS in the platform's order and feeds pythonFileName, ffmpegFileName, libsUrls
 * and libraryName, so all of them throw its RuntimeException when no listed ABI is recognised.
 * apksUrls walks the same list on its own and falls back to a universal URL instead of throwing.
 */
package ibr.dev.proapps.utils;

import android.os.Build;

import java.util.Arrays;

public final class CPUtils {

    private CPUtils() {
    }

    public static String nativeDir() {
        return RegexUtils.getNativeDir();
    }

    /**
     * The first recognised ABI decides and unknown entries are skipped. On a 64-bit ABI the 32-bit
     * name is returned when nativeDir() equals exactly "arm" or "x86": with SUPPORTED_ABIS
     * [arm64-v8a, armeabi-v7a], nativeDir() "arm" gives "arm" and any other value gives "arm64".
     */
    public static String determineArchName() {
        String archName = nativeDir();
        for (String androidArch : Build.SUPPORTED_ABIS) {
            switch (androidArch) {
                case "arm64-v8a":
                    if (archName.equals("arm")) {
                        return "arm";
                    } else {
                        return "arm64";
                    }
                case "armeabi-v7a":
                    return "arm";
                case "x86_64":
                    if (archName.equals("x86")) {
                        return "x86";
                    } else {
                        return "x86_64";
                    }
                case "x86":
                    return "x86";
            }
        }
        throw new RuntimeException("Unable to determine arch from Build.SUPPORTED_ABIS =  " + Arrays.toString(Build.SUPPORTED_ABIS));
    }

    /**
     * determineArchName only returns these four names, so this yields true or lets its exception
     * through.
     */
    public static boolean isCpuSupported() {
        return determineArchName().equals("arm64") || determineArchName().equals("arm") || determineArchName().equals("x86_64") || determineArchName().equals("x86");
    }

    public static String abi() {
        if (Build.SUPPORTED_64_BIT_ABIS.length == 0)
            return "is 32bit";
        return "is 64bit";
    }

    /**
     * nativeDir() is not consulted, so a 64-bit ABI always gets its 64-bit APK URL here even when
     * determineArchName reports the 32-bit name.
     */
    public static String apksUrls() {
        for (String androidArch : Build.SUPPORTED_ABIS) {
            switch (androidArch) {
                case "arm64-v8a":
                    return Const.AARCH64_RELEASE_URL;
                case "armeabi-v7a":
                    return Const.ARM_RELEASE_URL;
                case "x86_64":
                    return Const.X86_64_RELEASE_URL;
                case "x86":
                    return Const.I686_RELEASE_URL;
            }
        }
        return Const.UNIVERSAL_RELEASE_URL;
    }

    public static String libUrl(String libraryName, String version, String file) {

        return String.format(Const.BASE_URL_LIBS, libraryName, version, file);
    }

    public static String[] libsUrls() {

        return new String[]{
                libUrl("python", "3.11.9", pythonFileName()),
                libUrl("ffmpeg", "7.0", ffmpegFileName())
        };
    }

    public static String pythonFile() {

        return Const.PYTHON_FILE_NAME;
    }

    public static String ffmpegFile() {

        return Const.FFMPEG_FILE_NAME;
    }

    public static String pythonFileName() {

        return String.format(Const.LIB_PYTHON_FILE, CPUtils.determineArchName());
    }

    public static String ffmpegFileName() {

        return String.format(Const.LIB_FFMPEG_FILE, CPUtils.determineArchName());
    }

    /**
     * Maps the arch-named archive, such as "python_arm64.zip", to the version-named one,
     * "python_3.11.9.zip". Any other name comes back unchanged.
     */
    public static String libraryName(String fileName) {

        if (fileName.equals(pythonFileName())) fileName = pythonFile();
        else if (fileName.equals(ffmpegFileName())) fileName = ffmpegFile();

        return fileName;
    }

    public static String releaseApkUrl() {

        return "https://www.vd-app.example/app/updates/universal.apk";
    }
}
