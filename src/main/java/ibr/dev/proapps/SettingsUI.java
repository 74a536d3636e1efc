package ibr.dev.proapps;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import ibr.dev.proapps.utils.ThemeUtils;

/**
 * The options screen, opened from the settings screen: one switch for each setting that the
 * speed test, the downloads, the library updates and the update checks read. The switches write
 * the default preferences file under the pref_* keys, which is where SettingsRepository reads
 * them.
 */
public class SettingsUI extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place for the views inflated
        // below.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsUIFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The switches of preference_ui. Their defaults are those of SettingsRepositoryImpl, so a
     * switch shows what the code reads before the user has touched it.
     */
    public static class SettingsUIFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_ui, rootKey);
        }
    }
}
