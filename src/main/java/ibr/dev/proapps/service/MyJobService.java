package ibr.dev.proapps.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import ibr.dev.proapps.CheckUpdates;

/**
 * Periodic background update check. Main schedules it when no pending job has id 1.
 */
public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";
    /**
     * Main.isJobServiceOn looks for this id.
     */
    public static final int JOB_ID = 1;

    /**
     * Replaces any job with the same id. The job needs a network and is kept across reboots.
     */
    public static void schedule(Context context, long periodMs) {
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(periodMs)
                .setPersisted(true)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = scheduler.schedule(jobInfo);
        Log.d(TAG, "schedule => " + (result == JobScheduler.RESULT_SUCCESS));
    }

    /**
     * CheckUpdates fetches on its own thread and handles the reply on the main thread, so the job
     * is finished (false) once the check is started. The application context outlives this
     * service, which may be destroyed before the reply arrives.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob => " + params.getJobId());
        new CheckUpdates(getApplicationContext()).check();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
