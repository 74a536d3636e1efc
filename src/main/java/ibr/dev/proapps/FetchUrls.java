/*
 * An activity that fetches the page at the URL in the 'service' extra, pulls a media address out
 * of the body and passes it to GalleryDL. The body is read on a new thread and examined on the
 * main thread. On success the first pattern that matches wins. On any failure the original URL is
 * passed on unchanged, so both outcomes end in a GalleryDL launch.
 */
package ibr.dev.proapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import ibr.dev.proapps.utils.EncUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.RegexUtils;
import ibr.dev.proapps.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class FetchUrls extends AppCompatActivity {

    private static final String TAG = "FetchUrls";
    private ContentLoadingProgressBar mainProgressBar;
    private AppCompatTextView waitProgressBar;
    private final Context context = this;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl);
        // Touches outside the window do not finish the activity while the fetch runs.
        setFinishOnTouchOutside(false);

        initViews();

        String url = getIntent().getStringExtra("service");

        // Without a 'service' extra nothing is fetched and the activity stays on its layout.
        if (!StringUtils.isNullOrEmpty(url)) {
            startFetch(url);
        }
    }

    private void initViews() {
        mainProgressBar = findViewById(R.id.progressBar);
        waitProgressBar = findViewById(R.id.waitBar);
    }

    private void startFetch(String url) {
        waitProgressBar.setText(getString(R.string.fetch_url));

        // No timeout operator is applied to this fetch.
        Observable<String> observable = Observable.fromCallable(() -> IOUtils.toString(new URL(url), StandardCharsets.UTF_8));
        Disposable disposable = observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(onResponse -> {
                    mainProgressBar.setVisibility(View.GONE);
                    waitProgressBar.setVisibility(View.GONE);

                    // The first pattern captures text between imgurl%3D and %26imgrefurl, the
                    // percent-encoded forms of 'imgurl=' and '&imgrefurl'. The second captures
                    // what follows current_url":" up to sent/. imgUrl is preferred, then refUrl,
                    // then the original url.
                    final String imgUrl = RegexUtils.regexMulti(onResponse, "imgurl%3D(.*?)%26imgrefurl");
                    final String refUrl = RegexUtils.regexMulti(onResponse, "current_url\":\"(.*?)sent/");

                    if (!StringUtils.isNullOrEmpty(imgUrl)) {
                        redirect(imgUrl);
                    } else if (!StringUtils.isNullOrEmpty(refUrl)) {
                        redirect(refUrl);
                    } else {
                        redirect(url);
                    }
                    compositeDisposable.dispose();
                }, throwable -> {
                    // Errors still redirect with the untouched URL. The view updates after this
                    // call act on an activity that is already finishing.
                    redirect(url);
                    Log.d(TAG, "error: " + throwable.getMessage());
                    mainProgressBar.setVisibility(View.GONE);
                    waitProgressBar.setText(getString(R.string.error));
                    compositeDisposable.dispose();
                });
        compositeDisposable.add(disposable);
    }

    private void redirect(String url) {
        // Example: if the first pass still leaves an encoded '=' such as a%3Db, getImageUrl and
        // decodeUrl run once more. A third level of encoding is left as it is.
        String fixUrl = EncUtils.decodeUrl(RegexUtils.getImageUrl(url));
        if (fixUrl.contains("%3D")) {
            fixUrl = EncUtils.decodeUrl(RegexUtils.getImageUrl(fixUrl));
        }
        FileUtil.debugLog(TAG, fixUrl);
        Log.d("xibr", "url: " + fixUrl);
        Intent i = new Intent(context, GalleryDL.class);
        i.putExtra("service", fixUrl);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // finish() comes before startActivity, so this activity leaves the back stack and
        // GalleryDL replaces it.
        finish();
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        // Results that arrive after the activity is gone are no longer delivered to the callbacks
        // above.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
