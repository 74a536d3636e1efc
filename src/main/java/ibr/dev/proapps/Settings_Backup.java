package ibr.dev.proapps;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ibr.dev.proapps.fragment.Fragment_settings_Backup;
import ibr.dev.proapps.utils.ThemeUtils;

/**
 * The backup and restore screen: the choices of Fragment_settings_Backup above the backup and
 * restore buttons.
 */
public class Settings_Backup extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place for the views inflated
        // below.
        ThemeUtils.setActivityTheme(this);
        // The fragment finds ib_backup and ib_restore through this activity when it creates its
        // preferences, so the layout must be set before that. A fragment restored from the saved
        // state would be created inside super.onCreate, before the layout, so the saved state is
        // not passed on and a new fragment is added every time (its choices live in the
        // preferences anyway).
        super.onCreate(null);
        setContentView(R.layout.activity_settings_backup);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new Fragment_settings_Backup())
                .commit();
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
