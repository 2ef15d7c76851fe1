/*
 * Shows the stored picture records as a three-column grid of thumbnails with labels. Tapping an
 * item starts decryption of its encrypted file, and long-pressing one opens a bottom menu for its
 * path. onCreateView loads the records from DBUtils, builds the grid and registers the fragment
 * for events. onMessageEvent reloads the records and installs a fresh adapter on an
 * encrypt-success or refresh-photo action, and shows a dialog when no app can open a file. The
 * adapter reads the fragment's sFiles field each time it binds, so a reload must replace sFiles
 * before the new adapter is set.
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
import quasanix.security.event.PhotosFragmentEvent;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.IThumbnailUtils;
import quasanix.security.utils.ImageUtils;
import quasanix.security.utils.VibrateUtils;
import quasanix.security.views.CustomView.BottomPopMenu;
import quasanix.security.views.CustomView.CustomDialog;

public class PhotosFragment extends Fragment {
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Backing data for MyAdapter, which keeps no copy and indexes this field directly; replacing
     * it without installing a new adapter would leave item count and contents out of step with the
     * grid.
     */
    private List<SFile> sFiles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter and the event handler, which load drawables, start activities and
        // query the database with it.
        context = getContext();
        sFiles = DBUtils.findAllPictureFiles(context);
        View rootView = inflater.inflate(R.layout.activity_classification_picture, container, false);
        recyclerView = rootView.findViewById(R.id.recycle);
        // The span count of 3 fills rows three across, so for example 7 pictures take 3 rows (3 +
        // 3 + 1).
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(new MyAdapter());
        // Done last, so recyclerView and sFiles are already set by the time an event handler can
        // touch them.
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
     * ThreadMode.MAIN delivers on the main thread, which the view changes here need. Both reload
     * cases re-query and build a new adapter rather than notifying the old one, so every visible
     * item is bound again; actions not listed fall out of the switch and do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhotosFragmentEvent event) {
        switch (event.getAction()) {
            case Actions.ENCRYPT_SUCCESS:
                sFiles = DBUtils.findAllPictureFiles(context);
                recyclerView.setAdapter(new MyAdapter());
                break;
            case Actions.REFRESH_PHOTO:
                sFiles = DBUtils.findAllPictureFiles(context);
                recyclerView.setAdapter(new MyAdapter());
                break;
            case Actions.CAN_NOT_FIND_APP_OPEN_FILE:
                // The dialog's only callback just dismisses it.
                CustomDialog.showConfirmWithCallback(context, "Can not find any app to open this file", (dialog, which) -> dialog.dismiss());
                break;
        }
    }
    /**
     * Inner, non-static class, so it reads the enclosing fragment's sFiles, context and layout
     * inflater; one instance is created per load or reload.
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
            // position runs from 0 to getItemCount() - 1, which is sFiles.size() at the time of
            // binding.
            SFile sFile =  sFiles.get(position);
            // Exceptions from reading or decoding the thumbnail are printed and not rethrown, so
            // one unreadable thumbnail does not crash the grid; the label and listeners are still
            // set.
            Bitmap bitmap = null;
            try {
                byte[] thumbnail = FileUtils.getByteFromNativeFile(context, sFile.getThumbnail());
                // Thumbnail bytes are decoded at THUMBNAIL_W by THUMBNAIL_H as an IMAGE; if
                // reading throws, bitmap stays null.
                bitmap = ImageUtils.byteToBitmap(IThumbnailUtils.THUMBNAIL_W, IThumbnailUtils.THUMBNAIL_H, thumbnail, ImageUtils.MEDIA_TYPE.IMAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
            } else {
                // The icon_image drawable is the fallback whenever no bitmap was produced.
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.icon_image));
            }
            // INVISIBLE hides the small icon but keeps its space in the item layout, unlike GONE.
            holder.iconSmall.setVisibility(View.INVISIBLE);
            holder.label.setText(sFile.getLabel());
            // A tap passes the encrypted name with ".sc" appended (encrypt name "a1b2" gives
            // "a1b2.sc"), the display label, Aes.MODEL_NORMAL and the OPEN_FROM_CLASS_FRAGMENT
            // origin flag to Aes.startDecrypt.
            holder.icon.setOnClickListener((v)-> Aes.startDecrypt(context, sFile.getEncryptName() + ".sc", sFile.getLabel(), Aes.MODEL_NORMAL, FileUtils.OPEN_FROM_CLASS_FRAGMENT));
            // A long press vibrates, then opens BottomPopMenu with the record's path in the "path"
            // extra; returning true consumes the press so no click follows it.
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
            return sFiles.size();
        }

        /**
         * Looks up the three child views once per inflated item so rebinding does no view search.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;
            ImageView iconSmall;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                label = itemView.findViewById(R.id.label);
                iconSmall = itemView.findViewById(R.id.icon_small);
            }
        }
    }
}
