/*
 * Runs one download as a WorkManager job. It reads the tag, URL, extension, title, format,
 * extractor and cookies flag from the input data, builds a YoutubeDLRequest through req, and runs
 * it with YouTubeDL, turning each output line into a progress value and an updated notification.
 * The job is made foreground with a notification under notifyId, which mNotify then keeps
 * replacing. The completion and error notifications use notifyId + 1, so they remain separate from
 * the progress one. A failure is reported as a cancel or an error by comparing the tag with the
 * one held in the settings repository.
 */
package ibr.dev.proapps.worker;

import android.Manifest.permission;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibr.dev.proapps.Main;
import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.dlp.YoutubeDLException;
import ibr.dev.proapps.dlp.YoutubeDLRequest;
import ibr.dev.proapps.receivers.CancelNotificationReceiver;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.RegexUtils;
import ibr.dev.proapps.utils.SingleMediaScanner;
import ibr.dev.proapps.utils.StringUtils;

import java.io.File;

public class DLPWorker extends Worker {
    private static final String TAG = "DLPWorker";
    /**
     * Derived from the work request's UUID, so each job gets its own id. The same value is also
     * the request code of the cancel PendingIntent.
     */
    private final int notifyId = this.getId().hashCode();

    public DLPWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork for download videos or files...");
        Context context = getApplicationContext();
        SettingsRepository repository = RepositoryHelper.getSettingsRepository(getApplicationContext());
        WorkerUtils.sleep();
        Data data = getInputData();
        String tag = data.getString("tag");
        String url = data.getString("url");
        String ext = data.getString("ext");
        String title = data.getString("title");
        String format = data.getString("format");
        // Only a missing format falls back to "best". An empty string stays empty and fails the
        // check below.
        if (format == null) format = "best";
        String extractor = data.getString("extractor");
        boolean cookies = data.getBoolean("cookies", false);
        // Any missing or empty input ends the job as a failure before the foreground notification
        // is set up.
        if (StringUtils.isNullOrEmpty(tag)
                || StringUtils.isNullOrEmpty(url)
                || StringUtils.isNullOrEmpty(ext)
                || StringUtils.isNullOrEmpty(title)
                || StringUtils.isNullOrEmpty(format)
                || StringUtils.isNullOrEmpty(extractor)) return Result.failure();
        final String CHANNEL_ID = "IBR.DEV.VD.CHANNEL_ID_3";
        // Stores this job's tag in the settings repository before the download starts.
        repository.lastWorkerTag(tag);
        // Mark the Worker as important
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.checking))
                .setContentText(title)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Later mNotify calls post under this same notifyId, so they update this foreground
        // notification instead of adding another.
        setForegroundAsync(new ForegroundInfo(notifyId, builder.build()));
        YoutubeDLRequest request = req(context, url, title, ext, format, extractor, cookies);
        try {
            // The path is built from the requested extension, following the dir/title.%(ext)s
            // template that req passes with -o. For example, title "clip" and ext "mp4" give
            // clip.mp4 in FileUtil.downloadDir().
            File fileDestination = new File(FileUtil.downloadDir(), title.concat(".").concat(ext));
            // execute returns only after the download ends. The callback runs for each output line
            // and publishes the parsed progress both as WorkManager progress data and in the
            // notification.
            YouTubeDL.getInstance().execute(request, Const.SERVICE_YOUTUBE, line -> {
                int progress = (int) RegexUtils.getProgress(line);
                setProgressAsync(new Data.Builder().putInt("progress", progress).build());
                mNotify(title, StringUtils.normalizeSpace(line), progress, tag);
            }, tag);
            String path = fileDestination.getAbsolutePath();
            mNotifyDone(title, path);
            // This runs after execute has returned, so the modification time is the completion
            // time.
            fileDestination.setLastModified(System.currentTimeMillis());
            new SingleMediaScanner(context, path);
            Utils.count(context, false);
            return Result.success();
        } catch (YoutubeDLException | InterruptedException error) {
            Log.d(TAG, "error => " + error.getMessage());
            String message;
            // repository.isCanceled() holds the tag of a cancelled download. If it equals this
            // job's tag, the error came from a user cancel: the message changes and the report
            // below is skipped.
            if (tag.equals(repository.isCanceled())) {
                message = context.getString(R.string.download_is_canceled);
            } else {
                message = context.getString(R.string.download_failed);
            }
            Utils.displayNotify(context, notifyId + 1, CHANNEL_ID, message, title.concat("\n") + error.getMessage(), 0, Main.class);
            if (!tag.equals(repository.isCanceled())) {
                Utils.report(context, url, "Error:".concat(tag).concat("\n\n").concat(String.valueOf(error.getMessage())));
            }
            // The stored cancel tag is cleared on every failure, so it cannot mark a later job as
            // cancelled.
            repository.isCanceled("");
            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        if (isStopped()) {
            Log.d(TAG, "user stopped!");
        }
    }

    public void mNotify(String title, String message, int progress, String tag) {
        // Removes that storage prefix wherever it appears, so paths in output lines read relative
        // to the Download folder.
        String text = message.replaceAll("/storage/emulated/0/Download/", "");
        Intent mIntent = new Intent(getApplicationContext(), CancelNotificationReceiver.class).setAction(CancelNotificationReceiver.ACTION_CANCEL);
        // The broadcast carries this job's tag as "pid", and FLAG_ONE_SHOT lets the cancel action
        // fire only once.
        PendingIntent cancel = PendingIntent.getBroadcast(getApplicationContext(), notifyId, mIntent.putExtra("pid", tag), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(text);
        NotificationCompat.Action action = new NotificationCompat.Action(0, getApplicationContext().getString(R.string.cancel), cancel);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // setProgress uses a maximum of 100, and a progress of -1 shows an indeterminate bar.
        // setOnlyAlertOnce keeps the many repeated updates silent.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(getApplicationContext(), "IBR.DEV.VD.CHANNEL_ID_3")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, progress == -1)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .addAction(action)
                .setStyle(bigTextStyle);
        Notification notification = notifyBuilder.build();

        // When Utils.isTOrLater() holds and POST_NOTIFICATIONS is not granted, the notification is
        // built but not posted. The download itself continues either way.
        if (Utils.isTOrLater() && ActivityCompat.checkSelfPermission(getApplicationContext(), permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(notifyId, notification);
    }

    private void mNotifyDone(String title, String path) {
        Context context = getApplicationContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Intent intent = Intent.createChooser(FileUtil.createOpenFileIntent(context, path), context.getString(R.string.open_via));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code notifyId + 1 ties this intent to the job's completion notification. Tapping
        // it opens a chooser for the downloaded file.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "IBR.DEV.VD.CHANNEL_ID_3")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.download_complete))
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title));
        Notification notification = builder.build();
        if (Utils.isTOrLater() && ActivityCompat.checkSelfPermission(context, permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(notifyId + 1, notification);
    }

    /**
     * Maps the inputs to command-line options. The output template is the download directory plus
     * the title and %(ext)s; for example, directory D and title "clip" give D/clip.%(ext)s.
     */
    private YoutubeDLRequest req(Context context, String url, String title, String ext, String format, String extractor, boolean cookies) {
        YoutubeDLRequest request = new YoutubeDLRequest(url);
        SettingsRepository repository = RepositoryHelper.getSettingsRepository(context);
        String dir = FileUtil.downloadDir().getAbsolutePath();
        String dlpCookies = FileUtil.dlpCookies(context).getAbsolutePath();
        String output = dir.concat("/").concat(title).concat(".").concat("%(ext)s");
        // Extractor names are matched case-sensitively.
        switch (extractor) {
            case "youtube":
                request.addOption("-o", output);
                // For youtube, -f is added only when ext is mp3, m4a or mp4. Any other ext runs
                // with just the output template and the optional flags below.
                if ("mp3".equals(ext)) {
                    request.addOption("-f", format);
                    request.addOption("--extract-audio");
                    request.addOption("--audio-format", "mp3");
                    request.addOption("--audio-quality", "0");
                    if (repository.addMetaData()) request.addOption("--add-metadata");
                } else if ("m4a".equals(ext)) {
                    request.addOption("-f", format);
                } else if ("mp4".equals(ext)) {
                    request.addOption("-f", format);
                    if (repository.embedSubs()) {
                        request.addOption("--embed-subs");
                        request.addOption("--sub-lang", "ar");
                    }
                }
                // The cookies file from FileUtil.dlpCookies is passed only when the input flag
                // asks for it.
                if (cookies) {
                    request.addOption("--cookies", dlpCookies);
                }
                if (repository.sponsorBlock())
                    request.addOption("--sponsorblock-remove", "all");
                break;
            case "crunchyroll":
                request.addOption("-f", format);
                request.addOption("--embed-subs");
                request.addOption("--sub-lang", "ar-SA");
                request.addOption("-N", "32");
                request.addOption("-o", output);
                break;
            case "dailymotion":
            // There is no break here: these two extractors add -N 32 and then fall through to the
            // default options.
            case "Odnoklassniki":
                request.addOption("-N", "32");
            default:
                request.addOption("-f", format);
                request.addOption("-o", output);
                break;
        }
        // This runs after every branch, so every extractor except exactly "TikTok" gets
        // --embed-thumbnail when the setting is on.
        if (repository.embedThumbnail() && !extractor.equals("TikTok")) {
            request.addOption("--embed-thumbnail");
        }
        return request;
    }
}
