/*
 * Runs bundled command-line tools on Android as child processes: a Python module (yt_dlp, or
 * gallery_dl for "instagram") or a speed-test script. The single instance must be set up once
 * through init. That step resolves binary paths in the app's native library dir, builds
 * environment values, and unpacks the Python and ffmpeg archives when they are missing or have
 * changed. execute builds the command, starts the process, drains stdout (feeding a progress
 * callback) and stderr on two threads, waits, and returns a response or throws. Runs started with
 * a pid are tracked so destroyProcessById can stop them from another thread.
 */
package ibr.dev.proapps.dlp;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import ibr.dev.proapps.Utils;
import ibr.dev.proapps.dlp.mapper.VideoInfo;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.Const;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.StringUtils;
import ibr.dev.proapps.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class YouTubeDL {

    private static final String TAG = "YouTubeDL";

    private static final String pythonBinName = "libpython.so";
    private static final String pythonDirName = "python";
    private static final String ffmpegBinName = "libffmpeg.so";
    private static final String ffmpegDirName = "ffmpeg";

    /**
     * Created eagerly with the class, so getInstance needs no locking.
     */
    private static final YouTubeDL INSTANCE = new YouTubeDL();
    private static final Gson gson = new Gson();
    /**
     * Maps a caller-chosen pid to its live process; execute adds entries after start and removes
     * them when the run ends or is interrupted.
     */
    private final Map<String, Process> id2Process = Collections.synchronizedMap(new HashMap<>());

    private String pythonPath;
    private String pythonBin;
    private String ffmpegBin;
    private String dlp_cookies;
    private String dlg_cookies;
    private String speedTestBin;
    private String ENV_LD_LIBRARY_PATH;
    private String ENV_SSL_CERT_FILE;
    private String ENV_PYTHONHOME;
    private File binDir;
    private SettingsRepository pref;

    /**
     * Set only as init's last step, so if unpacking throws it stays false and the next init call
     * tries again.
     */
    public static boolean initialized = false;

    private YouTubeDL() {
    }

    public static YouTubeDL getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two first callers cannot unpack the archives at the same time; once the flag
     * is set, later calls return at once.
     */
    public synchronized void init(Context appContext) throws YoutubeDLException {
        if (initialized) return;

        pref = RepositoryHelper.getSettingsRepository(appContext);

        File baseDir = FileUtil.packagesDir(appContext);
        // The Python and ffmpeg executables ship as lib*.so files in the native library dir, and
        // only their support files come from the archives.
        binDir = new File(appContext.getApplicationInfo().nativeLibraryDir);
        pythonBin = new File(binDir, pythonBinName).getAbsolutePath();
        ffmpegBin = new File(binDir, ffmpegBinName).getAbsolutePath();

        File pythonLib = new File(baseDir, pythonDirName);
        File ffmpegLib = new File(baseDir, ffmpegDirName);
        dlg_cookies = FileUtil.dlgCookies(appContext).getAbsolutePath();
        dlp_cookies = FileUtil.dlpCookies(appContext).getAbsolutePath();
        speedTestBin = FileUtil.sitePackagesDir(appContext, Const.SPEED_TEST_BIN).getAbsolutePath();

        // With packages under /p this gives "/p/python/usr/lib:/p/ffmpeg/usr/lib", so the child
        // finds the unpacked shared libraries.
        ENV_LD_LIBRARY_PATH = pythonLib.getAbsolutePath() + "/usr/lib:" + ffmpegLib.getAbsolutePath() + "/usr/lib";
        ENV_SSL_CERT_FILE = pythonLib.getAbsolutePath() + "/usr/etc/tls/cert.pem";
        ENV_PYTHONHOME = pythonLib.getAbsolutePath() + "/usr";

        // Must finish before the flag is set; its exception leaves the instance uninitialized.
        initLibraries(appContext, baseDir);
        pythonPath = pythonLib.getAbsolutePath();
        initialized = true;
    }

    /**
     * Extracts each bundled archive into its own folder under baseDir. A folder is rebuilt when it
     * is missing or when the stored version for it differs.
     */
    protected void initLibraries(Context context, File baseDir) throws YoutubeDLException {
        String[] libraryNames = {
                Const.PYTHON_FILE_NAME,
                Const.FFMPEG_FILE_NAME,
        };
        for (String libName : libraryNames) {
            // Any name other than the Python archive is treated as ffmpeg.
            String packageName = libName.equals(Const.PYTHON_FILE_NAME) ? pythonDirName : ffmpegDirName;

            File destination = new File(baseDir, packageName);
            File zipFile = new File(FileUtil.libsDir(), libName);
            // the archive size serves as its version
            String version = String.valueOf(zipFile.length());

            // A 1048576-byte archive is recorded as "1048576". Shipping an archive of any other
            // length no longer matches, so the folder is rebuilt.
            if (!destination.exists() || shouldUpdateLibrary(context, packageName, version)) {
                // Clearing first keeps stale files from an earlier unpack out of the new tree.
                FileUtils.deleteQuietly(destination);
                destination.mkdirs();

                try {
                    ZipUtils.unzip(zipFile, destination);
                } catch (Exception e) {
                    // A half-extracted folder is removed, so the next init sees it missing and
                    // extracts again.
                    FileUtils.deleteQuietly(destination);
                    throw new YoutubeDLException("failed to initialize " + packageName + ": ", e);
                }
                // The version is stored only after a successful unzip, so a failure is retried
                // later.
                updateLibrary(context, packageName, version);
            }
        }
    }

    /**
     * Unknown names return false, so only a missing folder triggers extraction for them.
     */
    private boolean shouldUpdateLibrary(Context context, String libName, String version) {
        SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(context);
        switch (libName) {
            case ffmpegDirName -> {
                return !version.equals(settingsRepository.ffmpegLibVersion());
            }
            case pythonDirName -> {
                return !version.equals(settingsRepository.pythonLibVersion());
            }
        }
        return false;
    }

    private void updateLibrary(Context context, String libName, String version) {
        SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(context);
        switch (libName) {
            case ffmpegDirName -> settingsRepository.ffmpegLibVersion(version);
            case pythonDirName -> settingsRepository.pythonLibVersion(version);
        }
    }

    /**
     * Throws an unchecked exception, unlike the checked YoutubeDLException used for run failures.
     */
    private void assertInit() {
        if (!initialized)
            throw new IllegalStateException("Instance not initialized!");

    }

    public VideoInfo getInfo(String url) throws YoutubeDLException, InterruptedException {
        return getInfo(new YoutubeDLRequest(url));
    }

    public VideoInfo getInfo(YoutubeDLRequest request) throws YoutubeDLException, InterruptedException {
        // --dump-json makes stdout a JSON document. In execute it also skips --no-mtime and lets
        // ignoreErrors accept a failing exit.
        request.addOption("--dump-json");
        if (Utils.isDebug() && pref.printVerbose()) {
            request.addOption("--verbose");
        }
        // Runs without a progress callback or pid, so this call cannot be cancelled through
        // destroyProcessById.
        YoutubeDLResponse response = execute(request, Const.SERVICE_YOUTUBE, null);
        if (Utils.isDebug()) {
            FileUtil.debugLog("out", response.getOut());
            FileUtil.debugLog("err", response.getErr());
            FileUtil.debugLog("eta", response.getEta());
            FileUtil.debugLog("cmd", cmd(response.getCommand()));
        }
        // Gson yields null for empty output, which is turned into the exception below; malformed
        // JSON throws Gson's own unchecked exception.
        VideoInfo videoInfo = gson.fromJson(response.getOut(), VideoInfo.class);

        if (videoInfo == null)
            throw new YoutubeDLException("Failed to fetch video information!");

        return videoInfo;
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request, String serviceKey) throws YoutubeDLException, InterruptedException {
        return execute(request, serviceKey, null);
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request, String serviceKey, DownloadProgressCallback callback) throws YoutubeDLException, InterruptedException {
        return execute(request, serviceKey, callback, null);
    }

    /**
     * Returns false when no run holds this pid, or, on Oreo and later, when that process has
     * already exited. True only means destroy was called, not that the process has ended.
     */
    public boolean destroyProcessById(String id) {
        Process p = id2Process.get(id);
        if (Utils.isOreoOrLater() && p != null && !p.isAlive()) return false;
        if (p == null) return false;
        try {
            p.destroy();
            return true;
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * Runs one child process and blocks until both streams close and it exits. A pid is optional,
     * and a pid already in use is rejected.
     */
    public YoutubeDLResponse execute(YoutubeDLRequest request, String serviceKey, DownloadProgressCallback callback, String pid) throws YoutubeDLException, InterruptedException {
        assertInit();

        // This check comes before any option is added, so a rejected call leaves the request
        // unchanged; the atomic putIfAbsent after start covers races.
        if (pid != null && id2Process.containsKey(pid)) {
            throw new YoutubeDLException("Process ID already exists!");
        }

        String runner = "yt_dlp";
        // serviceKey must not be null, since equals is called on it.
        boolean speedtest = serviceKey.equals("speedtest");
        // "instagram" switches the module to gallery_dl with -g; other non-speedtest runs get the
        // yt-dlp options below, and speedtest gets none of them.
        if (serviceKey.equals("instagram")) {
            request.addOption("-g");
            runner = "gallery_dl";
        } else if (!speedtest) {
            request.addOption("--no-warnings");
            // --no-cache-dir is added unless the request carries --cache-dir and getOption returns
            // a non-null value for it.
            if (!request.hasOption("--cache-dir") || request.getOption("--cache-dir") == null) {
                request.addOption("--no-cache-dir");
            }
            if (!request.hasOption("--dump-json")) {
                request.addOption("--no-mtime");
            }
            // Points yt-dlp at the bundled ffmpeg executable rather than one on PATH.
            request.addOption("--ffmpeg-location", ffmpegBin);
        }

        StringBuffer stdOutBuffer = new StringBuffer();
        StringBuffer stdErrBuffer = new StringBuffer();

        Date startTime = new Date();
        List<String> args = request.buildCommand();

        List<String> commandLineOptions = new ArrayList<>();
        // Yields [pythonBin, "-m", "yt_dlp", ...args] for downloads or [pythonBin, speedTestBin,
        // ...args] for the speed test.
        commandLineOptions.addAll(speedtest ? Arrays.asList(pythonBin, speedTestBin) : Arrays.asList(pythonBin, "-m", runner));
        commandLineOptions.addAll(args);

        Log.d(TAG, "command => " + commandLineOptions);

        ProcessBuilder processBuilder = new ProcessBuilder(commandLineOptions);
        Map<String, String> environment = processBuilder.environment();
        // The child gets its library path, CA bundle and Python home from the unpacked packages,
        // plus copies of several Android variables from this process.
        environment.put("LD_LIBRARY_PATH", ENV_LD_LIBRARY_PATH);
        environment.put("SSL_CERT_FILE", ENV_SSL_CERT_FILE);
        environment.put("BOOTCLASSPATH", System.getenv("BOOTCLASSPATH"));
        environment.put("ANDROID_ROOT", System.getenv("ANDROID_ROOT"));
        environment.put("ANDROID_DATA", System.getenv("ANDROID_DATA"));
        environment.put("ANDROID_ASSETS", System.getenv("ANDROID_ASSETS"));
        environment.put("ANDROID_STORAGE", System.getenv("ANDROID_STORAGE"));
        environment.put("EXTERNAL_STORAGE", System.getenv("EXTERNAL_STORAGE"));
        // Appending binDir lets the child find the bundled executables by name.
        environment.put("PATH", System.getenv("PATH") + ":" + binDir.getAbsolutePath());
        environment.put("LANG", "en_US.UTF-8");
        // HOME and PYTHONHOME both point at the unpacked Python usr dir.
        environment.put("HOME", ENV_PYTHONHOME);

        environment.put("PYTHONHOME", ENV_PYTHONHOME);
        environment.forEach((name, value) -> Log.d(TAG, "s => " + name + " | s2 => " + value));

        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            Log.d(TAG, "Process error => " + e.getMessage());

            throw new YoutubeDLException(e);
        }

        // Registered only after start succeeds, so a failed start leaves no entry behind. A run
        // that took the same pid meanwhile keeps it, and this one stops.
        if (pid != null && id2Process.putIfAbsent(pid, process) != null) {
            // The process already started, so it is stopped before the duplicate pid is reported.
            process.destroy();
            throw new YoutubeDLException("Process ID already exists!");
        }

        int exitCode;
        InputStream out = process.getInputStream();
        InputStream err = process.getErrorStream();
        // Both streams are read at once on separate threads, so a full pipe cannot block the child
        // while the other is waited on.
        StreamProcessExtractor stdOutProcessor = new StreamProcessExtractor(stdOutBuffer, out, callback);
        StreamGobbler stdErrProcessor = new StreamGobbler(stdErrBuffer, err);

        try {
            // Joining both readers before waitFor means the buffers hold all output when they are
            // read below.
            stdOutProcessor.join();
            stdErrProcessor.join();
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            try {
                // On interrupt the child is stopped and its pid freed before rethrowing. The
                // reader threads are not joined, and they end when the pipes close.
                process.destroy();
            } catch (Exception ignored) {
            }
            if (pid != null) {
                id2Process.remove(pid);
            }
            throw e;
        }
        // Freed before the exit-code check, so a failing run still releases its pid.
        if (pid != null) {
            id2Process.remove(pid);
        }

        String out_string = stdOutBuffer.toString();
        String err_string = stdErrBuffer.toString();

        // Only a positive exit code fails. It is tolerated when the request has --dump-json and
        // --ignore-errors and stdout is not empty.
        if (exitCode > 0 && !ignoreErrors(request, out_string)) {
            // Occurrences of the Python install path are cut from the error text.
            err_string = err_string.replaceAll(pythonPath, "");
            throw new YoutubeDLException(err_string);
        }
        Date endTime = new Date();
        // Both conversions truncate: 125000 ms gives 125 s and "2 Minute(s)", while 59999 ms gives
        // 59 s and "59 Second(s)".
        long elapsedTime = TimeUnit.MILLISECONDS.toSeconds(endTime.getTime() - startTime.getTime());
        long etaInMinute = TimeUnit.MILLISECONDS.toMinutes(endTime.getTime() - startTime.getTime());

        String eta = elapsedTime >= 60 ? etaInMinute + " Minute(s)" : elapsedTime + " Second(s)";
        YoutubeDLResponse response = new YoutubeDLResponse(commandLineOptions, exitCode, elapsedTime, out_string, err_string, eta);

        // Debug builds keep non-JSON output in the debug log as well as in logcat.
        if (Utils.isDebug()) {
            dumpOutput(request, out_string);
            if (!request.hasOption("--dump-json") && !StringUtils.isNullOrEmpty(out_string)) {
                Log.d(TAG, out_string);
            }
        }
        return response;
    }

    /**
     * Shortens a command for the debug log by dropping the list's commas and replacing the known
     * paths with short labels. "[a, b]" becomes "[a b]". The paths are used as regular
     * expressions.
     */
    private String cmd(List<String> command) {
        return command.toString()
                .replaceAll(",", "")
                .replaceAll(ffmpegBin, "ffmpeg")
                .replaceAll(pythonBin, "python3")
                .replaceAll(dlg_cookies, "dlg_cookies")
                .replaceAll(dlp_cookies, "dlp_cookies")
                .replaceAll(speedTestBin, "{path}/speedtest.py");
    }

    private void dumpOutput(YoutubeDLRequest request, String outputOfRequest) {
        if (!request.hasOption("--dump-json") && !StringUtils.isNullOrEmpty(outputOfRequest)) {
            FileUtil.debugLog("output", outputOfRequest);
        }
    }

    /**
     * True only for a JSON dump with --ignore-errors that still printed something.
     */
    private boolean ignoreErrors(YoutubeDLRequest request, String outputOfRequest) {
        return request.hasOption("--dump-json") && !StringUtils.isNullOrEmpty(outputOfRequest) && request.hasOption("--ignore-errors");
    }

}
