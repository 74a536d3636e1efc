/*
 * Hosts three swipeable tabs for images, videos and gallery, and closes itself when the toolbar
 * home button is pressed.
 */
package ibr.dev.proapps.status;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ibr.dev.proapps.R;
import ibr.dev.proapps.status.adapter.TabAdapter;
import ibr.dev.proapps.utils.ThemeUtils;

public class TabActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the chosen theme is in place before the window and
        // layout are built.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());

        // Insertion order sets the tab order, left to right.
        adapter.addFragment(new ImagesFragment(), getString(R.string.images));
        adapter.addFragment(new VideosFragment(), getString(R.string.videos));
        adapter.addFragment(new GalleryFragment(), getString(R.string.gallery_tab));

        viewPager.setAdapter(adapter);
        // Tab labels come from the pager adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true to consume the up press after finishing; other items fall through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
