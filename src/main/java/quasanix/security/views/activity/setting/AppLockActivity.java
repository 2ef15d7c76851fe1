/*
 * Settings screen for the app lock. A switch starts or stops AppLockService, two buttons open the
 * usage-access and overlay permission pages, and a list lets the user lock or unlock each
 * installed app. onCreate shows a loading overlay and starts loadApps on a worker thread. That
 * thread fills the shared data list, sorts locked apps first and posts LOAD_APP_OK, and
 * onMessageEvent then hides the overlay and attaches MyAdapter, which reads the same list. Lock
 * toggles write through AppSetting and send UPDATE_LOCK_APP. onResume refreshes the permission
 * icons that onCreate assigned.
 */
package quasanix.security.views.activity.setting;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.event.Actions;
import quasanix.security.event.AppLockActivityEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.services.AppLockService;
import quasanix.security.utils.PermissionUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

public class AppLockActivity extends BaseActivity {


    private String TAG = getClass().getName();
    private Switch enableSW;
    private Context context;
    /**
     * Set only by onLowMemory; once true, MyAdapter binds rows without icons.
     */
    private boolean isLowMemory = false;
    /**
     * Each map holds "label" (String), "packageName" (String), "icon" (Drawable) and "hasLock"
     * (Integer 1 or 0). The loader thread assigns it, MyAdapter reads and updates it, and
     * onBackPressed clears it and sets it to null.
     */
    private List<HashMap<String, Object>> data;
    /**
     * Kept in a field so that onBackPressed can interrupt the loader.
     */
    private Thread asyncLoadThead;
    private ImageView permission1Info ,permission2Info ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_setting);
        context = this;

        // 设置自启动权限
        PermissionUtils.bootPermission(this);

        // Registered here and unregistered in onDestroy. The loader thread posts LOAD_APP_OK, and
        // ThreadMode.MAIN delivers it on the UI thread, where the views may be touched.
        EventBus.getDefault().register(this);

        // 按钮1 ：是否启动
        setupEnableSW();
        // 按钮2 ：获取使用情况权限
        setupUsagePermissionBtn();
        // 按钮3 ：系统浮窗权限
        setupSystemOverlayPermissionSW();

        // 加载风火轮
        showLoadAppProgress();
        // 加载app
        loadApps();
        // 按钮4：是否显示系统应用
        setupShowSysApp();
        // 设置标题
        setTitle();
    }

    /**
     * 广播
     * @param event prop
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppLockActivityEvent event) {
        // Only LOAD_APP_OK, posted by loadApps when the list is ready, is handled. Other actions are
        // ignored.
        switch (event.getAction()) {
            // app加载完毕
            case Actions.LOAD_APP_OK:
                Log.d(TAG, "加载APP完毕");
                // data is null if onBackPressed has already released the list, and the list is
                // then not built.
                if (data != null) {
                    hideLoadAppProgress();
                    setupAppRecycleView();
                }
                break;
        }
    }

    // 设置标题
    private void setTitle(){
        TextView title = findViewById(R.id.toolbar_title) ;
        title.setText(R.string.app_lock_view_main_title);
        RippleView rippleView = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(rippleView,v -> finish());
    }


    /**
     * 判断服务是否运行
     * @return
     */
    private boolean isServiceRunning() {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 200 running services are returned. An empty result ends early with false, and
        // otherwise the entries are matched by the full class name string of AppLockService.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(200);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            Log.i(TAG, "running service : " + serviceList.get(i).service.getClassName());
            if (serviceList.get(i).service.getClassName().equals("quasanix.security.services.AppLockService")) {
                isRunning = true ;
                Log.i(TAG,"app lock 服务已经运行");
                break;
            }
        }
        return isRunning;
    }


    /**
     * 应用使用情况权限 按钮
     */
    private void setupUsagePermissionBtn(){
        RippleView permissionBtn = findViewById(R.id.activity_app_lock_permission1_btn);
        permission1Info = findViewById(R.id.activity_app_lock_setting_info1) ;
        // The success or warning icon reflects the permission at this moment; onResume repeats the
        // same check.
        if (PermissionUtils.isAccessAppUsagePermission(context)) { // 已经获取到使用权限
            permission1Info.setImageDrawable(getDrawable(R.drawable.success));
        }else{
            permission1Info.setImageDrawable(getDrawable(R.drawable.warning));
        }
        CustomRippleView.getInstance().setOnclick(permissionBtn,v-> PermissionUtils.startUsagePermissionSettingPage(context));
    }
    /**
     * 系统悬浮窗权限按钮
     */
    private void setupSystemOverlayPermissionSW() {
        RippleView btn = findViewById(R.id.activity_app_lock_permission2_btn);
        permission2Info = findViewById(R.id.activity_app_lock_setting_info2) ;
        // 显示是否已经有权限
        if (PermissionUtils.isAccessSysTemPopWindowPermission(context)) {
            permission2Info.setImageDrawable(getDrawable(R.drawable.success));
        }else{
            permission2Info.setImageDrawable(getDrawable(R.drawable.warning));
        }
        CustomRippleView.getInstance().setOnclick(btn,v -> {
            try {
                // Any exception from the permission request is printed and swallowed, so the click
                // does not end the activity.
                PermissionUtils.verifySystemPopWindowPermission(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 是否启动开关 SW
     */
    private void setupEnableSW() {

        // 是否启动app锁
        enableSW = findViewById(R.id.activty_send_file_enable);
        // The initial state reflects whether the service is actually running, not the stored
        // setting. It is set before the listener is attached, so it does not start or stop the
        // service.
        enableSW.setChecked(isServiceRunning());
        enableSW.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    // The switch state is saved before the permission check. When a permission is
                    // missing, setChecked(false) re-enters this listener with isChecked false,
                    // which saves false and calls stopService, so false is what stays stored.
                    AppSetting.setEnableAppLock(context, isChecked);
                    if (isChecked) {
                        // 检查权限 , 权限够的话 启动服务
                        if (PermissionUtils.isAccessSysTemPopWindowPermission(context) && PermissionUtils.isAccessAppUsagePermission(context)) {
                            startService(new Intent(context, AppLockService.class));
                        } else {
                            enableSW.setChecked(false);
                            CustomToast.showWarning(getApplicationContext(), "You need to access permissions.");
                        }
                    } else {
                        stopService(new Intent(context, AppLockService.class));
                    }
                });

    }

    /**
     * 开启显示系统应用SW
     */
    private void setupShowSysApp(){
        Switch showSysAppsSwitch = findViewById(R.id.show_sys_apps);
        // A change is only saved here. The list already loaded is not rebuilt; the next loadApps
        // run reads the new value.
        showSysAppsSwitch.setChecked(AppSetting.isShowSysApps(context));
        showSysAppsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        AppSetting.setIsShowSysApps(context, b);
                    }
                }
        );
    }

    private void setupAppRecycleView() {
        // 找到控件
        RecyclerView rv = findViewById(R.id.activity_app_lock_setting_list);
        // 创建适配器
        MyAdapter adapter = new MyAdapter();
        // 配置控件
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
    }


    private void showLoadAppProgress() {
        ConstraintLayout con = findViewById(R.id.loading);
        ViewGroup.LayoutParams layoutParams = con.getLayoutParams();
        // MATCH_PARENT makes the loading overlay cover the screen; hideLoadAppProgress collapses
        // it to height 0.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        con.setLayoutParams(layoutParams);
    }

    private void hideLoadAppProgress() {
        ConstraintLayout con = findViewById(R.id.loading);
        ViewGroup.LayoutParams layoutParams = con.getLayoutParams();
        layoutParams.height = 0;
        con.setLayoutParams(layoutParams);
    }

    /**
     * 从其他界面返回时候调用，刷新权限状态
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after returning from a permission page opened by the buttons, so the icons show the
        // current grant state.
        if (PermissionUtils.isAccessAppUsagePermission(context)) { // 已经获取到使用权限
            permission1Info.setImageDrawable(getDrawable(R.drawable.success));
        }else{
            permission1Info.setImageDrawable(getDrawable(R.drawable.warning));
        }
        if (PermissionUtils.isAccessSysTemPopWindowPermission(context)) {
            permission2Info.setImageDrawable(getDrawable(R.drawable.success));
        }else{
            permission2Info.setImageDrawable(getDrawable(R.drawable.warning));
        }
    }


    private void loadApps() {
        asyncLoadThead = new Thread(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, Object>> listData = new ArrayList<>();
                // Flags 0 asks only for basic package info; labels and icons are loaded per entry
                // below.
                List<PackageInfo> packageInfoList = getPackageManager().getInstalledPackages(0);
                HashMap<String, Object> temp;

                // Read once before the loop, so a change during loading does not affect this run.
                boolean isShowSysApps = AppSetting.isShowSysApps(context);
                for (PackageInfo packageInfo : packageInfoList) {

                    // 如果是系统应用 且不包括在内
                    if (!isShowSysApps && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    }

                    // 填充信息
                    temp = new HashMap<>();

                    temp.put("label", packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
                    temp.put("packageName", packageInfo.packageName);
                    temp.put("icon", packageInfo.applicationInfo.loadIcon(getPackageManager()));
                    // 是否加锁
                    temp.put("hasLock", AppSetting.hasAppLock(context, packageInfo.packageName) ? 1 : 0);

                    // 添加到列表
                    listData.add(temp);
                }
                // 根据app是否加锁 进行排序
                Collections.sort(listData, new Comparator<HashMap<String, Object>>() {
                    @Override
                    public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs)
                    {
                        // 有锁的话放到上边
                        return Integer.compare((Integer) rhs.get("hasLock"), (Integer) lhs.get("hasLock"));
                    }
                });
                // The list is published before the event is posted, so the handler finds data set.
                data = listData;
                AppLockActivityEvent evt = new AppLockActivityEvent();
                evt.setAction(Actions.LOAD_APP_OK);
                EventBus.getDefault().post(evt);
            }
        });

        asyncLoadThead.start();
    }

    /**
     * 低内存回收
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The warning is shown and system apps are turned off for the next load. isLowMemory stops
        // icons from being set on rows bound from now on.
        CustomToast.showWarning(getApplicationContext(), "Low memory , too many apps.");
        System.gc();
        isLowMemory = true;
        AppSetting.setIsShowSysApps(context, false);

    }


    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        asyncLoadThead.interrupt();
        if (data != null) {
            Log.d(TAG, "回收内存");
            // Replacing the layout detaches the RecyclerView before its backing list is cleared
            // and set to null.
            setContentView(R.layout.view_null);
            data.clear();
            data = null;
        }
        System.gc();
    }

    /**
     * 关闭
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Binds rows straight from the activity's data list. It is created only in onMessageEvent
     * after data is checked non-null, because getItemCount dereferences data.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView labelTV;
            ImageView iconIV;
            ImageView lockIV;

            ViewHolder(View view) {   // 传入布局
                super(view);
                labelTV = view.findViewById(R.id.activity_app_list_item_label);
                iconIV = view.findViewById(R.id.activity_app_list_item_icon);
                lockIV = view.findViewById(R.id.activity_app_list_item_lock);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();  // 显示数据
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.activity_app_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // 设置名称
            String label = data.get(position).get("label").toString();
            holder.labelTV.setText(label);

            // 内存充足时才加载图标
            if (!isLowMemory) {
                Log.w(TAG,"内存不足");
                Drawable icon = (Drawable) data.get(position).get("icon");
                holder.iconIV.setImageDrawable(icon);
            } else {
                // Setting null clears the image a recycled holder may still show from an earlier
                // row.
                holder.iconIV.setImageDrawable(null);
            }

            final String packageName = data.get(position).get("packageName").toString();

            // 设置加锁 icon
            if( (Integer) data.get(position).get("hasLock") == 1){
                holder.lockIV.setImageDrawable(getDrawable(R.drawable.lock_close));
            }else{
                holder.lockIV.setImageDrawable(getDrawable(R.drawable.lock_open));
            }
            holder.lockIV.setOnClickListener(v -> {
                // The persisted lock state decides the toggle, not the map. The map is then
                // updated so later rebinds of this position show the same icon. For example,
                // tapping an unlocked app calls addLockApp, sets hasLock to 1, shows lock_close
                // and sends UPDATE_LOCK_APP.
                if (!AppSetting.hasAppLock(context, packageName)) {
                    AppSetting.addLockApp(context, packageName);
                    data.get(position).put("hasLock", 1);
                    holder.lockIV.setImageDrawable(getDrawable(R.drawable.lock_close));
                    EventHelper.sendEvent(Actions.UPDATE_LOCK_APP);
                } else {
                    AppSetting.removeLockApp(context, packageName);
                    data.get(position).put("hasLock", 0);
                    holder.lockIV.setImageDrawable(getDrawable(R.drawable.lock_open));
                    EventHelper.sendEvent(Actions.UPDATE_LOCK_APP);
                }
            });

        }
    }


}
