/*
 * Backs the RecyclerView of files chosen for zipping. Each FileItem holds a display name and the
 * full path used when the archive is built. Each row has a remove button that drops its item. Adds
 * and removals both refresh the whole list with notifyDataSetChanged. getData returns the
 * adapter's own list, so whoever keeps it sees later adds and removes.
 */
package quasanix.security.views.activity.zip;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import quasanix.security.R;
import quasanix.security.utils.VibrateUtils;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {
    private ArrayList<FileItem> data;
    private Activity context;

    public FilesAdapter(Activity context) {
        this.context = context;
        data = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = context.getLayoutInflater();
        // attachToRoot is false because RecyclerView adds the row view itself. Passing parent
        // still gives the row its layout params.
        View view = inflater.inflate(R.layout.activity_zip_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.filename.setText(data.get(position).getFilename());
        // The row's index is read at the tap; it is NO_POSITION until the list rebinds after a
        // removal, so a second quick tap removes nothing.
        holder.remove.setOnClickListener(v -> {
            int index = holder.getBindingAdapterPosition();
            if (index == RecyclerView.NO_POSITION) return;
            VibrateUtils.vibrateShort(context, 30);
            // Removes the item from the same list that getData returns, so it also leaves any list
            // shared through it, such as Global.FILES.
            data.remove(index);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void addItem(String filename, String path) {
        FileItem item = new FileItem();
        item.setFilename(filename);
        item.setPath(path);
        data.add(item);
        notifyDataSetChanged();
    }

    public ArrayList<FileItem> getData() {
        return data;
    }

    //内部类
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView filename;
        private ImageView remove;

        public ViewHolder(View view) {
            super(view);
            filename = view.findViewById(R.id.filename);
            remove = view.findViewById(R.id.remove);
        }
    }

    /**
     * filename is only shown in the row; path is what ZipActivity2.zipFiles opens.
     */
    class FileItem {
        private String filename;
        private String path;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
