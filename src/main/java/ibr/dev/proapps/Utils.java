/*
 * Static helpers shared across the app: Android version checks, URL classification by prefix or
 * substring, and notifications. They also keep a download counter and a status counter, each
 * stored in the settings repository and mirrored to a hidden file in the app directory. Install,
 * update and error reports go to the api(ACTION_REPORT) endpoint through SendData, and
 * startDownload queues a file with DownloadManager, beeps and bumps the counter. userName resolves
 * the name used in report subjects. The private constructor keeps the class from being
 * instantiated.
 */
package ibr.dev.proapps;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.SendData;
import ibr.dev.proapps.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("all")
public final class Utils {
	
	private static final String TAG = "Utils";
	
	/**
	 * SDK_INT is read once at class load; every isXOrLater check compares against this copy.
	 */
	private static final int VERSION_CODE = Build.VERSION.SDK_INT;
	/**
	 * ACTION_UPDATE, ACTION_REPORT and ACTION_CHANGELOG select an endpoint in api(); any other
	 * value gets the bare base URL.
	 */
	public static final int ACTION_UPDATE = 100;
	public static final int ACTION_REPORT = 101;
	public static final int ACTION_CHANGELOG = 102;
	/**
	 * Math.random() in [0, 1) times 9000, truncated, gives 0 to 8999; adding 1000 gives 1000 to
	 * 9999. The value is fixed for the life of the process and used in default user names.
	 */
	public static final int random = (int) (Math.random() * 9000) + 1000;
	
	private Utils() {
		// Usage : private and final
	}
	
	/**
	 * Any parse failure, such as empty text, non-digits or a value beyond int range, yields 0. So
	 * "251" gives 251 and "abc" gives 0.
	 */
	static int convertIntoNumeric(@NonNull String bigString) {
		try {
			return Integer.parseInt(bigString);
		}catch (Exception e) {
			return 0;
		}
	}
		
	/**
	 * Increments the status counter or the download counter in the repository, then writes the
	 * same value to .sts or .dl. Example: a counter of 4 becomes 5 in both places.
	 */
	public static void count(@NonNull Context c, boolean isStatus) {
		int count = isStatus ? RepositoryHelper.getSettingsRepository(c).status() : RepositoryHelper.getSettingsRepository(c).counter();
		count++;
		if (isStatus) {
			RepositoryHelper.getSettingsRepository(c).status(count);
		} else {
			RepositoryHelper.getSettingsRepository(c).counter(count);
		}
		updateSavedCount(count, isStatus);
	}
	
	/**
	 * Reads the mirror file, joining all lines. A missing or unreadable file yields "0", so 0 is
	 * returned. Content that is not an integer makes Integer.parseInt throw NumberFormatException,
	 * which is not caught here.
	 */
	public static int count(boolean isStatus) {
		String backup;
		StringBuilder sb = new StringBuilder();
		String backupName = isStatus ? ".sts" : ".dl";
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(FileUtil.appDir(), backupName)));
			while ((backup = br.readLine()) != null) {
				sb.append(backup);
			}
			br.close();
		} catch (IOException e) {
			sb.append("0");
		}		
		backup = sb.toString();
		return Integer.parseInt(backup);
	}

	/**
	 * Overwrites the file (append false) with the count and a newline; an IOException is only
	 * logged, so the file can lag behind the repository.
	 */
	private static void updateSavedCount(int count, boolean isStatus) {
		try {
			File backup = new File(FileUtil.appDir(), isStatus ? ".sts" : ".dl");
			final FileWriter writer = new FileWriter(backup, false);
			writer.write(count + "\n");
			writer.close();
		} catch (IOException e) {
			Log.d(TAG, "Error => " + e.getMessage());
		}
	}
	
	/**
	 * Displays notify using Android Compat Notification.
	 * @param   c     Context
	 * @param   id    ID Number
	 * @param   channelId  Channel ID
	 * @param   title Title
	 * @param   text  Text to show
	 * @param   key   Key data
	 * @param   goTo  The action Class
	 */
	public static void displayNotify(@NonNull Context c, int id, String channelId, String title, String text, int key, Class<?> goTo) {
		NotificationManagerCompat manager = NotificationManagerCompat.from(c);
		Intent intent = new Intent(c, goTo);
		intent.putExtra("service", key);
		// NEW_TASK lets the activity start from a notification tap, where there is no calling
		// activity task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// id is the request code; with FLAG_UPDATE_CURRENT, a PendingIntent with the same id keeps
		// its identity and gets the new extras. FLAG_IMMUTABLE is required when targeting Android
		// 12 or later.
		PendingIntent results = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder notify = new NotificationCompat.Builder(c, channelId)
			.setSmallIcon(R.drawable.ic_notifications)
			.setContentTitle(title)
			.setContentText(text)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setAutoCancel(true)
			.setContentIntent(results)
			.setColor(ContextCompat.getColor(c, R.color.colorAccent))
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		Notification notification = notify.build();
		// From Android 13, without the notification permission, the built notification is dropped
		// without any message. Earlier versions have no such permission.
		if (isTOrLater() && ActivityCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Posting again with the same id replaces the earlier notification.
		manager.notify(id, notification);
	}
	
	static boolean isReelOrTV(@NonNull String url) {
		if (isInstagram(url)) {
			if (url.contains("/reel/")) return true;
		}
		return url.contains("/tv/");
	}
	
	/**
	 * "/channel/" counts only for YouTube URLs; "/c/" and "playlist?list=" count for any URL.
	 */
	static boolean isChanelOrPlaylist(@NonNull String url) {
		if (isYouTube(url)) {
			if (url.contains("/channel/")) return true;
		}
		if (url.contains("/c/")) return true;
		return url.contains("playlist?list=");
	}
	
	public static boolean isYouTube(@NonNull String url) {
		return url.startsWith("http://youtu.be")
		|| url.startsWith("https://youtu.be")
		|| url.startsWith("http://youtube.com")
		|| url.startsWith("https://youtube.com")
		|| url.startsWith("http://m.youtube.com")
		|| url.startsWith("https://m.youtube.com")
		|| url.startsWith("http://www.youtube.com")
		|| url.startsWith("https://www.youtube.com");
	}

	static boolean isInstagram(@NonNull String url) {
		// Substring match, so the host text may appear anywhere, including in a path or query.
		return url.contains("instagram.com") || url.contains("ig.me");
	}
	
	static boolean isGoogleImages(@NonNull String url) {
		return url.startsWith("https://images.app.goo.gl");
	}
	
	static boolean isPinterest(@NonNull String url) {
		return url.startsWith("http://pin.it/")
		|| url.startsWith("https://pin.it/")
		|| url.startsWith("http://pinterest.com")
		|| url.startsWith("https://pinterest.com")
		|| url.startsWith("http://www.pinterest.com")
		|| url.startsWith("https://www.pinterest.com");
	}
	
	static boolean isTwitter(@NonNull String url) {
		return url.contains("twitter.com")
		|| url.startsWith("http://x.com")
		|| url.startsWith("https://x.com")
		|| url.startsWith("http://twitter.com")
		|| url.startsWith("https://twitter.com");
	}
	
	/**
	 * @return {@code true} if the OS version is Android 13 (API 33) or later, {@code false} otherwise.
	 */
	public static boolean isTOrLater() {
		return VERSION_CODE >= Build.VERSION_CODES.TIRAMISU;
	}
	
	/**
	 * @return {@code true} if the OS version is Android 11 (API 30) or later, {@code false} otherwise.
	 */
	public static boolean isROrLater() {
		return VERSION_CODE >= Build.VERSION_CODES.R;
	}
	
	/**
	 * @return {@code true} if the OS version is Android 10 (API 29) or later, {@code false} otherwise.
	 */
	public static boolean isQOrLater() {
		return VERSION_CODE >= Build.VERSION_CODES.Q;
	}
	
	/**
	 * @return {@code true} if the OS version is Android 9 (API 28) or later, {@code false} otherwise.
	 */
	public static boolean isPieOrLater() {
		return VERSION_CODE >= Build.VERSION_CODES.P;
	}
	
	/**
	 * @return {@code true} if the OS version is Android 8 (API 26) or later, {@code false} otherwise.
	 */
	public static boolean isOreoOrLater() {
		return VERSION_CODE >= Build.VERSION_CODES.O;
	}
	
	/**
	 * @return {@code true} if the OS version is Android 7 (API 24) or later, {@code false} otherwise.
	 */
	public static boolean isNOrLater() {
		return VERSION_CODE >= Build.VERSION_CODES.N;
	}
	
	public static void sendNotify(@NonNull Context c, boolean isUpdate) {
		// Subject and body default to the update or install variants, both naming the current
		// BuildConfig version.
		String subject = isUpdate ? String.format(c.getString(R.string.send_notify_title_update), userName(c), BuildConfig.VERSION_NAME) : String.format(c.getString(R.string.send_notify_title_install), userName(c), BuildConfig.VERSION_NAME);
		String mailBody = isUpdate ? String.format(c.getString(R.string.send_notify_body_update), RepositoryHelper.getSettingsRepository(c).lastVersionName(), BuildConfig.VERSION_NAME) : String.format(c.getString(R.string.send_notify_body_install), BuildConfig.VERSION_NAME);
		
		// lastVersionName still holds the previous value here, since it is saved only after
		// sending. An update call where that value already equals the current version switches to
		// the clean-install texts.
		if (RepositoryHelper.getSettingsRepository(c).lastVersionName().equals(BuildConfig.VERSION_NAME) && isUpdate) {
			// Clean install
			subject = String.format(c.getString(R.string.send_notify_title_clean), userName(c), BuildConfig.VERSION_NAME);
			mailBody = String.format(c.getString(R.string.send_notify_body_clean), BuildConfig.VERSION_NAME);
		}
		
		Map<String, String> data = new HashMap<>();
		data.put("subject", subject);
		// The mail body is HTML, so line breaks are <br /> tags before the debug info.
		data.put("mail", mailBody + "<br /><br />" + ParseMedia.debugInfo(c));
		new SendData(api(ACTION_REPORT), data, null).start();
		RepositoryHelper.getSettingsRepository(c).lastVersionName(BuildConfig.VERSION_NAME);
 	}

	public static void report(@NonNull Context c, @NonNull String url, @NonNull String ex) {
		String lastUrl = RepositoryHelper.getSettingsRepository(c).lastUrlReported();
		String lastError = RepositoryHelper.getSettingsRepository(c).lastErrorReported();
		// Sending is skipped if either the URL or the error text equals the last one reported.
		// isDebug() returns false, so it never causes a skip.
		if (lastUrl.equals(url) || lastError.equals(ex) || isDebug()) {
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("subject", String.format(c.getString(R.string.send_report_title), userName(c)));
		params.put("mail", "URL:<br />" + url + "<br /><br />Error message:<br />" + ex + "<br /><br />" + ParseMedia.debugInfo(c));
		new SendData(Utils.api(ACTION_REPORT), params, null).start();
		// Both values are saved after queuing, so a later report sharing either one is suppressed.
		RepositoryHelper.getSettingsRepository(c).lastUrlReported(url);
		RepositoryHelper.getSettingsRepository(c).lastErrorReported(ex);
	}
	
	/**
	 * Appends a file name to the base URL; for example, ACTION_CHANGELOG gives the base plus
	 * "changelog.txt".
	 */
	public static String api(int action) {
		String api = "https://www.update-server.example/";
		if (action == ACTION_UPDATE) return api.concat("update.json");
		else if (action == ACTION_REPORT) return api.concat("response.php");
		else if (action == ACTION_CHANGELOG) return api.concat("changelog.txt");
		else return api;
	}
	 
	/**
	 * Starts downloading the url.
	 * @param   c           Context
	 * @param   url         The url need to download
	 * @param   filename    The filename
	 */
	public static void startDownload(@NonNull Activity c, @NonNull String url, @NonNull String filename) {
		// The request may use Wi-Fi or mobile data, and its notification stays visible while
		// running and after completion. The file is saved in the public Downloads directory under
		// filename. The title is the base name, so "clip.mp4" shows as "clip".
		DownloadManager.Request download = new DownloadManager.Request(Uri.parse(url));
		download.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		download.setTitle(FilenameUtils.getBaseName(filename));
		download.setDescription(url);
		download.allowScanningByMediaScanner();
		download.setVisibleInDownloadsUi(true);
		download.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(download);
		// A beep at volume 50 on the notification stream.
		ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
		tg.startTone(ToneGenerator.TONE_PROP_BEEP);
		// The short beep has played by then; its native audio resources are released.
		new Handler(Looper.getMainLooper()).postDelayed(tg::release, 200);
		// Bumps the download counter, not the status counter, in the repository and in .dl.
		count(c, false);
		MDToast.makeText(c, String.format(c.getString(R.string.start_download), FilenameUtils.getBaseName(filename)), MDToast.LENGTH_SHORT, 0).show();
	}
	
	public static String userName(@NonNull Context c) {
		// The generated default, such as "User @ 1234", is built on every call but stored only
		// when prefName is still "unset".
		@NonNull String value = isDebug() ? "Debugger @ ".concat(String.valueOf(random)) : "User @ ".concat(String.valueOf(random));
		String prefsName = RepositoryHelper.getSettingsRepository(c).prefName();
		String nameFromFile = FileUtil.readContent(".user");
		// Order of choice: a trimmed name from .user wins, then a stored prefName, and otherwise
		// the generated default, which is saved as prefName.
		if (StringUtils.isNullOrEmpty(nameFromFile)) {
			if (prefsName.equals("unset")) {
				RepositoryHelper.getSettingsRepository(c).prefName(value);
			} else {
				value = prefsName;
			}
		} else {
			value = nameFromFile.trim();
		}
		// A repository userName other than "none" overrides everything chosen above.
		return !RepositoryHelper.getSettingsRepository(c).userName().equals("none") ? RepositoryHelper.getSettingsRepository(c).userName() : value;
	}

	public static void restartApp(@NonNull Activity c) {
		// ProcessPhoenix restarts the app process, using the application context so no activity is
		// held.
		ProcessPhoenix.triggerRebirth(c.getApplicationContext());
	}

	/**
	 * Constant false, so report() never skips for debugging and userName defaults use the "User @"
	 * prefix.
	 */
	public static boolean isDebug() {
		return false;
	}
}
