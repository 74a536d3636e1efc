package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.AppCompatTextView;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void device() {
        Device.install();
    }

    @Test
    public void opensWithVersionLine() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppCompatTextView version = main.findViewById(R.id.textView);
        assertEquals("برو آبس - الإصدار 2.5.1 (مستقر) لمعمارية arm", version.getText().toString());
    }
}
