package ibr.dev.proapps.utils;

import android.content.SharedPreferences;

import ibr.dev.proapps.AppShell;
import ibr.dev.proapps.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

public final class LogUtils {

    private LogUtils() {
    }

    /**
     * The full stack trace, causes included, as printStackTrace writes it.
     */
    public static String getStacktrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * What the app records for debugging: the last crash kept in the settings, then every file in
     * the debug folder (debug.log from the crash handler, the writeLog and debugLog files), newest
     * first. debug.log is left out while it holds the same crash as the settings. forDialog gives
     * the text alone for the logs dialog; otherwise it is wrapped in StringUtils.errorReport, with
     * the app and device lines, so the copy can be pasted into a report.
     */
    public static String getLogs(SharedPreferences prefs, boolean forDialog) {
        StringBuilder logs = new StringBuilder();
        String lastCrash = prefs.getString(AppShell.getContext().getString(R.string.pref_last_crash), "none");
        if (!lastCrash.equals("none")) {
            // The crash text starts with its own "--------- Last crash: <date>" line.
            appendSection(logs, null, lastCrash);
        }

        File[] files = FileUtil.debugDir().listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                String content;
                try {
                    content = FileUtils.readFileToString(file, "UTF-8");
                } catch (IOException e) {
                    content = "Error => " + e.getMessage();
                }
                if (file.equals(FileUtil.debugFile()) && content.equals(lastCrash)) continue;
                appendSection(logs, file.getName() + " (" + DateUtils.dateNow(file.lastModified()) + ")", content);
            }
        }
        String text = logs.length() == 0 ? AppShell.getContext().getString(R.string.no_logs) : logs.toString().trim();
        return forDialog ? text : StringUtils.errorReport(text);
    }

    /**
     * A null title adds no heading line.
     */
    private static void appendSection(StringBuilder logs, String title, String content) {
        if (title != null) logs.append("--------- ").append(title).append("\n");
        logs.append(content.trim()).append("\n\n");
    }
}
