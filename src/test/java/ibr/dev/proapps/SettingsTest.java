package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import host.Device;

import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SettingsRepository pref;

    @Before
    public void device() {
        app = Device.install();
        // A new process on a device: the settings are read through this application.
        ReflectionHelpers.setStaticField(RepositoryHelper.class, "settingsRepo", null);
        pref = RepositoryHelper.getSettingsRepository(app);
    }

    private <T extends AppCompatActivity> PreferenceFragmentCompat open(Class<T> screen) {
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private Preference click(PreferenceFragmentCompat screen, int key) {
        Preference p = screen.findPreference(app.getString(key));
        p.performClick();
        idle();
        return p;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private String next() {
        return shadowOf(app).getNextStartedActivity().getComponent().getShortClassName();
    }

    /** The text of the snackbar shown on the screen, after clicking its action when asked. */
    private static String snackbar(Activity activity, boolean action) {
        View bar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        if (action) activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        return ((TextView) bar).getText().toString();
    }

    @Test
    public void settingsEntries() throws Exception {
        PreferenceFragmentCompat screen = open(Settings_Activity.class);
        click(screen, R.string.pref_select_city_prayer);
        assertEquals(".Settings_prayer", next());
        click(screen, R.string.pref_settings_ui);
        assertEquals(".SettingsUI", next());
        click(screen, R.string.pref_settings_backup);
        assertEquals(".Settings_Backup", next());
        for (int key : new int[]{R.string.pref_delete_apk_files, R.string.pref_delete_libs_files, R.string.pref_delete_libraries_files, R.string.pref_logs}) {
            assertFalse(click(screen, key).isEnabled());
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // What a debug build's entry does: the downloaded APKs go.
        File apk = new File(FileUtil.updateDir(), "app.apk");
        assertTrue(apk.createNewFile());
        Preference delete = screen.findPreference(app.getString(R.string.pref_delete_apk_files));
        assertTrue(delete.getOnPreferenceClickListener().onPreferenceClick(delete));
        idle();
        assertFalse(apk.exists());
        assertEquals(app.getString(R.string.deleted), snackbar(screen.requireActivity(), false));
    }

    @Test
    public void userName() {
        PreferenceFragmentCompat screen = open(Settings_Activity.class);
        Preference name = click(screen, R.string.pref_user_name);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textInput)).setText("  Ali: <Omar>/?  ");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ali Omar", pref.userName());
        assertEquals("Ali Omar", name.getSummary().toString());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("مرحبًا، Ali Omar", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
        click(screen, R.string.pref_user_name);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("User @ " + Utils.random, pref.userName());
        assertEquals("User @ " + Utils.random, Utils.userName(app));
    }

    @Test
    public void theme() {
        PreferenceFragmentCompat screen = open(Settings_Activity.class);
        ListPreference theme = screen.findPreference(app.getString(R.string.pref_theme));
        assertEquals("system", theme.getValue());
        theme.setValue("dark");
        idle();
        assertEquals("داكن", theme.getSummary().toString());
        assertEquals(app.getString(R.string.restart_app), snackbar(screen.requireActivity(), true));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(".Main", restart.getComponent().getShortClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Robolectric.buildActivity(Main.class, restart).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        theme.setValue("light");
        Robolectric.buildActivity(Main.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void optionsScreenSwitches() {
        PreferenceFragmentCompat screen = open(SettingsUI.class);
        int[] keys = {R.string.pref_use_byte, R.string.pref_share_result, R.string.pref_embed_subs, R.string.pref_embed_thumbnail,
                R.string.pref_sponsor_block, R.string.pref_add_meta_data, R.string.pref_print_verbose, R.string.pref_cleaner,
                R.string.pref_update_notify, R.string.pref_libs_update_notify};
        BooleanSupplier[] readers = {pref::useByte, pref::shareResult, pref::embedSubs, pref::embedThumbnail, pref::sponsorBlock,
                pref::addMetaData, pref::printVerbose, pref::cleaner, pref::updateNotify, pref::libsUpdateNotify};
        for (int i = 0; i < keys.length; i++) {
            TwoStatePreference sw = screen.findPreference(app.getString(keys[i]));
            boolean before = readers[i].getAsBoolean();
            assertEquals(app.getString(keys[i]), before, sw.isChecked());
            click(screen, keys[i]);
            assertEquals(app.getString(keys[i]), !before, readers[i].getAsBoolean());
        }
    }

    @Test
    public void backupAndRestore() throws Exception {
        PreferenceFragmentCompat screen = open(Settings_Backup.class);
        Activity activity = screen.requireActivity();
        assertFalse(screen.findPreference(app.getString(R.string.pref_file_pkg)).isEnabled());
        assertFalse(screen.findPreference(app.getString(R.string.pref_binary_files)).isEnabled());
        activity.findViewById(R.id.ib_backup).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.select_an_option), R.id.md_toast_text));
        click(screen, R.string.pref_settings);
        pref.userName("Ali");
        activity.findViewById(R.id.ib_backup).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.backup_success), R.id.md_toast_text));
        assertTrue(new String(Files.readAllBytes(FileUtil.prefsFile().toPath())).contains(">Ali<"));
        pref.userName("Omar");
        activity.findViewById(R.id.ib_restore).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ali", pref.userName());
        assertEquals(app.getString(R.string.restart_app), snackbar(activity, true));
        assertEquals(".Main", next());
    }
}
