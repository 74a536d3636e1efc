/*
 * Copies, at the user's choice, the site-packages directory, the packages directory and the
 * default shared-preferences XML to or from a backup directory. Checkbox values stored in the
 * default preferences select the parts. Backup and restore buttons in the hosting activity's
 * layout open confirmation dialogs that run each selected part in a fixed order: packages,
 * binaries, settings. Each part reports its result with an MDToast. Restoring settings parses the
 * backup XML, replays its typed entries into the default preferences and then offers a restart
 * through a Snackbar.
 */
package ibr.dev.proapps.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import ibr.dev.proapps.Main;
import ibr.dev.proapps.R;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.MDToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Fragment_settings_Backup extends PreferenceFragmentCompat {
    private static final String TAG = Fragment_settings_Backup.class.getSimpleName();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_backup, rootKey);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        CheckBoxPreference checkBoxPreference = findPreference(getString(R.string.pref_file_pkg));
        CheckBoxPreference checkBoxPreferenceBinary = findPreference(getString(R.string.pref_binary_files));

        // Disabling only blocks toggling; the dialogs below still read whatever value each
        // checkbox has stored.
        checkBoxPreference.setEnabled(Utils.isDebug());
        checkBoxPreferenceBinary.setEnabled(Utils.isDebug());

        // The buttons are looked up in the activity's view hierarchy, not this fragment's, so the
        // hosting activity's layout must contain ib_backup and ib_restore.
        final Button ibBackup = requireActivity().findViewById(R.id.ib_backup);
        ibBackup.setOnClickListener(v -> new AlertDialog.Builder(requireContext(), R.style.showAlertStyle)
                .setMessage(getString(R.string.backup_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.backup), (dialog, id) -> {
                    if (prefs.getBoolean(getString(R.string.pref_file_pkg), false))
                        backupRestore(true);

                    if (prefs.getBoolean(getString(R.string.pref_binary_files), false))
                        backupRestoreBinary(true);

                    if (prefs.getBoolean(getString(R.string.pref_settings), false))
                        backupUserPrefs(requireContext());

                    // The warning shows only when all four flags are false; pref_database counts
                    // as a selection even though none of the steps above reads it.
                    if (!prefs.getBoolean(getString(R.string.pref_database), false) &&
                            !prefs.getBoolean(getString(R.string.pref_settings), false) &&
                            !prefs.getBoolean(getString(R.string.pref_file_pkg), false) &&
                            !prefs.getBoolean(getString(R.string.pref_binary_files), false)) {
                        showToast(getString(R.string.select_an_option), 2);
                    }
                }).setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel()).create().show());


        final Button ibRestore = requireActivity().findViewById(R.id.ib_restore);
        ibRestore.setOnClickListener(v -> new AlertDialog.Builder(requireContext(), R.style.showAlertStyle)
                .setMessage(getString(R.string.restore_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.restore), (dialog, id) -> {
                    if (prefs.getBoolean(getString(R.string.pref_file_pkg), false))
                        backupRestore(false);

                    if (prefs.getBoolean(getString(R.string.pref_binary_files), false))
                        backupRestoreBinary(false);

                    if (prefs.getBoolean(getString(R.string.pref_settings), false))
                        restoreUserPrefs(requireContext());

                    if (!prefs.getBoolean(getString(R.string.pref_database), false) &&
                            !prefs.getBoolean(getString(R.string.pref_settings), false) &&
                            !prefs.getBoolean(getString(R.string.pref_file_pkg), false) &&
                            !prefs.getBoolean(getString(R.string.pref_binary_files), false)) {
                        showToast(getString(R.string.select_an_option), 2);
                    }
                }).setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel()).create().show());
    }

    /**
     * Used only after a settings restore, because restored values may need Main to be relaunched
     * before they take effect.
     */
    private void restart() {
        Snackbar.make(requireView(), getString(R.string.restart_app), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.restart), v -> restartMainActivity()).show();
    }

    private void restartMainActivity() {
        Intent intent = new Intent(requireActivity().getApplicationContext(), Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * With backup true, sitePackagesDir is copied to backupDir/pypi; with false, the same copy
     * runs in reverse. A missing or empty source raises IOException before anything is deleted, so
     * the target is left intact and the error toast is shown.
     */
    private void backupRestore(boolean backup) {
        FileUtil.pypiDir();
        File sourceLocation = backup ? FileUtil.sitePackagesDir(requireContext()) : new File(FileUtil.backupDir(), "pypi");
        File targetLocation = backup ? new File(FileUtil.backupDir(), "pypi") : FileUtil.sitePackagesDir(requireContext());
        try {
            if (FileUtils.isEmptyDirectory(sourceLocation)) throw new IOException("Nothing to copy in " + sourceLocation);
            // Deleting the target first makes it an exact copy of the source rather than a merge
            // with older files.
            if (targetLocation.exists()) FileUtil.deleteRecursive(targetLocation);
            if (!targetLocation.exists()) targetLocation.mkdir();
            FileUtils.copyDirectory(sourceLocation, targetLocation);
            showToast(backup ? getString(R.string.backup_success) :
                    getString(R.string.restore_success), 1);
        } catch (IOException e) {
            Log.d(TAG, "Error => " + e.getMessage());
            showToast(getString(R.string.error), 3);
        }
    }

    /**
     * Same flow as backupRestore, between packagesDir and backupDir/binary.
     */
    private void backupRestoreBinary(boolean backup) {
        FileUtil.binaryDir();
        File sourceLocation = backup ? FileUtil.packagesDir(requireContext()) : new File(FileUtil.backupDir(), "binary");
        File targetLocation = backup ? new File(FileUtil.backupDir(), "binary") : FileUtil.packagesDir(requireContext());
        try {
            if (FileUtils.isEmptyDirectory(sourceLocation)) throw new IOException("Nothing to copy in " + sourceLocation);
            if (targetLocation.exists()) FileUtil.deleteRecursive(targetLocation);
            if (!targetLocation.exists()) targetLocation.mkdir();
            FileUtils.copyDirectory(sourceLocation, targetLocation);
            showToast(backup ? getString(R.string.backup_success) :
                    getString(R.string.restore_success), 1);
        } catch (IOException e) {
            Log.d(TAG, "Error => " + e.getMessage());
            showToast(getString(R.string.error), 3);
        }
    }

    private void backupUserPrefs(Context context) {
        File srcFile = FileUtil.prefsFile();
        // destFile is the live preferences file, named <package>_preferences.xml under
        // shared_prefs next to the files directory, and the copy goes from it into the backup file
        // srcFile.
        File destFile = new File(context.getFilesDir(), "../shared_prefs/" + context.getPackageName() + "_preferences.xml"); // user prefs
        try {
            // Any older backup is deleted before the copy.
            if (srcFile.exists()) srcFile.delete();
            FileUtils.copyFile(destFile, srcFile);
            showToast(getString(R.string.backup_success), 1);
        } catch (IOException e) {
            Log.d(TAG, "Error => " + e.getMessage());
            showToast(getString(R.string.error), 3);
        }
    }

    /**
     * Only direct children of the root named string, boolean, long or int are restored; other
     * element types are skipped. For example, <int name="x" value="5"/> becomes putInt("x", 5). A
     * boolean counts as true only when its value is exactly "true". Keys absent from the backup
     * keep their current values because the editor is never cleared. A missing backup file leads
     * to the error toast.
     */
    private void restoreUserPrefs(Context context) {
        File prefsFile = FileUtil.prefsFile();
        try (InputStream inputStream = new FileInputStream(prefsFile)) { // Parse the shared preferences XML file
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
            Element root = document.getDocumentElement(); // Get root element
            Node node = root.getFirstChild();
            while (node != null) {
                // The node-type check skips the whitespace text nodes that lie between elements.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String elementName = element.getNodeName();
                    String key = element.getAttribute("name");
                    switch (elementName) {
                        case "string":
                            prefsEditor.putString(key, element.getTextContent());
                            break;
                        case "boolean":
                            boolean booleanValue = element.getAttribute("value").equals("true");
                            prefsEditor.putBoolean(key, booleanValue);
                            break;
                        case "long":
                            long longValue = Long.parseLong(element.getAttribute("value"));
                            prefsEditor.putLong(key, longValue);
                            break;
                        case "int":
                            int intValue = Integer.parseInt(element.getAttribute("value"));
                            prefsEditor.putInt(key, intValue);
                            break;
                    }

                }
                node = node.getNextSibling();
            }
            // All entries are staged on one editor and applied together after the walk. A parse
            // failure happens before any put, so the current preferences stay unchanged.
            prefsEditor.apply();
            restart();
        } catch (IOException | SAXException | ParserConfigurationException e) {
            Log.d(TAG, "Error => " + e.getMessage());
            showToast(getString(R.string.error), 3);
        }
    }

    /**
     * The type is passed straight to MDToast. This class uses 1 after success, 2 when no option is
     * selected and 3 after an error.
     */
    private void showToast(final String text, final int type) {
        MDToast.makeText(requireContext(), text, MDToast.LENGTH_LONG, type).show();
    }
}
