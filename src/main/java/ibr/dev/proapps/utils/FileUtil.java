/*
 * Builds and manages the app's storage layout under external storage and the no-backup directory,
 * and wraps files in FileProvider Uris for view and install intents. Each directory getter creates
 * its folder on demand. Most of them chain through appDir, so any of them can trigger the move of
 * a legacy folder. Library bookkeeping is a cycle: storeLibsSize records a library's byte length
 * in settings, checkLibraries later deletes a file whose length no longer matches, and
 * isMissingLibraries reports any that are absent. Text helpers read and write small files and
 * reduce an IOException to a log line.
 */
package ibr.dev.proapps.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("ConstantConditions")
public final class FileUtil {

  private static final String TAG = FileUtil.class.getSimpleName();

  private FileUtil() {}

  /**
   * Overwrites rather than appends to the named file in the debug folder, so only the latest
   * message survives; failures are only logged.
   */
  public static void debugLog(String name, String message) {
    try {
      File debugFile = new File(debugDir(), name);
      try (FileWriter writer = new FileWriter(debugFile, false)) {
        writer.write(message + "\n");
      }
    } catch (IOException e) {
      Log.d(TAG, "Exception => " + e);
    }
  }

  /**
   * Returns null when the file does not exist, so callers must check before starting an activity.
   * The Uri is built before that test, so a path outside the provider's configured roots makes
   * getUriForFile throw first.
   */
  public static Intent createOpenFileIntent(Context context, String path) {
    Uri uri = fileToUri(context, path);
    if (uri != null && new File(path).exists()) {
      return FileUtil.createOpenFileIntent(uri, FileTypeUtils.mimeType(context, uri));
    } else {
      return null;
    }
  }

  /**
   * Without both a Uri and a type, the intent carries no data, only the view action and the read
   * grant.
   */
  public static Intent createOpenFileIntent(Uri uri, String mimeType) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (uri != null && mimeType != null) {
      intent.setDataAndType(uri, mimeType);
    }
    return intent;
  }

  /**
   * Any failure, including a path outside the provider roots or no app able to handle the type, is
   * caught and shown as a toast instead of being thrown.
   */
  public static void viewFile(Context context, File file) {
    try {
      // Get URI for the file using FileProvider
      Uri uri = FileUtil.fileToUri(context, file.getAbsolutePath());

      // Create an intent to view the file
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, FileTypeUtils.mimeType(context, uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // Start activity to view the file
      context.startActivity(intent);
    } catch (Exception e) {
      MDToast.makeText(context, "Error: " + e.getMessage(), MDToast.LENGTH_SHORT, 3).show();
    }
  }

  public static Uri fileToUri(Context context, String path) {
    // The authority string must match the provider declared for this app, or getUriForFile throws
    // IllegalArgumentException.
    return FileProvider.getUriForFile(context, "ibr.dev.proapps.provider", new File(path));
  }

  public static Intent openApkFile(Context context, File apkFile) {

    Uri uri = FileUtil.fileToUri(context, apkFile.getAbsolutePath());

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // NEW_TASK lets the intent start from a non-activity context; the read grant lets the
    // receiving installer open the provider Uri.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    return intent;
  }

  public static void saveFile(Context context, File file) {
    try {
      // Copies into the status folder under the same file name, replacing any earlier copy with
      // that name.
      FileUtils.copyFile(file, new File(FileUtil.statusDir(), FilenameUtils.getName(file.getAbsolutePath())));

      // finalFile points at the copy just made, because the name taken from the absolute path
      // equals getName. copyFile keeps the source's modified time, so the copy is restamped with
      // the current time.
      File finalFile = new File(FileUtil.statusDir(), file.getName());
      finalFile.setLastModified(System.currentTimeMillis());

      // The scan broadcast asks the media store to index the new copy.
      Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      mediaScan.setData(Uri.fromFile(finalFile));
      context.sendBroadcast(mediaScan);

      Utils.count(context, true);
      MDToast.makeText(context, context.getString(R.string.saved_success), MDToast.LENGTH_SHORT, 1).show();
    } catch (IOException e) {
      MDToast.makeText(context, "Error: " + e.getMessage(), MDToast.LENGTH_SHORT, 3).show();
    }
  }

  /**
   * forceDelete throws if the file is missing or cannot be removed, so the broadcast follows only
   * a successful delete. The scan targets the same-named path in the status folder, whatever
   * folder the file came from.
   */
  public static void deleteFile(Context context, File file) throws IOException {
    FileUtils.forceDelete(file);
    File finalFile = new File(FileUtil.statusDir(), file.getName());
    Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaScan.setData(Uri.fromFile(finalFile));
    context.sendBroadcast(mediaScan);
  }

  /**
   * Trace: for "/sdcard/Download/app.apk" the name becomes "/app.apk", slash included, and File
   * joins it as updates/app.apk. A path not ending in ".apk" gets the fixed default name.
   */
  public static String getApkPath(String path) {
    String name = "ibr.dev.proapps.apk";

    if (path.endsWith(".apk")) {
      int index = path.lastIndexOf("/");
      if (index != -1) {
        name = path.substring(index);
      }
    }

    return new File(FileUtil.updateDir().getAbsolutePath(), name).getAbsolutePath();
  }

  /**
   * Appends rather than overwrites, and each entry is prefixed by a date line and a "# " marker.
   */
  public static void writeLog(String text, String name) {
    text = text + "\n";
    try {
      String path = FileUtil.debugDir().getAbsolutePath() + "/" + name;
      try (FileWriter writer = new FileWriter(path, true)) {
        writer.write(" # " + StringUtils.use123(DateUtils.dateNow()) + "\n" + "# " + text);
      }
    } catch (IOException e) {
      Log.d(TAG, "Exception => " + e);
    }
  }

  public static File backupDir() {
    // mkdirs also creates appDir when it is missing, and File collapses the doubled slash.
    File file = new File(appDir(), "backup//");
    if (!file.exists()) file.mkdirs();
    return file;
  }

  public static File appDir() {

    // While the legacy folder exists, each call tries to rename it into place. The renameTo result
    // is ignored, so if the rename fails, mkdir creates a fresh folder.
    File dir = new File(FileUtil.rootDir(), "vd_files");
    File legacyDir = new File(FileUtil.rootDir(), "Pro Apps");
    if (legacyDir.exists()) {
      legacyDir.renameTo(dir);
    }
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  public static File libsDir() {

    // The subfolder is named after CPUtils.determineArchName(). A single mkdir is enough because
    // appDir has already ensured the parent exists.
    File dir = new File(appDir(), CPUtils.determineArchName());
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  public static File rootDir() {
    return Environment.getExternalStorageDirectory();
  }

  public static File downloadDir() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  public static File statusDir() {

    File dir = new File(appDir(), "statuses");
    // Same migration as appDir: an old top-level status folder is moved under appDir when it is
    // present.
    File legacyDir = new File(FileUtil.rootDir(), "WhatsApp Status");
    if (legacyDir.exists()) {
      legacyDir.renameTo(dir);
    }
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  /**
   * Only ensures the folder exists and returns nothing, unlike most getters here.
   */
  public static void tmpDir() {
    File dir = new File(FileUtil.rootDir(), "tmp");
    if (!dir.exists()) {
      dir.mkdir();
    }
  }

  public static File updateDir() {
    File dir = new File(appDir(), "updates");
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  public static void pypiDir() {
    // The pypi and binary folders live inside backup, which backupDir creates first.
    File dir = new File(FileUtil.backupDir(), "pypi");
    if (!dir.exists()) {
      dir.mkdir();
    }
  }

  public static void binaryDir() {
    File dir = new File(FileUtil.backupDir(), "binary");
    if (!dir.exists()) {
      dir.mkdir();
    }
  }

  public static File shareDir() {
    File dir = new File(appDir(), "share");
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  public static File screenshotFile() {
    // Returns a path, not a file: any leftover file with the generated name is deleted so the
    // caller writes a fresh one.
    File file = new File(shareDir(), FileNameUtils.fileName("jpg"));
    if (file.exists()) {
      //noinspection ResultOfMethodCallIgnored
      file.delete();
    }
    return file;
  }

  /**
   * When no file with that name is in the share folder, nothing happens, not even the scanner
   * call.
   */
  public static void clearScreenShotFile(Context context, String name) {
    File file = new File(shareDir(), name);
    if (file.exists()) {
      file.delete();
      new SingleMediaScanner(context, file.getAbsolutePath());
    }
  }

  public static File whlDir() {
    File file = new File(libsDir(), "wheel");
    if (!file.exists()) file.mkdir();
    return file;
  }

  public static File debugDir() {
    // This folder is the shared target of debugLog, writeLog and debugFile, and of readContent and
    // writeContent when Utils.isDebug() is true.
    File file = new File(appDir(), "Debug");
    if (!file.exists()) file.mkdir();
    return file;
  }

  public static File prefsFile() {
    return new File(backupDir(), "preferenceBackup.xml");
  }

  public static File debugFile() {
    return new File(debugDir(), "debug.log");
  }

  /**
   * Replaces the whole contents of debug.log on each call.
   */
  public static void storeDebugFile(String text) {
    try {
      File debugFile = debugFile();
      try (FileWriter writer = new FileWriter(debugFile, false)) {
        writer.write(text);
      }
    } catch (IOException e) {
      Log.d(TAG, "Exception => " + e);
    }
  }

  public static File baseDir(Context context) {
    // Deletes the old "youtubedl-android" tree whenever it is found, then ensures the "libraries"
    // folder. The packages, site-packages and cookies paths are all rooted here, so calling any of
    // them runs this cleanup.
    File parent = new File(context.getNoBackupFilesDir(), "youtubedl-android");
    if (parent.exists()) {
      FileUtils.deleteQuietly(parent);
    }

    File child = new File(context.getNoBackupFilesDir(), "libraries");
    if (!child.exists()) {
      child.mkdir();
    }

    return child;
  }

  public static File packagesDir(Context context) {
    File dir = new File(baseDir(context), "packages");
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  /**
   * Children are deleted before their parent because File.delete fails on a non-empty directory.
   * requireNonNull turns a null listing, caused by an I/O or permission error, into a
   * NullPointerException. Delete results are ignored.
   */
  public static void deleteRecursive(File file) {
    if (file.isDirectory()) {
      for (File child : Objects.requireNonNull(file.listFiles())) {
        deleteRecursive(child);
      }
    }
    //noinspection ResultOfMethodCallIgnored
    file.delete();
  }

  /**
   * Line terminators are dropped, so "a\nb" reads back as "ab". On an IOException, including a
   * missing file, the text read so far is returned.
   */
  public static String readFile(File file) {
    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      sb.append("");
    }
    return sb.toString();
  }

  public static String readContent(String fileName) {
    // The folder depends on Utils.isDebug(), the same choice writeContent makes, so content is
    // read from where it was written.
    File directory = Utils.isDebug() ? debugDir() : appDir();
    StringBuilder sb = new StringBuilder();
    File file = new File(directory, fileName);
    if (!file.exists()) return "";
    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      sb.append("");
    }
    return sb.toString();
  }

  public static void writeContent(String name, String text) {
    try {
      // Overwrites the file, using the same folder choice as readContent.
      File directory = Utils.isDebug() ? debugDir() : appDir();
      File debugFile = new File(directory, name);
      try (FileWriter writer = new FileWriter(debugFile, false)) {
        writer.write(text);
      }
    } catch (IOException e) {
      Log.d(TAG, "Exception => " + e);
    }
  }

  /**
   * Depth-first like deleteRecursive, but it stops at the first child that cannot be deleted and
   * returns false, leaving the rest in place. It returns true only when the whole tree, dir
   * included, is gone.
   */
  public static boolean deleteDir(File dir) {
    if (dir.isDirectory()) {
      String[] children = Objects.requireNonNull(dir.list());
      for (String s : children) {
        boolean deleted = deleteDir(new File(dir, s));
        if (!deleted) {
          return false;
        }
      }
    }
    return dir.delete();
  }

  /**
   * Evaluated once at class load. checkLibraries relies on the order, pairing index 0 with the
   * stored python size and index 1 with the ffmpeg size.
   */
  public static final String[] libraries = {CPUtils.pythonFile(), CPUtils.ffmpegFile()};

  public static void deleteOldLibraries(Context context) {
    SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(context);
    String[] oldLibraries = {
      "python.zip",
      "ffmpeg.zip",
      "yt-dlp",
      "gallery_dl.zip",
      "yt_dlp.zip",
      "libffmpeg.zip.so",
      "libpython.zip.so",
      "libatomicparsley.zip.so"};
    // The stored flag makes this cleanup run until it completes once: the method returns early
    // when the flag is set, and the flag is only set after all removals.
    if (settingsRepository.cleaner()) return;

    for (String oldLibrary : oldLibraries) {
      File library = new File(libsDir(), oldLibrary);
      if (library.exists()) {
        //noinspection ResultOfMethodCallIgnored
        library.delete();
      }
    }

    // Whole per-architecture folders left directly under appDir are removed quietly, and failures
    // are ignored.
    File i686 = new File(appDir(), "i686");
    File arm64 = new File(appDir(), "aarch64");
    if (i686.exists()) {
      FileUtils.deleteQuietly(i686);
    }

    if (arm64.exists()) {
      FileUtils.deleteQuietly(arm64);
    }
    settingsRepository.cleaner(true);
  }

  /**
   * Returns true as soon as one expected library file is absent from libsDir.
   */
  public static boolean isMissingLibraries() {
    boolean missing = false;
    for (String library : libraries) {
      File file = new File(FileUtil.libsDir(), library);
      if (!file.exists()) {
        missing = true;
        break;
      }
    }
    return missing;
  }

  public static void storeLibsSize(Context context, String name) {
    SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(context);
    File library = new File(libsDir(), name);

    long librarySize = library.length();

    // A zero length, which File.length also reports for a missing file, never overwrites the
    // recorded size. Otherwise the size is written only when it changes.
    if (name.equals(CPUtils.pythonFile())) {
      long pythonSize = settingsRepository.pythonSize();
      if (librarySize > 0 && librarySize != pythonSize) {
        settingsRepository.pythonSize(librarySize);
      }
    }

    if (name.equals(CPUtils.ffmpegFile())) {
      long ffmpegSize = settingsRepository.ffmpegSize();
      if (librarySize > 0 && librarySize != ffmpegSize) {
        settingsRepository.ffmpegSize(librarySize);
      }
    }
  }

  public static void checkLibraries(Context context) {

    SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(context);
    long pythonSize = settingsRepository.pythonSize();
    long ffmpegSize = settingsRepository.ffmpegSize();
    long[] mainSize = {pythonSize, ffmpegSize};

    for (int i = 0; i < libraries.length; i++) {
      File library = new File(libsDir(), libraries[i]);
      // A library whose on-disk length differs from its recorded size is deleted, so
      // isMissingLibraries will then report it. Files that are not present are left alone.
      if (library.exists() && library.length() != mainSize[i]) {
        library.delete();
      }
    }
  }

  public static File sitePackagesDir(Context context) {
    // The leading slash in the formatted child stays under baseDir, because File joins it to the
    // parent. The result is libraries/packages/python/usr/lib/python3.11/site-packages. Nothing is
    // created here, unlike in packagesDir.
    return new File(baseDir(context), String.format("/packages/python/usr/lib/%1$s/site-packages/", "python3.11"));
  }

  public static File sitePackagesDir(Context context, String child) {
    return new File(sitePackagesDir(context), child);
  }

  /**
   * The folder is not created on demand, so the returned path may not exist yet.
   */
  public static File cookiesDir(Context context) {
    return new File(baseDir(context), "cookies");
  }

  public static File dlgCookies(Context context) {
    return new File(cookiesDir(context), "dlg_cookies");
  }

  public static File dlpCookies(Context context) {
    return new File(cookiesDir(context), "dlp_cookies");
  }
}
