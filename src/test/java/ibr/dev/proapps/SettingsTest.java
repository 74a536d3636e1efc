/*
 * Checks the settings screens under Robolectric. Each test opens a settings activity and takes its
 * PreferenceFragmentCompat from settings_container. It then presses preferences by their
 * string-resource keys and reads the outcome from SettingsRepository, the next started activity,
 * the latest dialog, a toast or a snackbar. Each press is followed by idling the main looper, so
 * posted work runs before the assertions. The dialog helpers always act on the most recently shown
 * dialog, so a button press targets whatever the previous press opened.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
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

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The settings screens' jobs (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SettingsRepository pref;

    @Before
    public void device() {
        app = Device.install();
        pref = RepositoryHelper.getSettingsRepository(app);
    }

    /**
     * setup drives the activity to resumed, by which point the fragment in settings_container is
     * attached. The cast fails if that container holds another fragment type.
     */
    private static PreferenceFragmentCompat open(Class<? extends AppCompatActivity> screen) {
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * Keys are string resources, so the key is resolved through app before lookup. An unknown key
     * gives null, and the click then throws.
     */
    private Preference click(PreferenceFragmentCompat screen, int key) {
        Preference p = screen.findPreference(app.getString(key));
        p.performClick();
        idle();
        return p;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so dialogs, snackbars and starts posted by a
        // click exist before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Gives the newest dialog Robolectric recorded. If the last click opened none, this is a
        // dialog from an earlier click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        // button is one of AlertDialog's BUTTON_ constants; getButton returns null for a button
        // the dialog lacks.
        dialog().getButton(button).performClick();
        idle();
    }

    private Intent next() {
        // Read from the Application's shadow, so starts from any activity are seen. Each call
        // consumes one intent, in start order.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The snackbar's text, after its action is clicked when asked. */
    private static String snackbar(Activity activity, boolean action) {
        // Clicking the action first lets a test check what the action started; the text is read
        // afterwards from the same snackbar.
        if (action) activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void settingsEntries() throws Exception {
        PreferenceFragmentCompat screen = open(Settings_Activity.class);
        // keys and screens are parallel. The short class names are relative to the package, such
        // as ".Settings_prayer".
        int[] keys = {R.string.pref_select_city_prayer, R.string.pref_settings_ui, R.string.pref_settings_backup};
        String[] screens = {".Settings_prayer", ".SettingsUI", ".Settings_Backup"};
        for (int i = 0; i < keys.length; i++) {
            click(screen, keys[i]);
            assertEquals(screens[i], next().getComponent().getShortClassName());
        }
        // These four entries are disabled here, so performClick runs nothing, which the empty
        // dialog list below confirms.
        for (int key : new int[]{R.string.pref_delete_apk_files, R.string.pref_delete_libs_files, R.string.pref_delete_libraries_files, R.string.pref_logs}) {
            assertFalse(click(screen, key).isEnabled());
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // What the entries do in a debug build: the downloaded APKs go; the libraries go and the app closes.
        File apk = new File(FileUtil.updateDir(), "app.apk");
        assertTrue(apk.createNewFile());
        Preference p = screen.findPreference(app.getString(R.string.pref_delete_apk_files));
        // The listener is called directly because performClick on a disabled preference does
        // nothing.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
        assertFalse(apk.exists());
        assertEquals(app.getString(R.string.deleted), snackbar(screen.requireActivity(), false));
        p = screen.findPreference(app.getString(R.string.pref_delete_libs_files));
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent exit = next();
        // Masking with FLAG_ACTIVITY_CLEAR_TASK checks that this one flag is set, whatever other
        // flags are present.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only create is run, so isFinishing shows that ExitActivity finishes during onCreate.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }

    @Test
    public void userName() {
        PreferenceFragmentCompat screen = open(Settings_Activity.class);
        Preference name = click(screen, R.string.pref_user_name);
        ((EditText) dialog().findViewById(R.id.textInput)).setText("  Ali: <Omar>/?  ");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ali Omar", pref.userName());
        assertEquals("Ali Omar", name.getSummary().toString());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main's greeting is an Arabic prefix followed by the stored name.
        assertEquals("مرحبًا، Ali Omar", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
        click(screen, R.string.pref_user_name);
        // After the negative button, Utils.userName returns the fallback, "User @ " followed by
        // Utils.random, and no longer the name saved above.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("User @ " + Utils.random, Utils.userName(app));
    }

    @Test
    public void theme() {
        PreferenceFragmentCompat screen = open(Settings_Activity.class);
        Preference theme = click(screen, R.string.pref_theme);
        // The theme list holds three entries. Item 1 sets the summary to the Arabic word for dark.
        assertEquals(3, dialog().getListView().getCount());
        shadowOf(dialog().getListView()).performItemClick(1);
        idle();
        assertEquals("داكن", theme.getSummary().toString());
        // The snackbar's restart action starts Main. Building Main from that intent sets the
        // global night mode to MODE_NIGHT_YES.
        assertEquals(app.getString(R.string.restart_app), snackbar(screen.requireActivity(), true));
        Intent restart = next();
        assertEquals(".Main", restart.getComponent().getShortClassName());
        Robolectric.buildActivity(Main.class, restart).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Storing "light" directly and building a new Main gives MODE_NIGHT_NO, so Main applies
        // the stored theme when it is created.
        pref.theme("light");
        Robolectric.buildActivity(Main.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void optionsScreenSwitches() {
        PreferenceFragmentCompat screen = open(SettingsUI.class);
        int[] keys = {R.string.pref_use_byte, R.string.pref_share_result, R.string.pref_embed_subs, R.string.pref_embed_thumbnail,
                R.string.pref_sponsor_block, R.string.pref_add_meta_data, R.string.pref_print_verbose, R.string.pref_cleaner,
                R.string.pref_update_notify, R.string.pref_libs_update_notify};
        // readers must stay in the same order as keys, since readers[i] is the repository getter
        // for keys[i].
        BooleanSupplier[] readers = {pref::useByte, pref::shareResult, pref::embedSubs, pref::embedThumbnail, pref::sponsorBlock,
                pref::addMetaData, pref::printVerbose, pref::cleaner, pref::updateNotify, pref::libsUpdateNotify};
        for (int i = 0; i < keys.length; i++) {
            boolean before = readers[i].getAsBoolean();
            // Each switch must first show the stored value, and one click must then flip the
            // stored value. The key text labels any failing assertion.
            assertEquals(app.getString(keys[i]), before, ((TwoStatePreference) screen.findPreference(app.getString(keys[i]))).isChecked());
            click(screen, keys[i]);
            assertEquals(app.getString(keys[i]), !before, readers[i].getAsBoolean());
        }
    }

    @Test
    public void backupAndRestore() throws Exception {
        PreferenceFragmentCompat screen = open(Settings_Backup.class);
        Activity activity = screen.requireActivity();
        // Both of these backup options are disabled on this screen.
        assertFalse(screen.findPreference(app.getString(R.string.pref_file_pkg)).isEnabled());
        assertFalse(screen.findPreference(app.getString(R.string.pref_binary_files)).isEnabled());
        activity.findViewById(R.id.ib_backup).performClick();
        // Backup with no option ticked toasts select_an_option.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.select_an_option), R.id.md_toast_text));
        // Ticks the settings option, which the restore and backup steps below rely on.
        click(screen, R.string.pref_settings);
        activity.findViewById(R.id.ib_restore).performClick();
        // Restore before any backup exists toasts error.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.error), R.id.md_toast_text));
        pref.userName("Ali");
        activity.findViewById(R.id.ib_backup).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.backup_success), R.id.md_toast_text));
        // The backup writes prefsFile as XML, with the name as an element's text between > and <.
        assertTrue(Files.readString(FileUtil.prefsFile().toPath()).contains(">Ali<"));
        pref.userName("Omar");
        // Restore brings the backed-up name back over the newer one and offers a restart whose
        // action starts Main.
        activity.findViewById(R.id.ib_restore).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ali", pref.userName());
        assertEquals(app.getString(R.string.restart_app), snackbar(activity, true));
        assertEquals(".Main", next().getComponent().getShortClassName());
    }

    @Test
    public void restoreWithoutBackupKeepsThePackages() throws Exception {
        // Files created in site-packages and in the packages directory show whether a restore with
        // no backup deletes anything.
        File module = new File(FileUtil.sitePackagesDir(app), "yt_dlp/__init__.py");
        File binary = new File(FileUtil.packagesDir(app), "ffmpeg/ffmpeg");
        module.getParentFile().mkdirs();
        binary.getParentFile().mkdirs();
        assertTrue(module.createNewFile() && binary.createNewFile());
        Activity activity = open(Settings_Backup.class).requireActivity();
        // The python packages, then the binaries (the choices of a debug build), with no backup of either.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The options are ticked by writing default SharedPreferences directly, because these
        // preferences are disabled on this screen. commit writes synchronously, before the click.
        prefs.edit().putBoolean(app.getString(R.string.pref_file_pkg), true).commit();
        activity.findViewById(R.id.ib_restore).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(module.exists());
        prefs.edit().putBoolean(app.getString(R.string.pref_file_pkg), false).putBoolean(app.getString(R.string.pref_binary_files), true).commit();
        activity.findViewById(R.id.ib_restore).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        // Neither pass removed the existing files.
        assertTrue(module.exists() && binary.exists());
        // Restore toasts error and never restore_success.
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.error), R.id.md_toast_text));
        assertFalse(ShadowToast.showedCustomToast(app.getString(R.string.restore_success), R.id.md_toast_text));
    }
}
