/*
 * Activity that shows the azkar2 layout and wires 26 cards, card_1 to card_26, so that tapping one
 * paints its background with the cardSelected colour. A card cannot be unmarked, because no code
 * path restores the earlier colour. The colour is held only by the views and is not written to
 * saved state, so recreating the activity clears every mark. Apart from the click listeners, the
 * only behaviour is the home button in the action bar, which closes the screen.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

public class Azkar2 extends AppCompatActivity {
    /**
     * Refers to the activity itself; each click lambda uses it to look up the colour.
     */
    private final Context context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cards are looked up in this layout, so it must be set before the findViewById calls
        // below.
        setContentView(R.layout.azkar2);
        // For a floating, dialog-style window, this stops a touch outside from finishing the
        // activity. On a full-screen window it changes nothing.
        this.setFinishOnTouchOutside(false);

        // Each id, card_1 through card_26, must be present in azkar2. Otherwise findViewById
        // yields null and the following setOnClickListener throws inside onCreate.
        CardView card1 = findViewById(R.id.card_1);
        // The lambda refers to card1 itself, so only the tapped card is repainted. A second tap
        // repeats the same colour and shows no change.
        card1.setOnClickListener(v -> {
            card1.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card2 = findViewById(R.id.card_2);
        card2.setOnClickListener(v -> {
            card2.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card3 = findViewById(R.id.card_3);
        card3.setOnClickListener(v -> {
            card3.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card4 = findViewById(R.id.card_4);
        card4.setOnClickListener(v -> {
            card4.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card5 = findViewById(R.id.card_5);
        card5.setOnClickListener(v -> {
            card5.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card6 = findViewById(R.id.card_6);
        card6.setOnClickListener(v -> {
            card6.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card7 = findViewById(R.id.card_7);
        card7.setOnClickListener(v -> {
            card7.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card8 = findViewById(R.id.card_8);
        card8.setOnClickListener(v -> {
            card8.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card9 = findViewById(R.id.card_9);
        card9.setOnClickListener(v -> {
            card9.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card10 = findViewById(R.id.card_10);
        card10.setOnClickListener(v -> {
            card10.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card11 = findViewById(R.id.card_11);
        card11.setOnClickListener(v -> {
            card11.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card12 = findViewById(R.id.card_12);
        card12.setOnClickListener(v -> {
            card12.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card13 = findViewById(R.id.card_13);
        card13.setOnClickListener(v -> {
            card13.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card14 = findViewById(R.id.card_14);
        card14.setOnClickListener(v -> {
            card14.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card15 = findViewById(R.id.card_15);
        card15.setOnClickListener(v -> {
            card15.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card16 = findViewById(R.id.card_16);
        card16.setOnClickListener(v -> {
            card16.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card17 = findViewById(R.id.card_17);
        card17.setOnClickListener(v -> {
            card17.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card18 = findViewById(R.id.card_18);
        card18.setOnClickListener(v -> {
            card18.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card19 = findViewById(R.id.card_19);
        card19.setOnClickListener(v -> {
            card19.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card20 = findViewById(R.id.card_20);
        card20.setOnClickListener(v -> {
            card20.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card21 = findViewById(R.id.card_21);
        card21.setOnClickListener(v -> {
            card21.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card22 = findViewById(R.id.card_22);
        card22.setOnClickListener(v -> {
            card22.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card23 = findViewById(R.id.card_23);
        card23.setOnClickListener(v -> {
            card23.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        CardView card24 = findViewById(R.id.card_24);
        card24.setOnClickListener(v -> {
            card24.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        // Card 25 has the same wiring as the cards above it; nothing here limits the count.
        CardView card25 = findViewById(R.id.card_25);
        card25.setOnClickListener(v -> {
            card25.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });
        // The extra card this layout has beyond the first twenty-five. A new card in azkar2 stays
        // inert unless another block like this is added.
        CardView card26 = findViewById(R.id.card_26);
        card26.setOnClickListener(v -> {
            card26.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });

    }




    /**
     * Only calls the base implementation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reports every item as handled by returning true. Only the home id does something: it calls
     * finish.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
