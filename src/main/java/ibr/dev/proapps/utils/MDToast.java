package ibr.dev.proapps.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ibr.dev.proapps.R;

/**
 * A Toast whose view is a rounded box coloured by its type: 0 info, 1 success, 2 warning,
 * 3 error. The message is the text of the view's R.id.md_toast_text. Like any Toast it must be
 * made and shown on a thread with a Looper, normally the main thread.
 */
public class MDToast extends Toast {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    // Background and text colour per type, indexed by the type number. The warning box is light,
    // so it takes dark text; the others take white.
    private static final int[] BACKGROUNDS = {
            Color.parseColor("#1565C0"),
            Color.parseColor("#2E7D32"),
            Color.parseColor("#FFB300"),
            Color.parseColor("#C62828")
    };
    private static final int[] TEXT_COLORS = {
            Color.WHITE,
            Color.WHITE,
            Color.parseColor("#212121"),
            Color.WHITE
    };

    private MDToast(Context context) {
        super(context);
    }

    /**
     * A short info toast.
     */
    public static MDToast makeText(Context context, String message) {
        return makeText(context, message, LENGTH_SHORT, 0);
    }

    /**
     * duration is LENGTH_SHORT or LENGTH_LONG; type is 0 info, 1 success, 2 warning or 3 error.
     */
    public static MDToast makeText(Context context, String message, int duration, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.md_toast, null);
        TextView text = view.findViewById(R.id.md_toast_text);
        text.setText(message);
        text.setTextColor(TEXT_COLORS[type]);

        GradientDrawable background = new GradientDrawable();
        background.setColor(BACKGROUNDS[type]);
        background.setCornerRadius(24 * context.getResources().getDisplayMetrics().density);
        view.setBackground(background);

        MDToast toast = new MDToast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
