/*
 * Shows downloaded files in a `RecyclerView`, one row per `File` in a list it shares with its
 * owner. Each bind picks an icon from the file type, shows the name without its extension, the
 * size and the modified time, and wires the tap and menu actions. The inner holder runs the
 * per-row actions: sharing, and deleting after a confirmation. Deleting removes the file from disk
 * and from the shared list, then tells the media scanner about the path.
 */
package ibr.dev.proapps.downloads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import ibr.dev.proapps.R;
import ibr.dev.proapps.utils.DateUtils;
import ibr.dev.proapps.utils.FileTypeUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.ShareUtils;
import ibr.dev.proapps.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadsHolder> {
    private final Context context;
    private final List<File> list;

    /**
     * The list is kept by reference, not copied. The fragment refills it and calls the notify
     * methods, while deletes here remove from that same list.
     */
    public DownloadsAdapter(Context context, List<File> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public DownloadsAdapter.DownloadsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.downloads_views, parent, false);
        return new DownloadsHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadsHolder holder, int position) {

        final File file = list.get(position);
        boolean img = FileTypeUtils.isImage(file.getAbsolutePath());
        boolean audio = FileTypeUtils.isAudio(file.getAbsolutePath());
        boolean video = FileTypeUtils.isVideo(file.getAbsolutePath());
        boolean archive = FileTypeUtils.isArchive(file.getAbsolutePath());


        // The four checks are independent `if`s, so later ones overwrite earlier ones. A path
        // matching several types ends with the archive icon over video, over image, over audio.
        // When none match, the icon keeps whatever drawable the view already had.
        if (audio)
            holder.format_ic.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_audiotrack_24, context.getTheme()));
        if (img)
            holder.format_ic.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_image_24, context.getTheme()));
        if (video)
            holder.format_ic.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_movie_24, context.getTheme()));
        if (archive)
            holder.format_ic.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.baseline_archive_24, context.getTheme()));


        //Open File
        holder.itemView.setOnClickListener((v) -> FileUtil.viewFile(context, file));

        // `removeExtension` drops only the last extension, so "clip.final.mp4" shows as
        // "clip.final".
        holder.title_tv.setText(FilenameUtils.removeExtension(file.getName())); // Set File Name
        // Marquee scrolling for a long title only runs while the `TextView` is selected.
        holder.title_tv.setSelected(true); // Set Marquee
        // Button menu
        holder.item_more.setOnClickListener((v) -> holder.buildPopup(v, position, file));
        // File Size
        holder.download_size_tv.setText(StringUtils.use123(Formatter.formatFileSize(context, file.length())));
        // Date
        holder.download_date_tv.setText(DateUtils.dateNow("yyyy.MM.dd h:mm a", file.lastModified()));

    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * This is a non-static inner class, so it reaches the adapter's context, its shared list and
     * its notify methods directly.
     */
    class DownloadsHolder extends RecyclerView.ViewHolder {
        private final ImageButton item_more;
        private final TextView title_tv;
        private final ImageView format_ic;
        private final TextView download_size_tv;
        private final TextView download_date_tv;

        private DownloadsHolder(View itemView) {
            super(itemView);
            item_more = itemView.findViewById(R.id.item_more);
            title_tv = itemView.findViewById(R.id.title_tv);
            format_ic = itemView.findViewById(R.id.format_ic);
            download_size_tv = itemView.findViewById(R.id.download_size_tv);
            download_date_tv = itemView.findViewById(R.id.download_date_tv);

        }

        // DELETE FILE
        private void deleteDialog(File file, int position) {

            // The string resource is used as a format pattern. It gets the name without extension
            // as the first argument and the formatted size as the second.
            String alert = String.format(context.getString(R.string.delete_file), FilenameUtils.removeExtension(file.getName()), StringUtils.use123(Formatter.formatFileSize(context, file.length())));
            new AlertDialog.Builder(context, R.style.showAlertStyle)
                    .setMessage(alert)
                    .setPositiveButton(context.getString(R.string.delete), (a, i) -> {
                        try {
                            // If deletion throws, the list and the notifications below are skipped
                            // and a toast shows the message. The row stays visible.
                            FileUtil.deleteFile(context, file);
                            list.remove(position);
                            notifyItemRemoved(position);
                            // `position` was captured when the row was bound, so the rows after it
                            // must be rebound. Otherwise their click handlers would keep their old
                            // indexes and remove the wrong entries on a later delete.
                            notifyItemRangeChanged(position, list.size());

                            // This runs only after a successful delete, so the scan request refers
                            // to a path that no longer exists.
                            notifyData(file);
                        } catch (IOException e) {
                            MDToast.makeText(context, "error: " + e.getMessage(), MDToast.LENGTH_SHORT, 3).show();
                        }
                    })
                    .setNegativeButton(context.getString(android.R.string.cancel), (d, w) -> {
                        d.dismiss();
                    })
                    .create()
                    .show();

        }

        // MENU BUTTONS
        private void buildPopup(View v, int position, File file) {
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.inflate(R.menu.mission);
            popupMenu.setForceShowIcon(true); // Show Ic

            // The listener returns true only for the share and delete items it handles. Any other
            // id returns false and is left to default handling.
            popupMenu.setOnMenuItemClickListener(menu -> {
                int id = menu.getItemId();
                if (id == R.id.share) {
                    ShareUtils.shareFile(context, file);
                    return true;
                }
                if (id == R.id.delete) {
                    deleteDialog(file, position);
                    return true;
                }
                return false;
            });
            popupMenu.show();
        }

        private void notifyData(File file){
            Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(scanFileIntent);
        }

    }
}
