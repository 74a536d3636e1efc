/*
 * Entry activity for shared or opened links. It takes the URL from the intent, checks
 * connectivity, sends YouTube links to ParseMedia and other http links to YouTubeDLP (the latter
 * only when YouTubeDL.initialized is set), and otherwise shows a toast. This activity finishes on
 * every path.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ibr.dev.proapps.dlp.YouTubeDL;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.NetworkUtils;

public class BrowserFilter extends AppCompatActivity {
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getUrl(getIntent());

        if (NetworkUtils.isConnected(context)) {
            if (Utils.isYouTube(url)) {
                openClass(url, ParseMedia.class);
            } else if (YouTubeDL.initialized && url != null && url.startsWith("http")) {
                openClass(url, YouTubeDLP.class);
            } else {
                MDToast.makeText(context, getString(R.string.unsupported_url), MDToast.LENGTH_LONG, 3).show();
                finish();
            }
        } else {
            MDToast.makeText(context, getString(R.string.no_internet), MDToast.LENGTH_LONG, 3).show();
            finish();
        }
    }

    private void openClass(final String service, final Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("service", service);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Get URL from the intent data, or else from the shared text.
     *
     * @param intent The activity intent.
     * @return The parsed URL, or null if there is none.
     */
    private String getUrl(Intent intent) {
        return (intent.getData() != null) ? intent.getData().toString()
                :
                (intent.getStringExtra(Intent.EXTRA_TEXT) != null) ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
    }
}
