package ibr.dev.proapps;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The options screen, opened from the settings screen: one switch for each setting that the
 * speed test, the downloads, the library updates and the update checks read. The switches write
 * the default preferences file under the pref_* keys, which is where SettingsRepository reads
 * them.
 */
public class SettingsUI extends Settings_Activity {
    @Override
    protected Fragment fragment() {
        return new SettingsUIFragment();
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
