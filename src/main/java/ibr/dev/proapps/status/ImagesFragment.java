/*
 * Lists image statuses from two fixed status directories in a two-column grid with
 * swipe-to-refresh, or shows a message panel instead. onCreateView must run first, because it
 * binds the views and creates the list and adapter that loadImage later fills. loadImage runs on
 * every onResume and on each swipe: it clears the shared list, scans both directories, then
 * notifies the adapter. displayError is the other outcome, swapping the grid for the message
 * panel.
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
import ibr.dev.proapps.status.adapter.ImageAdapter;
import ibr.dev.proapps.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The adapter holds this same list object, so loadImage clears and refills it in place and
     * never replaces it.
     */
    private List<File> list;
    private ImageAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView textView;
    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);
        recyclerView = view.findViewById(R.id.fragment_images_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.fragment_images_swipe_refresh);
        textView = view.findViewById(R.id.fragment_images_text_view);
        layout = view.findViewById(R.id.fragment_images_linear_layout);
        list = new ArrayList<>();
        adapter = new ImageAdapter(requireContext(), list);

        // Two columns; row count follows the list size.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadImage();
    }

    private void loadImage() {
        list.clear();
        // Every path below ends with the spinner off, either at the final setRefreshing(false) or
        // inside displayError.
        swipeRefreshLayout.setRefreshing(true);

        File dir = new File("/storage/emulated/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/");
        File dirPath = new File("/storage/emulated/0/WhatsApp/Media/.Statuses/");
        // listFiles returns null when a directory is missing or unreadable, so each array is only
        // walked once its flag below is true.
        File[] files = dir.listFiles();
        File[] legacyFiles = dirPath.listFiles();

        boolean isWAStatusPath = dir.exists() && files != null && files.length != 0;
        boolean isLegacyStatusPath = dirPath.exists() && legacyFiles != null && legacyFiles.length != 0;

        // The package check comes before any directory results are used, so a missing package
        // always shows its own message even if status files exist.
        if (PackageUtils.isInstalled("com.whatsapp")) {
            layout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            int waSize = 0, legacySize = 0;
            if (isWAStatusPath) {
                // Newest first within each directory; modification times 100, 300, 200 sort to
                // 300, 200, 100. The arrays are never merged, so every match from the first
                // directory comes before any from the second.
                Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                for (File f : files) {
                    // Only names ending exactly in ".jpg" count, case-sensitively, so "a.JPG" or
                    // "b.png" is skipped.
                    if (f.getName().endsWith(".jpg")) waSize++;
                }
            }

            if (isLegacyStatusPath) {
                Arrays.sort(legacyFiles, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                for (File f : legacyFiles) {
                    if (f.getName().endsWith(".jpg")) legacySize++;
                }
            }

            // The counts only choose between the empty message and the add loops; a nonzero count
            // also implies its array is non-null.
            if (waSize == 0 && legacySize == 0) {
                displayError(getString(R.string.no_img_status));
            } else {
                if (waSize != 0) {
                    for (File f : files) {
                        if (f.getName().endsWith(".jpg")) list.add(f);
                    }
                }
                if (legacySize != 0) {
                    for (File f : legacyFiles) {
                        if (f.getName().endsWith(".jpg")) list.add(f);
                    }
                }
            }

            // Needed even after the empty message, since the list was cleared at the start and the
            // adapter must drop the old rows.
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

    /**
     * Triggered by the swipe gesture registered in onCreateView; rescans exactly as onResume does.
     */
    @Override
    public void onRefresh() {
        loadImage();
    }
}
