package ibr.dev.proapps.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class WorkerUtils {

    private static final String TAG = "WorkerUtils";
    /**
     * The pause each worker takes before it starts its job.
     */
    private static final long SLEEP_MILLIS = 1000L;

    private WorkerUtils() {
    }

    /**
     * Queues UpdateWorker once under the unique name; it runs when a network is connected. KEEP
     * ignores a second request while the first is still queued or running.
     */
    public static void updaterWork(@NonNull Context context, @NonNull String name) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Queues PrayerWorker as unique periodic work under the name: once a day, the first run at the
     * next hour:minute, when a network is connected. KEEP leaves an existing schedule as it is.
     */
    public static void scheduleWork(@NonNull Context context, @NonNull String name, int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, hour);
        due.set(Calendar.MINUTE, minute);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        if (!due.after(now)) due.add(Calendar.DAY_OF_MONTH, 1);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PrayerWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .setInitialDelay(due.getTimeInMillis() - now.getTimeInMillis(), TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * True when unique work of that name is enqueued or running. A failed lookup counts as not
     * running.
     */
    public static boolean isWorkRunning(@NonNull Context context, @NonNull String name) {
        try {
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) {
                    return true;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.d(TAG, "error => " + e.getMessage());
        }
        return false;
    }

    /**
     * Blocks the calling worker thread; an interrupt only ends the pause early.
     */
    public static void sleep() {
        try {
            Thread.sleep(SLEEP_MILLIS);
        } catch (InterruptedException e) {
            Log.d(TAG, "sleep interrupted => " + e.getMessage());
        }
    }
}
