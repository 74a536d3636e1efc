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
import ibr.dev.proapps.status.adapter.GalleryAdapter;
import ibr.dev.proapps.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the saved statuses from the app's statuses folder in a two-column grid, newest first. The
 * list reloads on every resume and on every swipe-down.
 */
public class GalleryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private List<File> list;
    private GalleryAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView textView;
    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        recyclerView = view.findViewById(R.id.fragment_gallery_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.fragment_gallery_swipe_refresh);
        textView = view.findViewById(R.id.fragment_gallery_text_view);
        layout = view.findViewById(R.id.fragment_gallery_linear_layout);
        // GalleryAdapter removes deleted entries from this same list, so loadGallery refills it
        // in place and never replaces it.
        list = new ArrayList<>();
        adapter = new GalleryAdapter(requireContext(), list);

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up statuses saved from the other tabs.
        loadGallery();
    }

    private void loadGallery() {
        list.clear();
        swipeRefreshLayout.setRefreshing(true);

        // listFiles returns null when the folder cannot be read; the check below covers it.
        File[] files = FileUtil.statusDir().listFiles();

        if (files == null || files.length == 0) {
            displayError(getString(R.string.no_saved_status));
        } else {
            layout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Newest first: a status saved last comes first, since saveFile stamps the copy with
            // the time it was saved.
            Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
            list.addAll(Arrays.asList(files));
        }

        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Swaps the grid for the message panel and stops the spinner.
     */
    private void displayError(String message) {
        layout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        textView.setText(message);
    }

    @Override
    public void onRefresh() {
        loadGallery();
    }
}
