/*
 * Builds the permission overview screen. It asks PermissionManager for all installed apps, groups
 * them by permission category, and shows one tappable row per non-empty category plus a short list
 * of at most three apps. The lists are published in static fields so AppDetailActivity can look an
 * app up by name, and onDestroy clears them only while they are still the ones this instance
 * created. Tapping a category opens PermissionGroupedActivity with a lower-cased key and an info
 * text. Tapping an app opens AppDetailActivity with its name.
 */
package quasanix.security.views.activity.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;
import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quasanix.security.R;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

public class PermissionActivity extends BaseActivity {
    private Context context;
    /**
     * These are static so AppDetailActivity can read appInfos. They are filled in onCreate and
     * emptied in onDestroy, unless a newer instance has filled them since.
     */
    public static HashMap<String, ArrayList<PermissionManager.AppInfo>> groupedAppInfos;
    public static List<PermissionManager.AppInfo> appInfos;
    // The list this instance filled appInfos with.
    private List<PermissionManager.AppInfo> ownAppInfos;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        PermissionManager permissionManager = PermissionManager.build(this);
        // The order matters: appInfos must be set before it is grouped and before setupRecycleView
        // reads it, and ownAppInfos then records this exact list object.
        appInfos = permissionManager.getAllApplicationInfos();
        groupedAppInfos = permissionManager.grouping(appInfos);
        ownAppInfos = appInfos;
        context = this;
        createGroupView();
        setupRecycleView();
        setupBack();
        // The returned map is not kept here.
        PermissionDescriptor.getInstance().getPermissionDesc(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance, opened before this one is destroyed, keeps its lists.
        if (appInfos != ownAppInfos) {
            return;
        }
        // clear() empties the list object itself before the static reference is dropped, so any
        // other holder of the same object also sees it empty.
        if (appInfos != null) {
            appInfos.clear();
            appInfos = null;
        }
        if (groupedAppInfos != null) {
            groupedAppInfos.clear();
            groupedAppInfos = null;
        }
    }

    /**
     * Builds one category row: the label, a badge with the number of apps, and a click that opens
     * the grouped screen for typeId. The info text is the t113 string formatted with the label in
     * lower case.
     */
    private View createGroupChildView(String label, ArrayList<PermissionManager.AppInfo> appInfos, String typeId) {
        // The view is inflated with no parent; the caller adds it to the group layout.
        View view = getLayoutInflater().inflate(R.layout.activity_permission_group_view, null, false);
        RippleView rippleView = view.findViewById(R.id.parent);
        TextView textView = view.findViewById(R.id.label);
        textView.setText(label);
        MaterialBadgeTextView count = view.findViewById(R.id.permission_count);
        count.setText(String.valueOf(appInfos.size()));
        String info = getString(R.string.t113, label.toLowerCase());
        CustomRippleView.getInstance().setOnclick(rippleView, (v)-> {
            Intent intent = new Intent(this, PermissionGroupedActivity.class);
            intent.putExtra("key", typeId.toLowerCase());
            intent.putExtra("info", info);
            startActivity(intent);
        });
        return view;
    }
    private void createGroupView() {
        LinearLayout linearLayout = findViewById(R.id.permission_group);
        // This local shadows the static appInfos field for the rest of the method; each block
        // reuses it for one category.
        ArrayList<PermissionManager.AppInfo> appInfos;
        // Eleven fixed keys are checked, and their order here is the row order on screen.
        // HashMap.get needs each key to equal the grouping's key exactly, spaces included; a
        // missing key or an empty list adds no row.
        appInfos = groupedAppInfos.get("calendar");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t102), appInfos, "calendar");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("camera");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t103), appInfos, "camera");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("contacts");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t104), appInfos, "contacts");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("location");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t105), appInfos, "location");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("micro phone");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t106), appInfos, "micro phone");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("phone status");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t107), appInfos, "phone status");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("call phone");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t108), appInfos, "call phone");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("call log");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t109), appInfos, "call log");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("sensors");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t110), appInfos, "sensors");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("sms");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t111), appInfos, "sms");
            linearLayout.addView(view);
        }

        appInfos = groupedAppInfos.get("storage");
        if (appInfos != null && appInfos.size() > 0) {
            View view = createGroupChildView(getString(R.string.t112), appInfos, "storage");
            linearLayout.addView(view);
        }
    }
    private void setupBack() {
        RippleView back = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(back, (view)-> {
            finish();
        });
    }
    /**
     * At most three apps are shown: with 5 apps, subList(0, 3) shows indices 0 to 2; with 2 apps
     * both are shown. subList is a view onto appInfos, not a copy.
     */
    private void setupRecycleView() {
        RecyclerView recyclerView = findViewById(R.id.recycle);
        if (appInfos.size() >= 3) {
            recyclerView.setAdapter(new MyAdapter(appInfos.subList(0, 3)));
        } else {
            recyclerView.setAdapter(new MyAdapter(appInfos));
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Shows whatever list it is given; here that is the first three apps or fewer.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<PermissionManager.AppInfo> data;
        MyAdapter(List<PermissionManager.AppInfo> data) {
            super();
            this.data = data;
        }
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_permission_dangerous_app_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.packageName.setText(this.data.get(position).getPackageName());
            holder.label.setText(this.data.get(position).getAppName());
            holder.icon.setImageDrawable(this.data.get(position).getIcon());
            // A null permission array shows a count of "0" rather than failing on its length.
            String[] per = this.data.get(position).getDangerousPermissions();
            if (per == null) {
                holder.permissionCount.setText("0");
            } else {
                holder.permissionCount.setText(String.valueOf(per.length));
            }
            // The click listener is replaced on every bind and reads the bound position when
            // clicked; the app name it sends is what AppDetailActivity matches against appInfos.
            CustomRippleView.getInstance().setOnclick(holder.root, (view)-> {
                Intent intent = new Intent(context, AppDetailActivity.class);
                intent.putExtra("appName", this.data.get(position).getAppName());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Caches the icon, label, package name, count badge and the ripple root that takes the
         * click.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;
            TextView packageName;
            MaterialBadgeTextView permissionCount;
            RippleView root;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                label = itemView.findViewById(R.id.label);
                packageName = itemView.findViewById(R.id.package_name);
                permissionCount = itemView.findViewById(R.id.permission_count);
                root = itemView.findViewById(R.id.parent);
            }
        }
    }
}
