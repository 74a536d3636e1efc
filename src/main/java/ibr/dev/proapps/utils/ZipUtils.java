/*
 * Extracts zip archives into a destination directory, either from a file on disk, which also
 * recreates Unix symlink entries, or from a stream read entry by entry. Both overloads resolve
 * each entry against the destination and throw IllegalAccessException for any entry whose
 * canonical path is not under it. They then create directory entries, and copy file entries after
 * creating any missing parent directories.
 */
package ibr.dev.proapps.utils;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

public final class ZipUtils {

    private ZipUtils() {
    }

    private static final String TAG = "ZipUtils";

    public static void unzip(File destFile, File destPath) throws IOException, ErrnoException, IllegalAccessException {
        try (ZipFile zipFile = new ZipFile(destFile)) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File extractTo = new File(destPath, entry.getName());
                // The trailing separator requires a strict child: an entry such as "../x"
                // resolving to the parent fails, and so does one resolving to destPath itself.
                // Extraction stops at that entry, keeping whatever was already written.
                if (!extractTo.getCanonicalPath().startsWith(destPath.getCanonicalPath() + File.separator))
                    throw new IllegalAccessException("Entry is outside of the target dir: " + entry.getName());
                if (entry.isDirectory()) extractTo.mkdirs();
                else if (entry.isUnixSymlink()) {
                    // The entry content is the link target
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // The entry bytes are read as UTF-8 text and used verbatim as the link
                        // target, with the link created at extractTo.
                        String symlink = IOUtils.toString(in, StandardCharsets.UTF_8);
                        Os.symlink(symlink, extractTo.getAbsolutePath());
                        Log.d(TAG, "symlink => " + symlink);
                    }
                } else {
                    // Archives need not contain separate directory entries, so the parents are
                    // created here before the file is opened.
                    extractTo.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(extractTo)) {
                        Log.d(TAG, "in => " + entry.getName());
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
    }

    public static void unzip(InputStream inputStream, File destPath) throws IOException, IllegalAccessException {
        try (ZipArchiveInputStream zipIn = new ZipArchiveInputStream(new BufferedInputStream(inputStream))) {
            ZipArchiveEntry entry;
            while ((entry = zipIn.getNextZipEntry()) != null) {
                File extractTo = new File(destPath, entry.getName());
                if (!extractTo.getCanonicalPath().startsWith(destPath.getCanonicalPath() + File.separator))
                    throw new IllegalAccessException("Entry is outside of the target dir: " + entry.getName());
                if (entry.isDirectory()) extractTo.mkdirs();
                else {
                    extractTo.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(extractTo)) {
                        // The archive stream yields only the current entry's bytes until
                        // getNextZipEntry is called, so this copies one entry. zipIn itself stays
                        // open, and only out is closed for each entry.
                        IOUtils.copy(zipIn, out);
                    }
                }
            }
        }
    }
}
