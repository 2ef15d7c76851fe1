/*
 * Binds SFile records to list rows showing an icon, a label and the last-modified time, choosing a
 * light or normal row layout when each holder is created. It works like GridAdapter, except that
 * tap and long press are set on the whole ripple row and a tap gives no vibration. Files open by
 * decrypting their stored copy and logging history, while folders post a path-move event. A long
 * press opens the bottom menu for the item's path. MainFragment builds it through the
 * package-private constructor and feeds it new lists with updateData.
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

import com.andexert.library.RippleView;

import java.util.List;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.ProcessingTask;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.DateUtils;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.StringUtils;
import quasanix.security.utils.VibrateUtils;
import quasanix.security.views.CustomView.BottomPopMenu;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.IconSelector;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * Kept by reference from the caller. getItemCount reads its size, so it must not be null.
     */
    private List<SFile> data;
    private Activity context;

    /**
     * Package-private, so only classes in this package, such as MainFragment, can create it.
     */
    ListAdapter(Activity activity, List<SFile> data) {
        this.context = activity;
        this.data = data;
    }

    /**
     * MainFragment uses this both for reloads and for swapping in search results.
     * notifyDataSetChanged rebinds every row.
     */
    public void updateData(List<SFile> data) {
        this.data = data;

        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Read only when a holder is created, so rows already created keep the layout they were
        // made with.
        if (AppSetting.isLightUiEnable(context)) {
            view = context.getLayoutInflater().inflate(R.layout.activity_main_list_file_light_ui, parent, false);
        } else {
            view = context.getLayoutInflater().inflate(R.layout.activity_main_list_file, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Listeners are reassigned on each bind because rows are recycled; each lambda captures
        // the file at this position.
        final SFile file = data.get(position);
        boolean isEnableThumb = AppSetting.getIsEnableThumb(context);
        if (file.isFile()) {
            // A thumbnail needs both the setting on and a non-empty thumbnail value; otherwise the
            // suffix decides the icon.
            if(isEnableThumb && !StringUtils.isEmpty(file.getThumbnail())){
                IconSelector.with(context).setImageView(holder.icon).setSuffix(file.getSuffix()).showThumbnail(file.getThumbnail());
            }else{
                IconSelector.with(context).setImageView(holder.icon).setSuffix(file.getSuffix()).select();
            }

            holder.root.setOnClickListener(view -> {
                Log.i("ListAdapter", "点击了文件 : " + file.getLabel());
                // A label already being processed is not decrypted a second time; an info toast is
                // shown instead.
                if (ProcessingTask.isProcessing(file.getLabel())) {
                    CustomToast.showInfo(context, context.getString(R.string.t150));
                } else {
                    // Decrypts the stored ".sc" copy named by the encrypted name, then adds the
                    // encrypted name to history.
                    Aes.startDecrypt(context, file.getEncryptName() + ".sc", file.getLabel(), Aes.MODEL_NORMAL, FileUtils.OPEN_FROM_MAIN_FRAGMENT);
                    DBUtils.addHistory(file.getEncryptName());
                }
            });

            holder.root.setOnLongClickListener(view -> {
                VibrateUtils.vibrateShort(context);
                Intent intent = new Intent(context, BottomPopMenu.class);
                intent.putExtra("path", file.getPath());
                context.startActivity(intent);
                return true;
            });

            holder.label.setText(file.getLabel());
            // Set on every bind, for files and folders alike, so a recycled row never keeps
            // another item's time.
            holder.time.setText(DateUtils.long2StringNoHour(file.getLastModifyTime()));
        } else {
            // Folders always get the same drawable, with no thumbnail check.
            holder.icon.setImageDrawable(context.getDrawable(R.drawable.common_green));
            holder.label.setText(file.getLabel());
            holder.root.setOnClickListener((v) -> {
                // MainFragment reacts to this label by moving the path bar and reloading.
                EventHelper.sendPathMoveEvent(file.getLabel());
            });

            holder.root.setOnLongClickListener(view -> {
                VibrateUtils.vibrateShort(context);
                Intent intent = new Intent(context, BottomPopMenu.class);
                intent.putExtra("path", file.getPath());
                context.startActivity(intent);
                return true;
            });

            holder.time.setText(DateUtils.long2StringNoHour(file.getLastModifyTime()));
        }
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * root is the RippleView that receives taps and long presses. All four ids must exist in both
     * row layouts, because the same lookups run for either one.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        TextView time;
        RippleView root;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            label = view.findViewById(R.id.label);
            root = view.findViewById(R.id.root);
            time = view.findViewById(R.id.time);
        }
    }
}
