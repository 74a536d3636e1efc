/*
 * Activity that shows the azkar1 layout and lets the user mark its 25 cards, card_1 to card_25, by
 * tapping them: each tap sets that card's background to the cardSelected colour. Marking only goes
 * one way, since no listener restores the earlier colour. The marks exist only on the views, so
 * nothing is saved, and a recreated activity, for example after rotation, starts with every card
 * unmarked. The only menu action handled is the home button, which finishes the activity.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

public class Azkar1 extends AppCompatActivity {
    /**
     * The same object as this; the listeners pass it to ContextCompat to resolve the colour.
     */
    private final Context context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls, which search this layout.
        setContentView(R.layout.azkar1);
        // Has an effect only when the window is floating, as with a dialog theme; a touch outside
        // the window then no longer closes it.
        this.setFinishOnTouchOutside(false);

        // Every id from card_1 to card_25 must exist in azkar1. A missing one makes findViewById
        // return null and setOnClickListener throw, which stops onCreate.
        CardView card1 = findViewById(R.id.card_1);
        // Each listener captures its own card, so a tap colours only that card. Tapping a card
        // that is already marked sets the same colour again, with no visible change.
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
        // Last card handled. A card added to the layout needs another block like these, or it gets
        // no listener and never changes colour.
        CardView card25 = findViewById(R.id.card_25);
        card25.setOnClickListener(v -> {
            card25.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardSelected));
        });

    }




    /**
     * Adds nothing to the base implementation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true for every item, so every item is reported as handled. Only android.R.id.home
     * has an action: it finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
