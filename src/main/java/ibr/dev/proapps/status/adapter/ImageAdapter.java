/*
 * Binds each image file from a shared list into a card with a Glide preview and save, share and
 * open actions. The fragment fills the list and calls notifyDataSetChanged, while this adapter
 * only reads it.
 */
package ibr.dev.proapps.status.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.viewHolder> {
    /**
     * Same object the fragment clears and refills, so getItemCount always reflects its latest
     * scan.
     */
    private final List<File> list;
    private final Context context;

    public ImageAdapter(Context context, List<File> list) {
        this.list = list;
        this.context = context;
    }

    /**
     * Inner class so setImg can use the adapter's context for Glide.
     */
    class viewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout layout;
        private final ImageView img;
        private final FloatingActionButton btnShare;
        private final FloatingActionButton btnSave;

        viewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.images_view_layout);
            img = view.findViewById(R.id.images_view_img);
            btnShare = view.findViewById(R.id.images_view_share);
            btnSave = view.findViewById(R.id.images_view_download);
        }

        void setImg(String path) {
            Glide.with(context).load(path).into(img);
        }
    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.images_view, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageAdapter.viewHolder holder, int position) {
        File file = list.get(position);

        holder.setImg(file.getAbsolutePath());
        // Each click hands the bound file to the helper; the listeners are reset on every bind, so
        // a reused holder never acts on its previous file.
        holder.btnSave.setOnClickListener(view -> FileUtil.saveFile(context, file));
        holder.btnShare.setOnClickListener(view -> ShareUtils.shareFile(context, file));
        holder.layout.setOnClickListener(view -> FileUtil.viewFile(context, file));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
