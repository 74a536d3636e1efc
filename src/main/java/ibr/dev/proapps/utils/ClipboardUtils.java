/*
 * Puts text on the system clipboard as a plain-text clip labelled "VideoDownloader", replacing the
 * current primary clip.
 */
package ibr.dev.proapps.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class ClipboardUtils {

    private ClipboardUtils() {
    }

    public static void copy(Context context, String link) {

        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("VideoDownloader", link));
    }
}
