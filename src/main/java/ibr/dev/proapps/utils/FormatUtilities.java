/*
 * Turns a byte count into a short human-readable size, with English unit labels from remoteSize
 * and Arabic ones from fileSize. Both pass the result through StringUtils.use123.
 */
package ibr.dev.proapps.utils;

import java.util.Locale;

public final class FormatUtilities {

  private static final String TAG = "ShareUtils";

  private FormatUtilities() {}

  public static String remoteSize(long remoteSize) {
    Locale locale = Locale.getDefault();
    // Uses binary thresholds. Below 1024 it prints whole bytes; 1536 gives 1536/1024.0 = 1.50,
    // shown as "1.50 kB". MB starts at 1048576 and GB at 1073741824. The default locale picks the
    // decimal separator.
    return remoteSize < 1024 ? StringUtils.use123(String.format(locale, "%d B", remoteSize)) :
      remoteSize < 1048576 ? StringUtils.use123(String.format(locale, "%.2f kB", remoteSize / 1024.0)) :
        remoteSize < 1073741824
          ? StringUtils.use123(String.format(locale, "%.2f MB", remoteSize / 1024.0 / 1024.0))
          : StringUtils.use123(String.format(locale, "%.2f GB", remoteSize / 1024.0 / 1024.0 / 1024.0));
  }

  public static String fileSize(long remoteSize) {
    Locale locale = Locale.getDefault();
    return remoteSize < 1024 ? StringUtils.use123(String.format(locale, "%d بايت", remoteSize)) :
      remoteSize < 1048576 ? StringUtils.use123(String.format(locale, "%.2f ك.ب", remoteSize / 1024.0)) :
        remoteSize < 1073741824
          ? StringUtils.use123(String.format(locale, "%.2f م.ب", remoteSize / 1024.0 / 1024.0))
          : StringUtils.use123(String.format(locale, "%.2f ج.ب", remoteSize / 1024.0 / 1024.0 / 1024.0));
  }
}
