/*
 * Shows the list of apps stored under one group key and lets the user open a detail screen for any
 * of them. onCreate reads the "key" and "info" extras and looks the list up in
 * PermissionActivity.groupedAppInfos. Only after that lookup succeeds does it build the
 * RecyclerView, the info text and the back button. The adapter reads the same data field the
 * activity holds, so the list must be set before the adapter is attached.
 */
package quasanix.security.views.activity.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;

import java.util.ArrayList;

import quasanix.security.R;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

public class PermissionGroupedActivity extends BaseActivity {

    Context context;
    /**
     * Refers to the list held in the shared map rather than a copy; onDestroy clears only this
     * reference.
     */
    ArrayList<PermissionManager.AppInfo> data;

    TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_grouped);
        context = this;
        Intent intent = getIntent();
        String key = intent.getStringExtra("key");
        data = PermissionActivity.groupedAppInfos.get(key);
        // When the key has no list, the activity stays open with its layout but with no list, info
        // text or back handler set up.
        if (data == null) {
            CustomToast.showWarning(this, "Some errors happened.");
            return;
        }
        setupRecycleView();
        setupInfo(intent.getStringExtra("info"));
        setupBack();

    }

    private void setupInfo(String text) {
        info = findViewById(R.id.info);
        info.setText(text);
    }

    private void setupRecycleView() {
        RecyclerView recyclerView = findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MyAdapter adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void setupBack() {
        RippleView rippleView = findViewById(R.id.back);
        // The back button only finishes this activity, returning to the screen below it in the
        // back stack.
        CustomRippleView.getInstance().setOnclick(rippleView, v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        data = null;
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_permission_grouped_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each row shows the package name, app label and icon taken from the AppInfo at this
            // position.
            String packageName = data.get(position).getPackageName();
            holder.packageName.setText(packageName);
            holder.label.setText(data.get(position).getAppName());
            holder.icon.setImageDrawable(data.get(position).getIcon());

            // Tapping a row opens AppDetailActivity and passes only the app name, not the package
            // name, as the "appName" extra.
            CustomRippleView.getInstance().setOnclick(holder.root, v-> {
                Intent intent = new Intent(context, AppDetailActivity.class);
                intent.putExtra("appName", data.get(position).getAppName());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            // data is non-null here because the adapter is attached only after the null check in
            // onCreate.
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            TextView label;
            TextView packageName;
            RippleView root;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                label = itemView.findViewById(R.id.label);
                packageName = itemView.findViewById(R.id.package_name);
                // root is the RippleView with id parent, and it receives the row's click handler.
                root = itemView.findViewById(R.id.parent);
            }
        }
    }
}
