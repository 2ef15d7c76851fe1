/*
 * Shows one installed app's icon, name, version and a list of its dangerous permissions, each with
 * two description texts. The app is found by matching the "appName" intent extra against the
 * static PermissionActivity.appInfos list, so this screen needs that list to be filled when it
 * opens. A missing intent, empty name, null list or no match finishes the activity at once. Two
 * buttons close the screen or open the app's permission page through PermissionPageUtils.
 */
package quasanix.security.views.activity.permission;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import quasanix.security.R;
import quasanix.security.utils.PermissionPageUtils;
import quasanix.security.utils.StringUtils;
import quasanix.security.views.CustomView.CustomToast;

public class AppDetailActivity extends AppCompatActivity {
    private PermissionManager.AppInfo appInfo;
    private Context context;
    /**
     * Maps a permission name to its description string, whose parts are joined with "&&".
     */
    private HashMap<String, String> permissionDescMapper;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_app_detail);
        context = this;
        permissionDescMapper = PermissionDescriptor.getInstance().getPermissionDesc(this);
        // An absent intent is the only failure that shows an error toast; the later checks finish
        // silently.
        if (getIntent() == null) {
            CustomToast.showError(this, getString(R.string.t_error));
            this.finish();
            return;
        }
        String appName = getIntent().getStringExtra("appName");
        if (StringUtils.isEmpty(appName)) {
            this.finish();
            return;
        }
        if (PermissionActivity.appInfos == null) {
            this.finish();
            return;
        }
        // The loop does not break, so if several entries share the name the last one wins;
        // matching is by app name, not package name.
        for (PermissionManager.AppInfo appInfo : PermissionActivity.appInfos) {
            if (appInfo.getAppName().equals(appName)) {
                this.appInfo = appInfo;
            }
        }
        if (this.appInfo == null) {
            this.finish();
            return;
        }
        // The list gets an adapter only when there is at least one dangerous permission; otherwise
        // the recycle view stays empty.
        if (appInfo.getDangerousPermissions() != null && appInfo.getDangerousPermissions().length > 0) {
            RecyclerView recyclerView = findViewById(R.id.recycle);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new MyAdapter());
        }
        // These run only after the checks above, so appInfo is non-null inside each of them.
        setupIcon();
        setupLabel();
        setupVersion();
        setupBack();
        setupAppSetting();
    }
    private void setupIcon() {
        ImageView imageView = findViewById(R.id.icon);
        imageView.setImageDrawable(appInfo.getIcon());
    }
    private void setupLabel() {
        TextView label = findViewById(R.id.label);
        label.setText(appInfo.getAppName());
    }
    private void setupVersion() {
        TextView version = findViewById(R.id.ver);
        version.setText(appInfo.getVersionName());
    }

    private void setupBack() {
        Button button = findViewById(R.id.button3);
        button.setOnClickListener((view)-> {
            finish();
        });
    }

    private void setupAppSetting() {
        Button button = findViewById(R.id.button2);
        button.setOnClickListener((view)-> {
            // A new PermissionPageUtils is built on each click with the app's package name.
            PermissionPageUtils permissionPageUtils = new PermissionPageUtils(context, appInfo.getPackageName());
            permissionPageUtils.jumpPermissionPage();
        });
    }
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_permission_app_detail_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position indexes the dangerous-permission array, whose length is the item count.
            String permissionName = appInfo.getDangerousPermissions()[position];
            holder.permissionName.setText(permissionName);
            // A permission with no entry in the mapper shows only its name.
            if (permissionDescMapper.get(permissionName) != null) {
                String permissionDesc = permissionDescMapper.get(permissionName);
                // description holds the English and Chinese text separated by "&&"
                String[] array = permissionDesc.split("&&");
                // For a description "A&&B", split gives {"A", "B"}: index 0 goes to the English
                // view and index 1 to the Chinese view.
                if (array.length > 0) {
                    holder.permissionENDesc.setText(array[0]);
                    holder.permissionCNDesc.setText(array[1]);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reached only when the array is non-null and non-empty, since the adapter is set just
            // in that case.
            return appInfo.getDangerousPermissions().length;
        }

        /**
         * Holds the name view and the two description views of one permission row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView permissionName;
            TextView permissionENDesc;
            TextView permissionCNDesc;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                permissionName = itemView.findViewById(R.id.permission_name);
                permissionCNDesc = itemView.findViewById(R.id.permission_cn_desc);
                permissionENDesc = itemView.findViewById(R.id.permission_en_desc);
            }
        }
    }
}
