package ibr.dev.proapps.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibr.dev.proapps.PrayerUI;
import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.PrayerUtils;

/**
 * The daily prayer sync that WorkerUtils.scheduleWork queues. Each run fetches the day's Hijri date
 * and the chosen city's times the way PrayerUI does and stores them in the same settings, so
 * PrayerUI opens on them without a fetch that day. With hijriNotify on, the Hijri date is posted
 * as a notification that opens PrayerUI.
 */
public class PrayerWorker extends Worker {
    private static final String TAG = "PrayerWorker";
    private static final int HIJRI_NOTIFY = 106;

    public PrayerWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork for daily prayer times...");
        WorkerUtils.sleep();
        Context context = getApplicationContext();
        SettingsRepository repository = RepositoryHelper.getSettingsRepository(context);
        try {
            String hijriDate = PrayerUtils.hijriDate(context, PrayerUtils.fetchHijriJson());
            PrayerUtils.saveData(repository, PrayerUtils.parseTime(PrayerUtils.fetchTimes(repository.prayerCity()), hijriDate), hijriDate);
            if (repository.hijriNotify()) {
                Utils.displayNotify(context, HIJRI_NOTIFY, "IBR.DEV.VD.CHANNEL_ID_3",
                        context.getString(R.string.hijri_notify_title), hijriDate, 0, PrayerUI.class);
            }
        } catch (Exception e) {
            // A failed fetch or parse stores nothing; the next day's run tries again.
            Log.d(TAG, "Error => " + e.getMessage());
            return Result.failure();
        }
        return Result.success();
    }
}
