/*
 * Lists the app's download folder as newest-first rows, or shows a message panel instead when
 * nothing usable is found. `onCreateView` builds one list and adapter that share state. `loadData`
 * refills that list on creation and again on every resume, then notifies the adapter. Only files
 * whose names end in one of a fixed set of media or archive extensions are shown. `displayError`
 * swaps the panel in for the `RecyclerView`.
 */
package ibr.dev.proapps.downloads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ibr.dev.proapps.R;
import ibr.dev.proapps.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadsFragment extends Fragment {
    private RecyclerView recyclerView;
    private DownloadsAdapter adapter;
    private List<File> list;
    private LinearLayout layout;
    private TextView textView;

    public DownloadsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_downloads, container, false);

        recyclerView = root.findViewById(R.id.fragment_downloads_recycler_view);
        layout = root.findViewById(R.id.fragment_downloads_linear_layout);
        textView = root.findViewById(R.id.fragment_downloads_text_view);

        // This is the same list instance the adapter holds. `loadData` changes it in place instead
        // of replacing it, so the adapter sees the changes.
        list = new ArrayList<>();
        adapter = new DownloadsAdapter(requireContext(), list);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        loadData();


        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on resume picks up files added or deleted while the fragment was off screen.
        // On first display `loadData` therefore runs twice, which is harmless because it starts
        // with a clear.
        loadData();
    }

    private void loadData() {
        // Clear last downloads data
        list.clear();
        // Notifying right after clearing keeps the adapter's item count in line with the emptied
        // list before it is rebuilt.
        adapter.notifyDataSetChanged();

        // Check if there are downloads
        File downloadDir = FileUtil.downloadDir();
        // `listFiles` returns null if the path is missing, is not a directory, or cannot be read.
        // The null check below covers that.
        File[] files = FileUtil.downloadDir().listFiles();

        boolean hasDownloads;
        hasDownloads = downloadDir.exists() && files != null && files.length != 0;

        // This resets any earlier error state first. `displayError` below hides the list again
        // only when needed.
        layout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (hasDownloads) {
            // The comparator sorts in descending order of modified time. With f1 at 200 and f2 at
            // 100, `Long.compare(100, 200)` is -1, so f1, the newer file, comes first.
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

            // Stays true only if no file has a supported extension
            boolean noDownload = true;
            for (File f : files) {
                // `endsWith` is case-sensitive, so a name like "CLIP.MP4" does not count as
                // supported here or in the second loop.
                noDownload = noDownload
                        && !f.getName().endsWith(".mp4")
                        && !f.getName().endsWith(".avi")
                        && !f.getName().endsWith(".png")
                        && !f.getName().endsWith(".jpg")
                        && !f.getName().endsWith(".gif")
                        && !f.getName().endsWith(".jpeg")
                        && !f.getName().endsWith(".mkv")
                        && !f.getName().endsWith(".mp3")
                        && !f.getName().endsWith(".m4a")
                        && !f.getName().endsWith(".aac")
                        && !f.getName().endsWith(".webm")
                        && !f.getName().endsWith(".webp")
                        && !f.getName().endsWith(".heic")
                        && !f.getName().endsWith(".zip");
            }
            if (noDownload) {
                displayError(getString(R.string.no_download));
            } else {
                for (File f : files) {

                    // Within this loop the variable is true when the current file has a supported
                    // extension, so only those files are added to the list.
                    noDownload = f.getName().endsWith(".mp4")
                            || f.getName().endsWith(".avi")
                            || f.getName().endsWith(".png")
                            || f.getName().endsWith(".jpg")
                            || f.getName().endsWith(".gif")
                            || f.getName().endsWith(".jpeg")
                            || f.getName().endsWith(".mkv")
                            || f.getName().endsWith(".mp3")
                            || f.getName().endsWith(".m4a")
                            || f.getName().endsWith(".aac")
                            || f.getName().endsWith(".webm")
                            || f.getName().endsWith(".webp")
                            || f.getName().endsWith(".heic")
                            || f.getName().endsWith(".zip");

                    if (noDownload) {
                        list.add(f);
                    }
                }
            }
        } else {
            displayError(getString(R.string.no_download));

        }
        // Runs on every path through the method, including the error paths, where the list stays
        // empty.
        adapter.notifyDataSetChanged();
    }

    private void displayError(String msg) {
        layout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        textView.setText(msg);
    }
}
