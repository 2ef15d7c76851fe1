/*
 * Builds the advanced-settings screen from three sections: cache controls (an enable switch, a
 * swap-time field, a size readout and a clear button), network traffic figures with a monitor
 * switch, and a switch for deleting source files. Each control reads its starting state from
 * AppSetting and writes changes straight back. The cache size is summed on a background thread and
 * stored in cacheSize. It reaches the screen only when an UPDATE_CACHE_SIZE event arrives in
 * onMessageEvent on the main thread, so the activity stays registered on EventBus from onCreate
 * until onDestroy.
 */
package quasanix.security.views.activity.advanceSetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;


import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.services.NetMonitorService;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.TrafficUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

public class ActivityAdvance extends BaseActivity {
    /**
     * Carries the formatted size text from the thread or click handler that computes it to
     * onMessageEvent, which displays it.
     */
    private String cacheSize;
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_settings);
        this.context = this;
        // Registration happens before setupCacheComponent starts the size thread, so the
        // UPDATE_CACHE_SIZE event that thread posts finds this activity subscribed.
        EventBus.getDefault().register(this);

        setupCacheComponent();
        setupNetMonitorComponent();
        setupAutoDelete();
        setTitle();
    }

    public void setTitle(){
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.t22);
        CustomRippleView.getInstance().setOnclick(findViewById(R.id.back),
                (v)->{finish();});
    }


    /**
     * Any action other than UPDATE_CACHE_SIZE is ignored. The label shows whatever cacheSize holds
     * at the moment the event is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event){
        switch (event.getAction()){
            case Actions.UPDATE_CACHE_SIZE:
                ((TextView) findViewById(R.id.cache_size)).setText(cacheSize);
                break;
            default:
                break;
        }
    }

    private void setupCacheComponent(){
        final Switch cacheSwitch = findViewById(R.id.enable);
        cacheSwitch.setChecked(AppSetting.isCacheEnable(context));
        cacheSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            AppSetting.setCacheEnable(context, b);
        });

        final EditText min = findViewById(R.id.min);
        min.setText(""+AppSetting.getSwapCacheTime(context));
        min.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text and a literal "0" are not saved, so the stored swap time keeps its
                // earlier value. Every other keystroke is saved at once, so typing 30 into an
                // empty field stores 3 and then 30.
                if (!min.getText().toString().equals("") && !min.getText().toString().equals("0")) {
                    String str = min.getText().toString();
                    try {
                        int time = Integer.valueOf(str);
                        AppSetting.setSwapCacheTime(context, time);
                    }catch (Exception e){
                        CustomToast.showError(getApplicationContext(), "Please input numbers.");
                    }
                }
            }
        });

        // Sizing runs off the main thread because it checks every file in the app's private files
        // directory. The result comes back through cacheSize and an event, not by touching views
        // here.
        new Thread(() -> {
            long size = 0;
            String[] files = context.fileList();
            for(String file : files){
                File f = context.getFileStreamPath(file);
                // Names containing ".sc" are left out, so only the other private files count
                // toward the cache size.
                if(!f.getName().contains(".sc")){
                    size += f.length();
                }
            }
            cacheSize = FileUtils.byte2Size(size);
            EventHelper.sendEvent(Actions.UPDATE_CACHE_SIZE);
        }).start();

        // Deletes the same set of files the size thread counted (names without ".sc") and keeps
        // every ".sc" file.
        findViewById(R.id.clear_cache).setOnClickListener(view -> {
            String[] files = context.fileList();
            for(String file : files){
                File f = context.getFileStreamPath(file);
                if(!f.getName().contains(".sc")){
                    context.deleteFile(file);
                    // The label is reset to the formatted size of zero, and an event and a success
                    // toast are sent once for each file deleted. If nothing matches, no toast
                    // appears and the label is not updated.
                    cacheSize = FileUtils.byte2Size(0);
                    EventHelper.sendEvent(Actions.UPDATE_CACHE_SIZE);
                    CustomToast.showSuccess(context, getString(R.string.t25));
                }
            }
        });

    }

    /**
     * Wires the monitor switch and fills the total, mobile and Wi-Fi labels once from
     * TrafficUtils, formatted by byte2Size. The figures are not refreshed while the screen stays
     * open.
     */
    private void setupNetMonitorComponent(){
        final Switch netMonitorSwitch = findViewById(R.id.enable_net_monitor);

        // Turning the switch on starts NetMonitorService directly. Turning it off only posts
        // DISABLE_NET_MONITOR_SERVICE, leaving the stop to whatever subscribes to that event.
        netMonitorSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                startService(new Intent(context, NetMonitorService.class));
            }else{
                EventHelper.sendEvent(Actions.DISABLE_NET_MONITOR_SERVICE);
            }

        });
        ((TextView) findViewById(R.id.total)).setText(FileUtils.byte2Size(TrafficUtils.getTotalTrafficBytes()));
        ((TextView) findViewById(R.id.mobile)).setText(FileUtils.byte2Size(TrafficUtils.getMobileTrafficBytes()));
        ((TextView) findViewById(R.id.wifi)).setText(FileUtils.byte2Size(TrafficUtils.getWiFiTrafficBytes()));
    }

    private void setupAutoDelete(){
        Switch delSwitch = findViewById(R.id.enable_delete_source_file);
        if(AppSetting.getIsDelSrcFile(context)){
            delSwitch.setChecked(true);
        }else{
            delSwitch.setChecked(false);
        }
        // The saved value changes as soon as the switch flips, and one of two string resources is
        // toasted depending on the new state.
        delSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            AppSetting.setIsDelSrcFile(context, b);
            Log.i(ActivityAdvance.class.getSimpleName(), "是否默认删除源文件 : " + b);
            if(b){
                CustomToast.showNormal(context, getString(R.string.t28));
            }else{
                CustomToast.showNormal(context, getString(R.string.t29));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate. Without it EventBus would keep a reference to
        // the destroyed activity and still deliver UPDATE_CACHE_SIZE to it.
        EventBus.getDefault().unregister(this);
    }
}
