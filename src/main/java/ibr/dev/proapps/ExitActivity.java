package ibr.dev.proapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A screen that is never drawn. Starting it clears the app's task and it then finishes that task,
 * so the app closes and leaves the recent apps list while the process itself keeps running.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }

    /**
     * CLEAR_TASK with NEW_TASK finishes every activity of the app's task before this one starts
     * as its root; EXCLUDE_FROM_RECENTS and finishAndRemoveTask keep the emptied task out of the
     * recent apps list.
     */
    public static void exitAndRemoveFromRecentApps(Activity activity) {
        Intent intent = new Intent(activity, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }
}
