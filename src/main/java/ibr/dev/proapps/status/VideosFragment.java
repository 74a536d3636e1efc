/*
 * Lists video statuses from two fixed status directories in a two-column grid with
 * swipe-to-refresh, or shows a message panel instead. onCreateView binds the views and builds the
 * list and adapter before anything else runs. loadVideos rescans on each onResume and each swipe:
 * it empties the shared list, filters ".mp4" names from both directories, and notifies the
 * adapter. When nothing matches or the package check fails, displayError hides the grid and shows
 * the text.
 */
package ibr.dev.proapps.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ibr.dev.proapps.R;
import ibr.dev.proapps.status.adapter.VideoAdapter;
import ibr.dev.proapps.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared by reference with VideoAdapter; loadVideos mutates it in place so the adapter sees
     * each rescan.
     */
    private List<File> list;
    private VideoAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView textView;
    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);
        recyclerView = view.findViewById(R.id.fragment_videos_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.fragment_videos_swipe_refresh);
        layout = view.findViewById(R.id.fragment_videos_linear_layout);
        textView = view.findViewById(R.id.fragment_videos_text_view);
        list = new ArrayList<>();
        adapter = new VideoAdapter(requireContext(), list);

        // Grid of two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadVideos();
    }

    private void loadVideos() {
        list.clear();
        // The spinner is switched off on every exit, either after the notify call or in
        // displayError.
        swipeRefreshLayout.setRefreshing(true);

        File dir = new File("/storage/emulated/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/");
        File dirPath = new File("/storage/emulated/0/WhatsApp/Media/.Statuses/");
        // A null array means the directory could not be listed; the flags below guard every later
        // use.
        File[] files = dir.listFiles();
        File[] legacyFiles = dirPath.listFiles();

        boolean isWAStatusPath = dir.exists() && files != null && files.length != 0;
        boolean isLegacyStatusPath = dirPath.exists() && legacyFiles != null && legacyFiles.length != 0;

        // Checked before the directory results are used, so a missing package wins over any files
        // found.
        if (PackageUtils.isInstalled("com.whatsapp")) {
            layout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            int waSize = 0, legacySize = 0;
            if (isWAStatusPath) {
                // Sorts descending by lastModified; times 50, 90, 70 become 90, 70, 50. Each
                // directory is sorted separately, so the combined list runs newest-first in the
                // first directory, then newest-first in the second.
                Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                for (File f : files) {
                    // Case-sensitive suffix test, so "clip.MP4" or "clip.3gp" is not counted.
                    if (f.getName().endsWith(".mp4")) waSize++;
                }
            }

            if (isLegacyStatusPath) {
                Arrays.sort(legacyFiles, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                for (File f : legacyFiles) {
                    if (f.getName().endsWith(".mp4")) legacySize++;
                }
            }

            // The empty message appears only when neither directory holds a match; otherwise the
            // add loops run, each guarded by a count that also proves its array is non-null.
            if (waSize == 0 && legacySize == 0) {
                displayError(getString(R.string.no_vid_status));
            } else {
                if (waSize != 0) {
                    for (File f : files) {
                        if (f.getName().endsWith(".mp4")) list.add(f);
                    }
                }
                if (legacySize != 0) {
                    for (File f : legacyFiles) {
                        if (f.getName().endsWith(".mp4")) list.add(f);
                    }
                }
            }
            // Required on both outcomes, since the list was emptied at the top and old rows must
            // disappear.
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            displayError(getString(R.string.error_whatsapp_not_installed));
        }
    }

    private void displayError(String message) {
        layout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        textView.setText(message);
    }

    @Override
    public void onRefresh() {
        // Same rescan that onResume performs, started by the swipe gesture.
        loadVideos();
    }
}
