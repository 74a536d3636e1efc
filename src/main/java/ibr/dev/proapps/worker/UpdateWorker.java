/*
 * Checks a fixed list of Python packages, plus a "cookies" bundle, for new versions and installs
 * them. doWork walks the list and gives each entry its own notification id. update fetches the
 * package's PyPI JSON and compares the offered version with the installed one. When they differ,
 * it downloads the first pure-Python wheel through download and unpacks it with
 * init_site_packages; for "cookies", it fetches a fixed zip through init instead. A notification
 * linking to the changelog follows the install when the setting allows it.
 */
package ibr.dev.proapps.worker;

import android.Manifest.permission;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.SSLSocketFactoryUtils;
import ibr.dev.proapps.utils.VersionUtils;
import ibr.dev.proapps.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class UpdateWorker extends Worker {
    private static final String TAG = "UpdateWorker";
    /**
     * Entries are processed in this order, and each position fixes its notification id, from 381
     * for "cookies" to 391 for "certifi".
     */
    private static final String[] libraries = {"cookies", "yt-dlp", "gallery-dl", "mutagen", "websockets", "speedtest-cli", "urllib3", "requests", "charset-normalizer", "idna", "certifi"};

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "start worker");
        WorkerUtils.sleep();
        Context context = getApplicationContext();
        // ++i runs before the value is used, so the ids start at 381.
        int i = 380;
        for (String lib : libraries) {
            int notifyId = ++i;
            try {
                update(context, lib, notifyId);
            } catch (IOException error) {
                Log.d("xlib", "Error => " + error.getMessage());
            }
        }
        return Result.success();
    }

    private void update(Context context, String lib, int notifyId) throws IOException {
        SettingsRepository repository = RepositoryHelper.getSettingsRepository(context);
        // The PyPI document is fetched even for "cookies": its name and urls list drive the steps
        // below, while the version comes from the repository.
        String response = Jsoup.connect(String.format("https://pypi.org/pypi/%1$s/json", lib))
                .userAgent("Mozilla/5.0 (Windows NT 10.0; rv:91.0) Gecko/20100101 Firefox/91.0")
                .timeout(15000)
                .referrer(String.format("https://pypi.org/pypi/%1$s/json", lib))
                .sslSocketFactory(SSLSocketFactoryUtils.socketFactory())
                .followRedirects(true)
                .ignoreContentType(true)
                .execute()
                .body();
        try {
            boolean cookies = lib.equals("cookies");
            JSONObject json = new JSONObject(response);
            JSONObject info = json.getJSONObject("info");
            String name = info.getString("name");
            String new_version;
            if (cookies) {
                new_version = repository.cookiesVersion();
            } else {
                new_version = info.getString("version");
            }
            // These two versions are passed through DateUtils.formatDate with the yyyy.MM.dd
            // pattern before the comparison.
            if (lib.equals("yt-dlp") || lib.equals("certifi")) {
                new_version = DateUtils.formatDate("yyyy.MM.dd", new_version);
            }
            String current_version;
            if (cookies) {
                current_version = repository.lastCookiesVersion();
            } else {
                current_version = VersionUtils.libraryVersion(context, lib);
            }
            // A current version of "unset" skips installation entirely. Otherwise any textual
            // difference, older or newer, counts as an update.
            if (!Objects.equals(current_version, "unset")) {
                if (!new_version.equals(current_version)) {
                    JSONArray jsonArray = json.getJSONArray("urls");
                    // Only the first urls entry that is a bdist_wheel with "-none-any.whl" in its
                    // filename is installed, then the loop breaks. If no entry matches, nothing is
                    // installed or notified.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String notifyTitle = notifyTitle(context, name);
                        String changelog = changelog(name, new_version);
                        String notifyText = contentText(context, name, new_version);
                        String filename = jsonArray.getJSONObject(i).getString("filename");
                        String packagetype = jsonArray.getJSONObject(i).getString("packagetype");
                        String url;
                        if (cookies)
                            url = "https://app-site.example/app/cookies.zip";
                        else
                            url = jsonArray.getJSONObject(i).getString("url");
                        if ((packagetype.equals("bdist_wheel")) && (filename.contains("-none-any.whl"))) {
                            if (cookies) {
                                init(context, url, lib);
                                // The version is stored only after init returns. If init throws,
                                // the IOException leaves update before this line and the old
                                // version stays recorded.
                                repository.lastCookiesVersion(new_version);
                            } else {
                                init_site_packages(context, url, name);
                            }
                            if (repository.libsUpdateNotify())
                                mNotify(context, notifyTitle, notifyText, changelog, notifyId);
                            Log.d("xlib", "update available => " + notifyId + " - " + name + " current version:" + current_version + " | new version:" + new_version);
                            break;
                        }
                    }
                }
            }
            Log.d("xlib", "library => " + notifyId + " - " + name + ": " + new_version);
        } catch (JSONException error) {
            Log.d("xlib", "Error => " + error.getMessage());
        }
    }

    /**
     * The "cookies" case is keyed on the name from the PyPI info, not on lib.
     */
    private static String notifyTitle(Context context, String name) {
        if ("cookies".equals(name))
            return context.getString(R.string.cookies_updater);
        return String.format(context.getString(R.string.libs_updater), name);
    }

    private static String changelog(String name, String version) {
        if ("cookies".equals(name)) return "https://app-site.example/if9cry";
        return String.format("https://pypi.org/project/%1$s/%2$s/", name, version);
    }

    private static String contentText(Context context, String name, String version) {
        if ("cookies".equals(name))
            return String.format(context.getString(R.string.cookies_updated), version);
        return String.format(context.getString(R.string.library_updated_to), name, version);
    }

    /**
     * Replaces the directory baseDir/name with the archive's contents, removing the old directory
     * first. On any extraction error, the new directory is deleted and the error is rethrown as an
     * IOException. The downloaded file is deleted in every case.
     */
    protected static void init(Context context, String url, String name) throws IOException {
        File downloadedFile = download(url);
        File destDir = new File(FileUtil.baseDir(context), name);
        if (destDir.exists()) FileUtils.deleteQuietly(destDir);
        destDir.mkdirs();
        try {
            ZipUtils.unzip(downloadedFile, destDir);
        } catch (Exception error) {
            FileUtils.deleteQuietly(destDir);
            throw new IOException(error);
        } finally {
            if (downloadedFile.exists()) downloadedFile.delete();
        }
    }

    protected static void init_site_packages(Context context, String url, String name) throws IOException {
        File downloadedFile = download(url);
        // Hyphens become underscores to get the top-level directory that is removed before
        // extraction; for example, "charset-normalizer" gives charset_normalizer.
        String dirName = name.replace("-", "_");
        File dirFile = new File(FileUtil.sitePackagesDir(context), dirName);
        // speedtest-cli installs as the two modules speedtest.py and speedtest_cli.py rather than
        // as a package directory, so those files are removed instead.
        if (name.equals("speedtest-cli")) {
            File speedtest = new File(FileUtil.sitePackagesDir(context), "speedtest.py");
            File cli = new File(FileUtil.sitePackagesDir(context), "speedtest_cli.py");
            if (speedtest.exists()) speedtest.delete();
            if (cli.exists()) cli.delete();
        } else if (dirFile.exists())
            FileUtils.deleteQuietly(dirFile);
        try {
            // A wheel is a zip laid out relative to site-packages, so it is extracted straight
            // into that directory.
            ZipUtils.unzip(downloadedFile, FileUtil.sitePackagesDir(context));
        } catch (Exception error) {
            FileUtils.deleteQuietly(dirFile);
            FileUtil.debugLog(TAG, "error => " + error.getMessage());
            throw new IOException(error);
        }
    }

    private static File download(String url) throws IOException {
        URL source = new URL(url);
        // The file name is the last segment of the URL path; for example, a path ending in
        // pkg-1.0-py3-none-any.whl saves to that name in FileUtil.whlDir(). Any earlier file with
        // that name is replaced.
        File target = new File(FileUtil.whlDir(), FilenameUtils.getName(source.getPath()));
        if (target.exists()) target.delete();
        target.createNewFile();
        // The connection timeout is 5 seconds and the read timeout is 10 seconds.
        FileUtils.copyURLToFile(source, target, 5000, 10000);
        return target;
    }

    private static void mNotify(Context context, String notifyTitle, String notifyText, String changelog, int notifyId) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setData(Uri.parse(changelog));
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens the changelog address in a viewer.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Utils.random, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "IBR.DEV.VD.CHANNEL_ID_1")
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(notifyTitle)
                .setContentText(notifyText)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyText));
        Notification notification = builder.build();
        // When Utils.isTOrLater() holds and POST_NOTIFICATIONS is not granted, the notification is
        // skipped; the update has already been installed by then.
        if (Utils.isTOrLater() && ActivityCompat.checkSelfPermission(context, permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        compat.notify(notifyId, notification);
    }
}
