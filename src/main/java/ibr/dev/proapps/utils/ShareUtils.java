/*
 * Static helpers that pass content to other apps through Android intents: a file stream, plain
 * text, a link, a freshly saved screenshot, or a URL sent to one download app. shareScreenShot
 * saves the bitmap and then feeds it to shareFile, and shareAppDialog routes its buttons to
 * shareInstallerApp and shareAppLink. The screenshot path keeps one file at a time by reading and
 * writing its name through the settings repository. Several methods report failure with an MDToast
 * or a log line rather than throwing.
 */
package ibr.dev.proapps.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareUtils {
	private static final String TAG = "ShareUtils";

	private ShareUtils() {
		super();
		// unused
	}

	/**
	 * The MIME type and EXTRA_STREAM both come from the URI that FileUtil.fileToUri gives for the
	 * absolute path, and read permission is granted so the chosen app can open that URI. Any
	 * exception becomes a short toast carrying its message.
	 */
	public static void shareFile(Context context, File file) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType(FileTypeUtils.mimeType(context, FileUtil.fileToUri(context, file.getAbsolutePath())));
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtil.fileToUri(context, file.getAbsolutePath()));
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_via)));
		} catch (Exception e) {
			MDToast.makeText(context, "Error: " + e.getMessage(), MDToast.LENGTH_SHORT, 3).show();
		}
	}

	/**
	 * Shares a message via WhatsApp.
	 *
	 * @param context The context for starting the activity.
	 */
	public static void shareMessage(Context context, String message) {
        // setPackage pins the intent to one app, so no chooser appears. If that app is absent, the
        // ActivityNotFoundException shows the not-installed toast, and other exceptions are not
        // caught here.
        try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.setPackage("com.whatsapp");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			context.startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			MDToast.makeText(context, context.getString(R.string.error_whatsapp_not_installed), MDToast.LENGTH_SHORT, 3).show();
		}
	}

	public static void shareScreenShot(Context context, Bitmap bitmap) {
		FileOutputStream fos;
		try {
			SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(context);
			String lastScreenShot = settingsRepository.lastScreenShot();
			// Clearing the file named in settings keeps only one screenshot on disk at a time.
			if (!StringUtils.isNullOrEmpty(lastScreenShot)) FileUtil.clearScreenShotFile(context, lastScreenShot);
			File newScreenshot = FileUtil.screenshotFile();
			// The name is stored before the bitmap is written, so if the write throws, the next
			// call will still try to clear this new file. The IOException is only logged, and
			// nothing is shared.
			settingsRepository.lastScreenShot(newScreenshot.getName());
			fos = new FileOutputStream(newScreenshot);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			new SingleMediaScanner(context, newScreenshot.getAbsolutePath());
			shareFile(context, newScreenshot);
		} catch (IOException e) {
			Log.d(TAG, "Exception => " + e);
		}
	}

	/**
	 * Method to share the app installer.
	 */
	public static void shareInstallerApp(Context context) {
		// GetLibs starts only when NetworkUtils reports a connection, and FLAG_ACTIVITY_NEW_TASK
		// lets the start work from a context that is not an Activity.
		if (NetworkUtils.isConnected(context)) {
			Intent intent = new Intent(context, GetLibs.class);
			intent.putExtra("service", GetLibs.SERVICE_SHARE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			MDToast.makeText(context, context.getString(R.string.no_internet_connection), MDToast.LENGTH_LONG, 3).show();
		}

	}

	/**
	 * Method to share the app url.
	 */
	public static void shareAppLink(Context context) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_url));
		shareIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_app)));
	}

	/**
	 * Method to share app to other apps.
	 */
	public static void shareAppDialog(Context context) {
		// setCancelable(true) lets the dialog close without any of its three buttons being
		// pressed.
		AlertDialog.Builder setupBuilder = new AlertDialog.Builder(context, R.style.showAlertStyle);

		setupBuilder.setMessage(context.getString(R.string.share_app_text))
				.setCancelable(true)
				.setPositiveButton(context.getString(R.string.apk), (dialog, i) -> ShareUtils.shareInstallerApp(context))
				.setNegativeButton(context.getString(R.string.link), (dialog, which) -> ShareUtils.shareAppLink(context))
				.setNeutralButton(context.getString(R.string.cancel), (dialog, i) -> dialog.cancel());

		setupBuilder.create().show();
	}

	/**
	 * Method to share result.
	 */
	public static void shareResult(Context context) {
		// Same check and launch as shareInstallerApp; only the value of the "service" extra
		// differs.
		if (NetworkUtils.isConnected(context)) {
			Intent intent = new Intent(context, GetLibs.class);
			intent.putExtra("service", GetLibs.SERVICE_SHARE_RESULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			MDToast.makeText(context, context.getString(R.string.no_internet_connection), MDToast.LENGTH_LONG, 3).show();
		}
	}

	public static boolean isADM() {
		return PackageUtils.isInstalled("com.dv.adm");
	}

	/**
	 * The intent is pinned by setPackage to the package isADM checks and given a fixed
	 * "application/x-mpegURL" type. If no activity there handles it, startActivity throws, and
	 * dlWithADM catches that.
	 */
	static void downloadWithADM(Context context, String url) {
		Intent share = new Intent(Intent.ACTION_VIEW);
		share.setDataAndType(Uri.parse(url), "application/x-mpegURL");
		share.putExtra("secure_uri", true);

		share.setPackage("com.dv.adm");

		context.startActivity(share);
	}

	public static void dlWithADM(Context context, String url) {
		if (isADM()) {
			try {
				downloadWithADM(context, url);
				// Runs only if the launch did not throw. The cast that follows needs an Activity
				// context; a ClassCastException is just logged, after count has already run.
				Utils.count(context, false);
				((Activity) context).finish();
			} catch (Exception e) {
				Log.d(TAG, "Error: " + e);
			}
		} else {
			MDToast.makeText(context, context.getResources().getString(R.string.install_adm_first), MDToast.LENGTH_SHORT, 3).show();
		}
	}
}
