package ibr.dev.proapps;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ibr.dev.proapps.fragment.Fragment_settings;
import ibr.dev.proapps.utils.ThemeUtils;

/**
 * The settings screen, opened from Main's settings card and user name. Its entries are those of
 * Fragment_settings; the screens it opens show their own preferences the same way.
 */
public class Settings_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place for the views inflated
        // below.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // A recreated activity gets its fragment back from the saved state, so it is added only
        // once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, fragment())
                    .commit();
        }
    }

    protected Fragment fragment() {
        return new Fragment_settings();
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
}
