/*
 * Restores the backup folder named by the "date" extra while a gear animation plays and the screen
 * stays on. The folder path is rebuilt from that name. Restorer is given the path and five
 * ScaleTextView lines for output before startRestore is called. When a SHOW_FILES_EXISTS_WARNING
 * event arrives, a confirm dialog lets the user either continue through Restorer.continueRestore
 * or stop through interruptRestore and close the screen.
 */
package quasanix.security.views.activity.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import com.hanks.htextview.scale.ScaleTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.event.Actions;
import quasanix.security.event.RestoreActivityEvent;
import quasanix.security.utils.StringUtils;
import quasanix.security.views.CustomView.CustomDialog;
import quasanix.security.views.CustomView.GearsTwoLoadingAnim;
import quasanix.security.views.activity.BaseActivity;

public class RestoreActivity extends BaseActivity {
    private Context context;
    /**
     * The five output lines handed to Restorer. They are looked up only after the date check
     * passes.
     */
    private ScaleTextView info1,info2,info3,info4,info5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);
        this.context = this;
        EventBus.getDefault().register(this);

        setupAnimation();
        keepScreenOn();
        Intent intent = getIntent();
        String date = intent.getStringExtra("date");
        // A missing or empty date closes the screen before any output views are looked up or
        // Restorer is touched.
        if(StringUtils.isEmpty(date)){
            Toast.makeText(context, "date is null", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        info1 = findViewById(R.id.info1);
        info2 = findViewById(R.id.info2);
        info3 = findViewById(R.id.info3);
        info4 = findViewById(R.id.info4);
        info5 = findViewById(R.id.info5);

        restore(date);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RestoreActivityEvent event){
        switch (event.getAction()){
            // Confirming calls Restorer.continueRestore. Cancelling calls interruptRestore, then
            // closes this screen and dismisses the dialog.
            case Actions.SHOW_FILES_EXISTS_WARNING:
                CustomDialog.showConfirmWithCallback(context,
                        "You already have an encrypted file, recovery will skip the same file.",
                        (dialog, action) -> {
                            Restorer.continueRestore();

                        },(dialog, action) -> {
                            Restorer.interruptRestore();
                            finish();
                            dialog.dismiss();
                        });
                break;
            default:
                break;


        }
    }
    private void keepScreenOn(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常量
    }
    private void setupAnimation(){
        GearsTwoLoadingAnim anim = findViewById(R.id.geartwoloading);
        anim.startAnim();
    }
    private void restore(String date){

        String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/quasanix.security/backup/"+date;

        // Configuration is chained before startRestore, so the path and output views are set
        // before the restore is started.
        Restorer.with(context)
                .setBackupPath(backupPath)
                .setCMDTextView(info1, info2, info3, info4, info5)
                .resetSignalValue()
                .startRestore();

    }



    @Override
    public void onBackPressed() {
        // Back leaves the screen without calling Restorer.interruptRestore, unlike the cancel
        // choice in the warning dialog.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so events are no longer delivered to the
        // closed screen.
        EventBus.getDefault().unregister(this);
    }
}
