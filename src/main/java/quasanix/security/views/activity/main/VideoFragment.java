/*
 * Shows the stored video records as a three-column grid of thumbnails with labels. Tapping an item
 * starts decryption of its encrypted file, and long-pressing one opens a bottom menu for its path.
 * onCreateView loads the records, sets up the grid and registers for events; onMessageEvent
 * re-queries and installs a new adapter on an encrypt-success or refresh-video action, and shows a
 * dialog when no app can open a file. The adapter reads the videos field at bind time, so the
 * field is replaced before each new adapter is set.
 */
package quasanix.security.views.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.core.Aes;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.event.VideosFragmentEvent;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.IThumbnailUtils;
import quasanix.security.utils.ImageUtils;
import quasanix.security.utils.VibrateUtils;
import quasanix.security.views.CustomView.BottomPopMenu;
import quasanix.security.views.CustomView.CustomDialog;

public class VideoFragment extends Fragment {
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Backing data for MyAdapter, read directly by both getItemCount and onBindViewHolder.
     */
    private List<SFile> videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        videos = DBUtils.findAllVideoFiles(context);
        View rootView = inflater.inflate(R.layout.activity_classification_video, container, false);
        recyclerView = rootView.findViewById(R.id.recycle);
        // Three columns per row, so 4 videos give two rows of 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(new MyAdapter());
        // Registered after the list and the adapter exist, so a handler never finds recyclerView
        // unset.
        EventHelper.regist(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. The two reload actions behave alike and rebuild the adapter
     * instead of notifying the old one; any other action falls through and does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideosFragmentEvent event) {
        switch (event.getAction()) {
            case Actions.ENCRYPT_SUCCESS:
                videos = DBUtils.findAllVideoFiles(context);
                recyclerView.setAdapter(new MyAdapter());
                break;
            case Actions.REFRESH_VIDEO:
                videos = DBUtils.findAllVideoFiles(context);
                recyclerView.setAdapter(new MyAdapter());
                break;
            case Actions.CAN_NOT_FIND_APP_OPEN_FILE:
                CustomDialog.showConfirmWithCallback(context, "Can not find any app to open this file", (dialog, which) -> dialog.dismiss());
                break;
        }
    }
    /**
     * Inner class sharing the fragment's videos list, context and inflater; a new instance is made
     * per reload.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_classification_video_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SFile sFile =  videos.get(position);
            // Any exception while reading or decoding the thumbnail is printed and swallowed, so
            // bitmap stays null and the fallback icon is used while the label and listeners are
            // still bound.
            Bitmap bitmap = null;
            try {
                byte[] thumbnail = FileUtils.getByteFromNativeFile(context, sFile.getThumbnail());
                // Decoded as VIDEO media at the fixed thumbnail width and height.
                bitmap = ImageUtils.byteToBitmap(IThumbnailUtils.THUMBNAIL_W, IThumbnailUtils.THUMBNAIL_H, thumbnail, ImageUtils.MEDIA_TYPE.VIDEO);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
            } else {
                // The icon_video drawable is the fallback whenever no bitmap was produced.
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.icon_video));
            }
            holder.label.setText(sFile.getLabel());
            // A tap decrypts the file named by the encrypt name plus ".sc" (name "v9" gives
            // "v9.sc"), passing the label, normal mode and the class-fragment origin flag.
            holder.icon.setOnClickListener((v)-> Aes.startDecrypt(context, sFile.getEncryptName() + ".sc", sFile.getLabel(), Aes.MODEL_NORMAL, FileUtils.OPEN_FROM_CLASS_FRAGMENT));
            // A long press vibrates and opens BottomPopMenu with the video's path in the "path"
            // extra; returning true stops a click from firing after it.
            holder.icon.setOnLongClickListener((v)-> {
                VibrateUtils.vibrateShort(getActivity());
                Intent bottomPop = new Intent(context, BottomPopMenu.class);
                bottomPop.putExtra("path", sFile.getPath());
                context.startActivity(bottomPop);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        /**
         * Binds only the icon and label views of the item layout.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                label = itemView.findViewById(R.id.label);
            }
        }
    }
}
