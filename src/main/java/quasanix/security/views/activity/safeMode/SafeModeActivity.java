/*
 * Lists every stored file that is not a folder and lets the user decrypt each one to internal
 * storage. onCreate registers with EventBus, then loads the list from the database on a worker
 * thread, which posts SAFE_MODE_DATA_LOAD_SUCCESS when done. The main-thread handler hides the
 * loading area and attaches an adapter that reads the shared sFiles field. DECRYPT_SUCCESS events
 * report a finished decryption with a toast.
 */
package quasanix.security.views.activity.safeMode;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.core.Aes;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.SafeModeActivityEvent;
import quasanix.security.views.activity.BaseActivity;

public class SafeModeActivity extends BaseActivity {

    private Context context;
    /**
     * Written by the loader thread before it posts the success event; the adapter is created only
     * after that event, so the list is set before any binding.
     */
    private List<SFile> sFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_mode);

        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.white));
        }

        // Registration comes before the loader starts, so the success event cannot be posted while
        // no subscriber exists.
        EventBus.getDefault().register(this);

        new Thread(() -> {
            sFiles = DBUtils.getAllFilesNoFolder();
            SafeModeActivityEvent safeModeActivityEvent = new SafeModeActivityEvent();
            safeModeActivityEvent.setAction(Actions.SAFE_MODE_DATA_LOAD_SUCCESS);
            EventBus.getDefault().post(safeModeActivityEvent);
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SafeModeActivityEvent event) {
        switch (event.getAction()) {
            case Actions.SAFE_MODE_DATA_LOAD_SUCCESS:
                // Setting the height to 0 hides the loading area without removing it from the
                // layout.
                ConstraintLayout progress_parent = findViewById(R.id.progress_parent);
                ViewGroup.LayoutParams layoutParams = progress_parent.getLayoutParams();
                layoutParams.height = 0;
                progress_parent.setLayoutParams(layoutParams);

                RecyclerView recyclerView = findViewById(R.id.recycle);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // Each success event creates a new adapter over the current sFiles.
                MyAdapter myAdapter = new MyAdapter();
                recyclerView.setAdapter(myAdapter);
                break;

            case Actions.DECRYPT_SUCCESS:
                // The event content is placed at the start of the toast text.
                Toast.makeText(context, event.getContent() + " has decrypted to /quasanix.security", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // finish() is called after super.onBackPressed() as well.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = getLayoutInflater().inflate(R.layout.activity_safe_mode_item, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.label.setText(sFiles.get(position).getLabel());
            holder.decrypt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when the row was bound and passes the file at
                    // that index to Aes for decryption.
                    Aes.startDecrypt2InternalStorage(context, sFiles.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            // Called only once the adapter is attached, which happens after sFiles is loaded.
            return sFiles.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView label;
            TextView decrypt;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                label = itemView.findViewById(R.id.label);
                decrypt = itemView.findViewById(R.id.decrypt);
            }
        }
    }

}
