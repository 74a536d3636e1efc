/*
 * Runs the speed-test screen under Robolectric, with the scripts unpacked by Libraries.setUp. A
 * TextWatcher on waitBar records every text it shows, so a test can see output arrive in steps.
 * The share button is followed through GetLibs with service 103, which saves the result image
 * named by the end of pref.resultUrl in shareDir and then starts a chooser. Other tests cover the
 * byte unit with sharing off, and the messages shown when the script is missing or YouTubeDL has
 * not been initialised.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import host.Device;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.settings.RepositoryHelper;
import ibr.dev.proapps.settings.SettingsRepository;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.GetLibs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private Application app;
    private SettingsRepository pref;
    /**
     * Collects every waitBar text across one run, in order; each test gets its own list.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void device() {
        app = Device.install();
        pref = RepositoryHelper.getSettingsRepository(app);
    }

    /** Runs until the spinner hides, which the test's end (result or error) does; keeps each text shown. */
    private SpeedTest run() {
        // The lifecycle is driven by hand so the watcher is attached after create builds the views
        // but before start, resume and visible. Texts set from start onwards are therefore
        // captured.
        ActivityController<SpeedTest> controller = Robolectric.buildActivity(SpeedTest.class).create();
        SpeedTest screen = controller.get();
        ((TextView) screen.findViewById(R.id.waitBar)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        // Up to 600 steps of 100 ms, about 60 s of device time. It returns even if the spinner is
        // still visible, leaving the assertions to fail.
        for (int i = 0; i < 600 && screen.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) Device.run(100);
        return screen;
    }

    private static String text(SpeedTest screen) {
        return ((TextView) screen.findViewById(R.id.waitBar)).getText().toString();
    }

    @Test
    public void testsSpeedAndSharesTheResultImage() throws Exception {
        Libraries.setUp(app);
        SpeedTest screen = run();
        // Each line as it came, then the whole output.
        assertTrue(shown.toString(), shown.size() > 2 && !shown.get(0).contains("\n") && text(screen).startsWith(shown.get(0)));
        assertTrue(text(screen), text(screen).contains("Download: ") && text(screen).contains("Mbit/s"));
        String url = pref.resultUrl();
        // The result URL must be the result page's image path, made of digits and ending in .png.
        assertTrue(url, url.matches("http://www\\.speedtest\\.net/result/\\d+\\.png"));

        LinearLayout main = screen.findViewById(R.id.main_layout);
        // The share button is the last child added to main_layout.
        Button share = (Button) main.getChildAt(main.getChildCount() - 1);
        assertEquals(app.getString(R.string.share_result_button), share.getText().toString());
        share.performClick();
        assertTrue(screen.isFinishing());
        Intent job = shadowOf(app).getNextStartedActivity();
        assertEquals(GetLibs.class.getName(), job.getComponent().getClassName());
        // The press finishes SpeedTest and starts GetLibs with the int extra service set to 103.
        assertEquals(103, job.getIntExtra("service", 0));

        GetLibs getLibs = Robolectric.buildActivity(GetLibs.class, job).setup().get();
        for (int i = 0; i < 100 && !getLibs.isFinishing(); i++) Device.run(100);
        // The image is named by the URL's last path segment, so ".../result/123.png" is saved as
        // 123.png.
        File image = new File(FileUtil.shareDir(), url.substring(url.lastIndexOf('/') + 1));
        assertTrue(image.length() > 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(image.getName()));
    }

    @Test
    public void aResultImageUnderOneKbIsSharedToo() throws Exception {
        // Writes the bytes decoded from the inline Base64 text to speedtest/small.png in device
        // state. resultUrl then points at that name, and GetLibs is started directly with service
        // 103.
        File image = new File(Device.STATE, "speedtest/small.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        pref.resultUrl("http://www.speedtest.net/result/small.png");
        GetLibs getLibs = Robolectric.buildActivity(GetLibs.class, new Intent(app, GetLibs.class).putExtra("service", 103)).setup().get();
        for (int i = 0; i < 100 && !getLibs.isFinishing(); i++) Device.run(100);
        // Progress must reach 100% and a chooser must start, even for this small file.
        assertEquals("100%", ((TextView) getLibs.findViewById(R.id.percentage)).getText().toString());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void bytesWithoutSharing() throws Exception {
        Libraries.setUp(app);
        // useByte switches the unit to Mbyte/s. With shareResult false, resultUrl stays "none" and
        // main_layout keeps its two children, with no share button added.
        pref.useByte(true);
        pref.shareResult(false);
        SpeedTest screen = run();
        assertTrue(text(screen), text(screen).contains("Download: ") && text(screen).contains("Mbyte/s"));
        assertTrue(text(screen), !text(screen).contains("Share results"));
        assertEquals("none", pref.resultUrl());
        LinearLayout main = screen.findViewById(R.id.main_layout);
        assertEquals(2, main.getChildCount());
    }

    @Test
    public void withoutTheScriptOrBeforeInitTheTestEndsWithItsMessage() throws Exception {
        // Before Libraries.setUp nothing is unpacked, so the screen shows speedtest_not_found
        // right away with the spinner GONE.
        SpeedTest screen = Robolectric.buildActivity(SpeedTest.class).setup().get();
        assertEquals(app.getString(R.string.speedtest_not_found), text(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

        // The script unpacked by an earlier start, but this start's init has not run yet.
        Libraries.setUp(app);
        // Clearing the static initialized flag makes the run end with "Instance not initialized!"
        // although the script is present.
        YouTubeDL.initialized = false;
        screen = run();
        assertEquals("Instance not initialized!", text(screen));
    }
}
