package ibr.dev.proapps;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Prayer settings, opened from PrayerUI's menu and from the settings screen. The preferences are
 * written to the default preferences file under the pref_* keys SettingsRepositoryImpl reads, so
 * PrayerUI and PrayerWorker see a change on their next read.
 */
public class Settings_prayer extends Settings_Activity {

    @Override
    protected Fragment fragment() {
        return new PrayerPreferences();
    }

    /**
     * The city, Shuruq, daily sync and Hijri notification preferences from preference_prayer.
     */
    public static class PrayerPreferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_prayer, rootKey);
        }
    }
}
