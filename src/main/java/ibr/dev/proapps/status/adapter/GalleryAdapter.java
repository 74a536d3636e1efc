/*
 * Binds each file of a caller-supplied list into a card with preview, open, share and delete
 * actions. Glide draws the preview, and a play button appears for any file FileTypeUtils does not
 * report as an image. Delete asks for confirmation, then removes the file on disk and its row from
 * the list. The list is the caller's own object, so removals here change it too.
 */
package ibr.dev.proapps.status.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ibr.dev.proapps.R;
import ibr.dev.proapps.utils.FileTypeUtils;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.MDToast;
import ibr.dev.proapps.utils.ShareUtils;
import ibr.dev.proapps.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryHolder> {
    /**
     * The caller's list itself, not a copy; confirmed deletions remove entries from it.
     */
    private final List<File> list;
    private final Context context;

    public GalleryAdapter(Context context, List<File> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public GalleryAdapter.GalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.gallery_views, parent, false);
        return new GalleryHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryHolder holder, int position) {
        File model = list.get(position);
        String path = model.getAbsolutePath();

        holder.setImageView(path);
        // Images hide the play button; anything else, such as a video, shows it.
        holder.showImgBtn(FileTypeUtils.isImage(path) ? View.GONE : View.VISIBLE);
        // Tapping the card or the play button opens the same file.
        holder.layout.setOnClickListener(view -> FileUtil.viewFile(context, model));
        holder.imageButton.setOnClickListener(view -> FileUtil.viewFile(context, model));
        holder.fbShare.setOnClickListener(view -> ShareUtils.shareFile(context, model));
        holder.fbDelete.setOnClickListener(view -> {
            // The dialog text carries the name without its extension and a readable size from
            // Formatter.formatFileSize, passed through StringUtils.use123.
            String message = String.format(context.getString(R.string.warning_delete_status),
                    FilenameUtils.removeExtension(model.getName()),
                    StringUtils.use123(Formatter.formatFileSize(context, model.length())));

            new AlertDialog.Builder(context, R.style.showAlertStyle)
                    .setMessage(message)
                    .setPositiveButton(context.getResources().getString(R.string.delete),
                            (dialog, which) -> {
                                try {
                                    // If the delete throws, the lines after it are skipped, so the
                                    // row stays in the list and only the message is shown.
                                    FileUtil.deleteFile(context, model);
                                    // position was captured when this row was bound, so rows after
                                    // it keep their old numbers until rebound.
                                    list.remove(position);
                                    notifyItemRemoved(position);
                                    // Rebinding from the removed slot to the end refreshes the
                                    // positions captured by the later rows' listeners; after
                                    // removing row 2 of 5, old rows 3 and 4 are rebound as 2 and
                                    // 3.
                                    notifyItemRangeChanged(position, list.size());
                                } catch (IOException e) {
                                    // requireNonNull throws if the exception carries no message.
                                    MDToast.makeText(context, Objects.requireNonNull(e.getMessage()),
                                            MDToast.LENGTH_SHORT, 3).show();
                                }
                            })
                    .setNegativeButton(context.getResources().getString(android.R.string.no),
                            (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Inner class so setImageView can reach the adapter's context for Glide.
     */
    class GalleryHolder extends RecyclerView.ViewHolder {
        FloatingActionButton fbShare, fbDelete;
        ImageButton imageButton;
        ImageView imageView;
        RelativeLayout layout;

        /**
         * Looks up all five child views once per holder; they are reused on every rebind.
         */
        private GalleryHolder(View view) {
            super(view);
            imageButton = view.findViewById(R.id.gallery_btn_play_img);
            imageView = view.findViewById(R.id.gallery_view_img);
            layout = view.findViewById(R.id.gallery_view_layout);
            fbShare = view.findViewById(R.id.gallery_view_share);
            fbDelete = view.findViewById(R.id.gallery_view_delete);
        }

        private void setImageView(String path) {
            Glide.with(context).load(path).into(imageView);
        }

        private void showImgBtn(int visibility) {
            imageButton.setVisibility(visibility);
        }
    }
}
