/*
 * Builds and returns a NotificationChannel from an id, name and importance without registering it.
 */
package ibr.dev.proapps;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void prepare() {
    }
}
