/*
 * Builds the main settings screen from a preference XML resource and wires its entries to open
 * other settings activities, delete update and library directories, edit the user name and show
 * logs. On creation it walks the preference tree once to fill every leaf summary. While the
 * fragment is resumed it listens for shared-preference changes, refreshes the changed entry's
 * summary and offers an app restart after a theme change. The user-name dialog saves through
 * setPreferenceValue, which cleans the input or generates a name, then calls back to refresh the
 * summary. The delete and log entries are disabled unless Utils.isDebug() returns true.
 */
package ibr.dev.proapps.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import ibr.dev.proapps.ExitActivity;
import ibr.dev.proapps.Main;
import ibr.dev.proapps.R;
import ibr.dev.proapps.SettingsUI;
import ibr.dev.proapps.Settings_Backup;
import ibr.dev.proapps.Settings_prayer;
import ibr.dev.proapps.Utils;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.ClipboardUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.LogUtils;
import ibr.dev.proapps.utils.StringUtils;

import java.io.File;
import java.util.Objects;

public class Fragment_settings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences, assigned in onCreatePreferences; the user-name summary and the
     * log dialog read it, so they rely on that assignment having run.
     */
    private SharedPreferences prefs;

    public Fragment_settings() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_setting, rootKey);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // With readAgain false, XML defaults are written only if defaults were never applied
        // before, so user values are not overwritten. It runs before initSummary so that first-run
        // summaries show those defaults.
        PreferenceManager.setDefaultValues(requireContext(), R.xml.preference_setting, false);
        initSummary(getPreferenceScreen());

        // Returning false reports the click as unhandled, so the preference's own default click
        // handling still runs after the activity is started.
        findPreference(getString(R.string.pref_select_city_prayer)).setOnPreferenceClickListener(clickedPreference -> {
            requireActivity().startActivity(new Intent(requireActivity(), Settings_prayer.class));
            return false;
        });

        Preference deleteApkFiles = findPreference(getString(R.string.pref_delete_apk_files));
        // A disabled preference takes no clicks, so the listener below only fires in debug builds.
        if (!Utils.isDebug()) deleteApkFiles.setEnabled(false);
        deleteApkFiles.setOnPreferenceClickListener(clickedPreference -> {
            // The confirmation Snackbar appears only when deleteDir reports success; otherwise the
            // click returns false and nothing is shown.
            if (FileUtil.deleteDir(FileUtil.updateDir())) {
                Snackbar.make(new ContextThemeWrapper(requireContext(), R.style.custom_snackbar),
                                requireView(), getString(R.string.deleted), Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(requireContext(), R.color.white)).show();
                return true;
            }
            return false;
        });

        Preference deleteLibsFiles = findPreference(getString(R.string.pref_delete_libs_files));
        if (!Utils.isDebug()) deleteLibsFiles.setEnabled(false);
        deleteLibsFiles.setOnPreferenceClickListener(clickedPreference -> {
            // Removes the whole base directory, then exits and drops the task from recents instead
            // of staying on this screen.
            File baseDir = FileUtil.baseDir(requireContext());
            if (baseDir.exists()) {
                FileUtil.deleteRecursive(baseDir);
                ExitActivity.exitAndRemoveFromRecentApps(requireActivity());
                return true;
            }
            return false;
        });

        Preference deleteLibrariesFiles = findPreference(getString(R.string.pref_delete_libraries_files));
        if (!Utils.isDebug()) deleteLibrariesFiles.setEnabled(false);

        deleteLibrariesFiles.setOnPreferenceClickListener(clickedPreference -> {
            if (FileUtil.deleteDir(FileUtil.libsDir())) {
                Snackbar.make(new ContextThemeWrapper(requireContext(), R.style.custom_snackbar), requireView(),
                                getString(R.string.deleted), Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(requireContext(), R.color.white)).show();
                return true;
            }
            return false;
        });

        findPreference(getString(R.string.pref_settings_ui)).setOnPreferenceClickListener(clickedPreference -> {
            requireActivity().startActivity(new Intent(requireActivity(), SettingsUI.class));
            return false;
        });

        Preference userNamePref = this.findPreference(getString(R.string.pref_user_name));
        // Empty default and reset values mean the dialog is pre-filled with the stored name, or ""
        // if none; the callback refreshes the summary after each save.
        userNamePref.setOnPreferenceClickListener(clickedPreference ->
                showEditTextPreferenceWithResetPossibility(clickedPreference, "", "", value -> updateUserNameSummary(userNamePref)));
        // Sets the initial summary, since the click callback only runs after an edit.
        updateUserNameSummary(userNamePref);

        findPreference(this.getString(R.string.pref_settings_backup)).setOnPreferenceClickListener(clickedPreference -> {
            requireActivity().startActivity(new Intent(requireActivity(), Settings_Backup.class));
            return false;
        });

        Preference logsPref = this.findPreference(getString(R.string.pref_logs));
        if (!Utils.isDebug()) logsPref.setEnabled(false);
        // The dialog text and the copied text both come from LogUtils.getLogs, with the flag true
        // for display and false for copying.
        logsPref.setOnPreferenceClickListener(clickedPreference -> {
            new AlertDialog.Builder(requireContext(), R.style.showAlertStyle)
                    .setTitle(requireContext().getString(R.string.logcat))
                    .setMessage(LogUtils.getLogs(prefs, true))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(android.R.string.copy, (dialog, which) -> ClipboardUtils.copy(requireContext(), LogUtils.getLogs(prefs, false)))
                    .show();
            return true;
        });
    }

    /**
     * Recurses into groups so that only leaf preferences get summaries, at any nesting depth.
     */
    private void initSummary(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                initSummary(preferenceGroup.getPreference(i));
            }
        } else {
            updatePrefSummary(preference);
        }
    }

    /**
     * A null preference matches neither instanceof test and is ignored, which covers changed keys
     * that have no entry on this screen.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            p.setSummary(((ListPreference) p).getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // An EditTextPreference whose title contains "password" in any case is masked. A
            // missing title throws here.
            if (Objects.requireNonNull(p.getTitle()).toString().toLowerCase().contains("password")) {
                p.setSummary("******");
            } else if (p.getSummaryProvider() == null) {
                p.setSummary(editTextPref.getText());
            }
        }
    }

    /**
     * A non-empty value is trimmed and stripped of \ > < " | * ? ' % : # /, so " Ali:01/ " is
     * stored as "Ali01". A null or empty value, which the Reset button always sends, becomes
     * "Debugger @ " or "User @ " followed by Utils.random. Input made only of stripped characters,
     * such as "///", passes the first check and is stored as "".
     */
    private void setPreferenceValue(String key, String value, Consumer<String> callback) {
        if (!StringUtils.isNullOrEmpty(value)) {
            value = value.trim().replaceAll("[\\\\><\"|*?'%:#/]", "");
        } else {
            value = Utils.isDebug() ? "Debugger @ " + Utils.random : "User @ " + Utils.random;
        }

        // apply updates the in-memory preferences at once, so the callback below already reads the
        // new value. While resumed it also triggers onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(key, value).apply();
        if (callback != null) {
            callback.accept(value);
        }
    }

    private void updateUserNameSummary(final Preference preference) {
        // When the key exists the app_name default is never used; it only satisfies getString.
        if (prefs.contains(getString(R.string.pref_user_name))) {
            preference.setSummary(prefs.getString(getString(R.string.pref_user_name), getString(R.string.app_name)));
        } else {
            // Fall back to the repository's user name, or the generated one if none is stored.
            SettingsRepository settingsRepository = RepositoryHelper.getSettingsRepository(requireContext());
            // "none" is the repository's marker for no stored name.
            String savedUsername = !settingsRepository.userName().equals("none") ? settingsRepository.userName() : Utils.userName(requireContext());
            preference.setSummary(savedUsername);
        }
    }

    /**
     * Shows a custom text dialog instead of a built-in preference dialog. OK saves the typed text
     * and Reset saves null, which setPreferenceValue turns into a generated name. Returning true
     * marks the click as handled.
     */
    private boolean showEditTextPreferenceWithResetPossibility(Preference preference, String defaultValue, String resetValue, Consumer<String> callback) {
        final View view = getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        final EditText editText = view.findViewById(R.id.textInput);

        editText.setTag(defaultValue);
        final String text = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString(preference.getKey(), resetValue);

        editText.setText(text);
        editText.requestFocus();

        new AlertDialog.Builder(requireContext(), R.style.showAlertStyle)
                .setTitle(preference.getTitle())
                .setView(view)
                .setPositiveButton(R.string.ok, (dlgInterface, i) -> setPreferenceValue(preference.getKey(), editText.getText().toString(), callback))
                .setNegativeButton(R.string.reset, (dlgInterface, i) -> setPreferenceValue(preference.getKey(), null, callback))
                .create().show();
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key can be null or empty, so it is checked before comparing. The theme check only
        // offers a restart and does not apply the theme.
        if (!StringUtils.isNullOrEmpty(key)) {
            if (key.equals(getString(R.string.pref_theme))) {
                Snackbar.make(new ContextThemeWrapper(requireContext(), R.style.custom_snackbar),
                                requireView(), getString(R.string.restart_app), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.restart), view -> restartMainActivity()).setActionTextColor(ContextCompat.getColor(requireContext(), R.color.white)).show();
            }
        }
        // Runs for every key, including ones not shown here; those look up as null and
        // updatePrefSummary ignores them.
        updatePrefSummary(findPreference(key));
    }

    private void restartMainActivity() {
        Intent intent = new Intent(requireActivity().getApplicationContext(), Main.class);
        // CLEAR_TOP removes activities above Main in its task, including this settings screen, and
        // NEW_TASK allows the application context to launch it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits change handling to while the screen
        // is visible; the two calls must stay paired.
        Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
    }
}
