/*
 * String helpers for null and blank checks, byte and speed formatting, clock-style durations, HTML
 * parsing, space normalization, digit conversion, error-report text and random tokens. Every
 * method is static; the only shared values are the KB, MB and GB thresholds that the formatting
 * methods compare against. The percent and size strings pass through use123, so digits formatted
 * under the default locale come out as ASCII digits.
 */
package ibr.dev.proapps.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

@SuppressWarnings({"deprecation", "unused"})
public final class StringUtils {
    // These are binary thresholds: MB is 1048576 bytes and GB is 1073741824 bytes.
    private static final long KB = 1024;
    private static final long MB = KB * KB;
    private static final long GB = KB * MB;
    private static final long B = 1;

    private StringUtils() {
        super();
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    // Returns the input unchanged unless it is null or empty, in which case a fixed English
    // message replaces it.
    public static String fixNullOrEmpty(String str) {
        if (isNullOrEmpty(str)) {
            return "The provided 'str' variable is empty!";
        } else {
            return str;
        }
    }

    /**
     * Check if a String is null, empty or contains only whitespace characters.
     *
     * @param str String to check for content.
     * @return {@code true} if string contains no non-whitespace character, {@code false} otherwise.
     */
    public static boolean isBlank(String str) {
        // Only the five characters accepted by isWhitespace count as blank, so a string holding a
        // vertical tab or a non-breaking space returns false.
        if (StringUtils.isNullOrEmpty(str)) {
            return true;
        }

        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (!isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isWhitespace(int codePoint) {
        // This test is narrower than Character.isWhitespace: any code point outside these five,
        // such as U+000B, is not whitespace here.
        return codePoint == ' ' ||
                codePoint == '\t' ||
                codePoint == '\n' ||
                codePoint == '\f' ||
                codePoint == '\r';
    }

    public static String getPercent(Context context, long download, long downloadSize) {
        // Whole bytes, so a file under 1 KB works too. For example, 524288 of 1048576 bytes gives
        // 524288 * 100 / 1048576 = 50.
        return use123(String.format(context.getString(R.string.get_libs_file_percentage), (download * 100L / downloadSize)));
    }

    // Both sizes go through FormatUtilities.fileSize and then use123, so the result has ASCII
    // digits whatever the locale.
    public static String displaySize(Context context, long download, long downloadSize) {
        return use123(String.format(context.getString(R.string.get_libs_file_download_format), FormatUtilities.fileSize(download), FormatUtilities.fileSize(downloadSize)));
    }

    @SuppressLint("DefaultLocale")
    public static String formatBytes(long speed) {
        Locale loc = Locale.getDefault();
        // Each branch divides by the unit of its range. For example, 1536 is below MB, so it
        // prints 1536 / 1024 = 1.50 kB.
        if (speed < KB) {
            return String.format(loc, "%d B", speed);
        } else if (speed < MB) {
            return String.format(loc, "%.2f kB", speed / 1024f);
        } else if (speed < GB) {
            return String.format(loc, "%.2f MB", speed / 1024f / 1024f);
        } else {
            return String.format(loc, "%.2f GB", speed / 1024f / 1024f / 1024f);
        }
    }

    @SuppressLint("DefaultLocale")
    public static String formatSpeed(float speed) {
        Locale loc = Locale.getDefault();
        // Uses the same ranges as formatBytes but takes a float, and each branch appends its own
        // label. For example, 2048.0 becomes 2.00 followed by the second label.
        if (speed < KB) {
            return String.format(loc, "%.2f " + "ب" + "/" + "ث", speed);
        } else if (speed < MB) {
            return String.format(loc, "%.2f " + "ك.ب" + "/" + "ث", speed / 1024f);
        } else if (speed < GB) {
            return String.format(loc, "%.2f " + "م.ب" + "/" + "ث", speed / 1024f / 1024f);
        } else {
            return String.format(loc, "%.2f " + "ج.ب" + "/" + "ث", speed / 1024f / 1024f / 1024f);
        }
    }

    // Like formatSpeed, but it shows one decimal below the GB range and two at or above it.
    public static String parseSpeed(double download) {
        if (download < KB) {
            return (String.format(Locale.getDefault(), "%.1f " + "ب" + "/" + "ث", download));
        } else if (download < MB) {
            return (String.format(Locale.getDefault(), "%.1f " + "ك.ب" + "/" + "ث", download / 1024));
        } else if (download < GB) {
            return (String.format(Locale.getDefault(), "%.1f " + "م.ب" + "/" + "ث", download / 1024 / 1024));
        } else {
            return (String.format(Locale.getDefault(), "%.2f " + "ج.ب" + "/" + "ث", download / 1024 / 1024 / 1024));
        }
    }

    /**
     * Adding 0 before the number if less than 10.
     */
    private static String pad(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    // Minutes and seconds are zero-padded; for example, 125 gives "02:05", 45 gives "00:45" and
    // 3605 gives "01:00:05".
    public static String stringifySeconds(long seconds) {
        // floorDiv splits the total into hours, then minutes from the remainder, then the leftover
        // seconds.
        int h = (int) Math.floorDiv(seconds, 3600);
        int m = (int) Math.floorDiv(seconds - (h * 3600L), 60);
        int s = (int) (seconds - (h * 3600) - m * 60);

        StringBuilder str = new StringBuilder();
        // Hours appear only when nonzero, and with no whole minute the output still starts with
        // "00:".
        if (h >= 1 || m >= 1) {
            if (h > 0) {
                str.append(pad(h)).append(":");
            }
            str.append(pad(m)).append(":");
        } else {
            str.append("00:");
        }
        str.append(pad(s));
        return str.toString();
    }

    @SuppressWarnings({"deprecation"})
    public static Spanned htmlView(String string) {
        // When Utils.isNOrLater() is true, this uses the two-argument fromHtml with legacy mode;
        // otherwise it uses the deprecated single-argument form.
        if (Utils.isNOrLater()) {
            return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(string);
        }
    }

    // Returns false for a null or empty haystack or needle, so an empty needle never matches even
    // though String.contains would return true.
    public static boolean isContains(String haystack, String needle) {
        return !isNullOrEmpty(haystack) && !isNullOrEmpty(needle) && haystack.contains(needle);
    }

    /**
     * Normalize spaces in a string.<br>
     * Collapses runs of whitespace into a single space, turns non-breaking
     * spaces into plain spaces and strips leading and trailing spaces.
     *
     * @param s the string to normalize
     * @return the normalized string
     */
    public static String normalizeSpace(String s) {
        // Null and empty input come back exactly as given.
        if (org.apache.commons.lang3.StringUtils.isEmpty(s)) {
            return s;
        }
        int size = s.length();
        char[] newChars = new char[size];
        int count = 0;
        boolean whiteSpace = true;
        boolean isFirst = true;
        char space = " ".charAt(0);
        int c;
        for (int i = 0; i < size; i++) {
            c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                // A whitespace run writes one space at its first character, and none before the
                // first non-space character, so leading whitespace is dropped.
                if (!whiteSpace && !isFirst) {
                    newChars[count++] = space;
                }
                whiteSpace = true;
            } else {
                // Character.isWhitespace is false for U+00A0, so it reaches this branch, becomes a
                // plain space and is kept as content, without merging with neighbouring
                // whitespace. The final trim removes such spaces at either end.
                if (c == '\u00a0') {
                    c = ' ';
                }
                newChars[count++] = (char) c;
                whiteSpace = false;
                isFirst = false;
            }
        }
        // Every character was whitespace.
        if (isFirst) {
            return "";
        }
        // Input ending in whitespace leaves one trailing space written, and count - 1 drops it.
        // For example, "  a \t b  " yields "a b".
        return new String(newChars, 0, whiteSpace ? count - 1 : count).trim();
    }

    /**
     * Replaces Arabic-Indic digits with ASCII digits.
     */
    public static String use123(String str) {
        StringBuilder b = new StringBuilder();
        for (char c : str.toCharArray()) {
            String tmp;
            // Code points 1632 to 1641 map to 48 to 57 by subtracting 1584; for example, 1637
            // becomes 53, the digit 5. Other characters are copied as they are.
            if (c >= 1632 && c <= 1641) {
                tmp = String.valueOf((char) (c - 1584));
            } else {
                tmp = String.valueOf(c);
            }
            b.append(tmp);
        }
        return b.toString();
    }

    public static String errorReport() {
        // The header carries a fixed app version literal rather than the installed version from
        // VersionUtils, followed by device fields from Build and CPUtils.
        return "إصدار التطبيق: 2.5.1 [مستقر]" +
                "\nإصدار أندرويد: Android " + Build.VERSION.RELEASE +
                "\nالشركة \u0627\u0644\u0645\u064f\u0635\u0646\u0651\u064e\u0639\u0629 للجهاز: " + Build.MANUFACTURER +
                "\nطراز الجهاز: " + Build.MODEL +
                "\nنوع النسخة المثبتة: " + CPUtils.determineArchName() +
                "\n---------- يرجى كتابة الرسالة في الأسفل ----------\n";
    }

    // English counterpart of the no-argument report, with the given message placed between two
    // separator lines.
    public static String errorReport(final String errorMessage) {
        return "App Version: 2.5.1 [stable]" +
                "\nAndroid Version: Android " + Build.VERSION.RELEASE +
                "\nDevice Manufacturer: " + Build.MANUFACTURER +
                "\nDevice Model: " + Build.MODEL +
                "\nDevice ABIS: " + CPUtils.determineArchName() +
                "\n---------- The last error message ----------\n" + errorMessage + "\n---------- Add your message below ----------\n";
    }

    public static String getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890abcdefghijklmnopqrstuvwxyz";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        // Builds an 11-character token. Each character is picked by scaling a float in [0, 1) by
        // the length of the 62-character alphabet.
        while (salt.length() < 11) {
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }
}
