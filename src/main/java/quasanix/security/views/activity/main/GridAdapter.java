/*
 * Binds a list of SFile records to grid cells that show an icon and a label, as a RecyclerView
 * adapter. Files get either a thumbnail or an icon chosen by suffix. Tapping a file starts
 * decryption of its stored copy and records it in history, unless a task for that label is already
 * running. Folders get a fixed drawable, and tapping one posts a path-move event. A long press on
 * either kind opens the bottom menu activity for the item's path.
 */
package quasanix.security.views.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.ProcessingTask;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.StringUtils;
import quasanix.security.utils.VibrateUtils;
import quasanix.security.views.CustomView.BottomPopMenu;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.IconSelector;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. updateData swaps it and getItemCount reads its size, so it
     * must not be null.
     */
    private List<SFile> data;
    private Activity context;

    public GridAdapter(Activity activity, List<SFile> data) {
        this.context = activity;
        this.data = data;
    }

    /**
     * Replaces the whole list and redraws every cell; no per-item change notifications are sent.
     */
    public void updateData(List<SFile> data) {
        this.data = data;

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = context.getLayoutInflater().inflate(R.layout.activity_main_gridview_file, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Listeners are set again on every bind because holders are recycled. Each lambda captures
        // this position's file and overwrites the listener left by the previous bind.
        final SFile file = data.get(position);
        // Read on each bind, so a change to the thumbnail setting shows on cells as they are
        // rebound.
        boolean isEnableThumb = AppSetting.getIsEnableThumb(context);
        if(file.isFile()){
            // A thumbnail is shown only when the setting is on and the record has a non-empty
            // thumbnail value. Otherwise the icon is picked from the file suffix.
            if(isEnableThumb && !StringUtils.isEmpty(file.getThumbnail())){
                IconSelector.with(context).setImageView(holder.icon).setSuffix(file.getSuffix()).showThumbnail(file.getThumbnail());
            }else{
                IconSelector.with(context).setImageView(holder.icon).setSuffix(file.getSuffix()).select();
            }

            holder.label.setText(file.getLabel());
            holder.icon.setOnClickListener(view -> {
                VibrateUtils.vibrateShort(context,30L);
                Log.i("GridAdapter", "点击了文件 : " + file.getLabel());
                // A file whose label belongs to a running task is not decrypted again; the user
                // gets an info toast instead.
                if(ProcessingTask.isProcessing(file.getLabel())){
                    CustomToast.showInfo(context,context.getString(R.string.t150));
                }else {
                    // The stored copy is named by the encrypted name plus ".sc", and the open-from
                    // constant travels with the decrypt request.
                    Aes.startDecrypt(context, file.getEncryptName() + ".sc", file.getLabel(), Aes.MODEL_NORMAL, FileUtils.OPEN_FROM_MAIN_FRAGMENT);
                    DBUtils.addHistory(file.getEncryptName());
                }
            });

            holder.icon.setOnLongClickListener(view -> {
                VibrateUtils.vibrateShort(context);
                Intent intent = new Intent(context, BottomPopMenu.class);
                intent.putExtra("path", file.getPath());
                context.startActivity(intent);
                return true;
            });
        }else{
            // Folders use one fixed drawable, so no thumbnail lookup applies.
            holder.icon.setImageDrawable(context.getDrawable(R.drawable.common_green));
            holder.label.setText(file.getLabel());
            holder.icon.setOnClickListener((v) -> {
                Log.i("GridAdapter", "点击了文件夹 : " + file.getLabel());
                // MainFragment handles this event by moving its path bar and reloading its list.
                EventHelper.sendPathMoveEvent(file.getLabel());
            });

            holder.icon.setOnLongClickListener(view -> {
                VibrateUtils.vibrateShort(context);
                Intent intent = new Intent(context, BottomPopMenu.class);
                intent.putExtra("path", file.getPath());
                context.startActivity(intent);
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Finds the icon and label views once at creation, so binds avoid repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.gridview_item_icon);
            label = view.findViewById(R.id.gridview_item_label);
        }
    }
}
