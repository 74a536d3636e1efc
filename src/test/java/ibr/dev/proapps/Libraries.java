package ibr.dev.proapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.Device;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileUtil;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import sun.misc.Unsafe;

/**
 * For the link downloader's tests: the device as Main leaves it once GetLibs has saved the
 * archives (YouTubeDL.init unpacked, isInitLibs set), and waits for what the user then sees.
 */
final class Libraries {

    private Libraries() {
    }

    static void setUp(Context context) throws Exception {
        Files.copy(new File(Device.STATE, "libs/python.zip").toPath(), new File(FileUtil.libsDir(), Const.PYTHON_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(Device.STATE, "libs/ffmpeg.zip").toPath(), new File(FileUtil.libsDir(), Const.FFMPEG_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A new device: the earlier test's process state does not carry over.
        YouTubeDL.initialized = false;
        YouTubeDL.getInstance().init(context);
        RepositoryHelper.getSettingsRepository(context).isInitLibs(true);
    }

    /**
     * Utils reads the release once: sets it, as a device of that release reports it.
     */
    static void release(int version) throws Exception {
        Field field = Utils.class.getDeclaredField("VERSION_CODE");
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        unsafe.putInt(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), version);
    }

    /**
     * Lets the app run until the value shows up (at most a minute).
     */
    static <T> T until(Supplier<T> value) {
        for (int i = 0; i < 300; i++) {
            T found = value.get();
            if (found != null) return found;
            Device.run(200);
        }
        throw new AssertionError("not seen within a minute");
    }

    /**
     * The shown view of the screen whose text begins with that text, or null.
     */
    static View shown(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView t && t.getText().toString().startsWith(text)) return view;
        for (int i = 0; view instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View found = find(g.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The link of the latest request to the system download manager, or null.
     */
    static String lastDownload(Context context) {
        try (Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query())) {
            String link = null;
            while (c.moveToNext()) link = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
            return link;
        }
    }

    /**
     * The text of the latest toast (the app's toasts carry their own view).
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.md_toast_text)).getText().toString();
    }

    /**
     * The notification with that title, or null.
     */
    static Notification notification(Context context, String title) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }
}
