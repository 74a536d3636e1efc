/*
 * Binds each video file from a shared list into a card with a preview, save, share and open
 * actions. The fragment owns the list and refills it before notifying, so this adapter only reads
 * it. The card itself and its play button both open the file.
 */
package ibr.dev.proapps.status.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ibr.dev.proapps.R;
import ibr.dev.proapps.utils.FileUtil;
import ibr.dev.proapps.utils.ShareUtils;

import java.io.File;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.viewHolder> {
    /**
     * Same object as the fragment's list, read directly on every bind and count.
     */
    private final List<File> list;
    private final Context context;

    public VideoAdapter(Context context, List<File> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public VideoAdapter.viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.videos_view, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoAdapter.viewHolder holder, int position) {
        File file = list.get(position);

        // Glide gets the video's own path to fill the preview image.
        holder.setImg(file.getAbsolutePath());
        holder.btnSave.setOnClickListener(view -> FileUtil.saveFile(context, file));
        holder.btnShare.setOnClickListener(view -> ShareUtils.shareFile(context, file));
        // The card and the play button both open the file, so either can be tapped.
        holder.layout.setOnClickListener(view -> FileUtil.viewFile(context, file));
        holder.imgBtn.setOnClickListener(view -> FileUtil.viewFile(context, file));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Inner class so setImg can use the adapter's context.
     */
    class viewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout layout;
        private final ImageView img;
        private final FloatingActionButton btnShare, btnSave;
        private final ImageButton imgBtn;

        public viewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.videos_view_layout);
            img = view.findViewById(R.id.videos_view_img);
            btnShare = view.findViewById(R.id.videos_view_share);
            btnSave = view.findViewById(R.id.videos_view_download);
            imgBtn = view.findViewById(R.id.videos_btn_play_img);
        }

        public void setImg(String path) {
            Glide.with(context).load(path).into(img);
        }
    }
}
