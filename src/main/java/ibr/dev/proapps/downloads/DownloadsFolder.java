package ibr.dev.proapps.downloads;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ibr.dev.proapps.R;
import ibr.dev.proapps.utils.ThemeUtils;

/**
 * The downloads screen opened from Main. It only hosts DownloadsFragment, which lists the files.
 */
public class DownloadsFolder extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place for the views inflated
        // below.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        // After a recreation the fragment manager restores the fragment itself, so it is added
        // only on the first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.downloads_container, new DownloadsFragment())
                    .commit();
        }
    }
}
