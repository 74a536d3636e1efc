package ibr.dev.proapps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.settings.RepositoryHelper;

/**
 * Handles the Cancel action of a download notification: stops the process registered under the
 * "pid" extra (the worker's tag).
 */
public class CancelNotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_CANCEL = "ibr.dev.proapps.action.CANCEL_DOWNLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_CANCEL.equals(intent.getAction())) return;
        String pid = intent.getStringExtra("pid");
        // Recorded before the process is stopped, so the worker already sees it when execute
        // fails and reports a cancel instead of an error.
        RepositoryHelper.getSettingsRepository(context).isCanceled(pid);
        YouTubeDL.getInstance().destroyProcessById(pid);
    }
}
