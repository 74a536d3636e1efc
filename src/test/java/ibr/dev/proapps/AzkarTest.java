/*
 * Checks that both Azkar screens show their numbered cards, each with text in its first child, and
 * that a click gives each card the selected background color it did not have before.
 */
package ibr.dev.proapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AzkarTest {

    @Before
    public void device() {
        Device.install();
    }

    @Test
    public void cardsShowAndATappedCardTurnsSelected() {
        check(Robolectric.buildActivity(Azkar1.class).setup().get(), 25);
        check(Robolectric.buildActivity(Azkar2.class).setup().get(), 26);
    }

    /**
     * Cards are looked up by resource name, card_1 up to card_<cards>. A count above the layout's
     * cards finds no view and fails; cards beyond the count go unchecked.
     */
    private static void check(Activity screen, int cards) {
        int selected = ContextCompat.getColor(screen, R.color.cardSelected);
        for (int i = 1; i <= cards; i++) {
            CardView card = screen.findViewById(screen.getResources().getIdentifier("card_" + i, "id", screen.getPackageName()));
            assertTrue(((TextView) card.getChildAt(0)).getText().length() > 0);
            // Checking the color before the click shows that the click sets it, not the layout. A
            // card that starts out selected fails here.
            assertNotEquals(selected, card.getCardBackgroundColor().getDefaultColor());
            card.performClick();
            assertEquals(selected, card.getCardBackgroundColor().getDefaultColor());
        }
    }
}
