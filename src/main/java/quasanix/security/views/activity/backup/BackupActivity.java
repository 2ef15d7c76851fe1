/*
 * Lists the backup folders under quasanix.security/backup on external storage and lets the user
 * create, delete or restore them. The submit button hands the work to Backuper, which reports
 * progress and outcome as BackupActivityEvent posts that onMessageEvent handles on the main
 * thread. The list is backed by the data field. getBackups replaces it with one map per folder,
 * and MyAdapter reads it by position, so each rescan must be followed by a new adapter or
 * notifyDataSetChanged. A restore goes through RestoreAuthActivity unless a lockout timestamp from
 * failed PIN attempts is under three minutes old.
 */
package quasanix.security.views.activity.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.unstoppable.submitbuttonview.SubmitButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.event.Actions;
import quasanix.security.event.BackupActivityEvent;
import quasanix.security.views.CustomView.CustomDialog;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

public class BackupActivity extends BaseActivity {
    private String TAG = getClass().getName();
    private Context context;
    private TextView info;
    private MyAdapter myAdapter;
    private RecyclerView recyclerView;
    /**
     * Each entry maps "date" to the folder name and "path" to its full path. getBackups swaps in a
     * new list instead of clearing this one.
     */
    private List<HashMap<String, String>> data = new ArrayList<>();
    private SubmitButton backup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        info = findViewById(R.id.info);
        this.context = this;
        EventBus.getDefault().register(this);
        setupBackup();
        // getBackups runs before setupRecycleView so the first adapter sees the scanned list. If
        // the backup folder is missing, the list stays empty.
        getBackups();
        setupRecycleView();
        keepScreenOn();
        setupBack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BackupActivityEvent event){
        switch (event.getAction()){
            // Progress text from Backuper's worker thread arrives here already switched to the
            // main thread, so the view is updated directly.
            case Actions.SET_BACKUP_INFO:
                info.setText(event.getContent());
                break;

            case Actions.BACKUP_SUCCESS:
                // After the rescan a fresh adapter is attached so the new folder appears. The
                // button shows its success result and then returns to its idle state.
                getBackups();
                myAdapter = new MyAdapter();
                recyclerView.setAdapter(myAdapter);
                backup.doResult(true);
                backup.reset();
                info.setText("");
                break;

            // A storage shortage and a failure both reset the button and clear the progress line,
            // so the user can start another attempt.
            case Actions.INTERNAL_STORAGE_NOT_ENOUGH:
                CustomToast.showWarning(getApplicationContext(), "Internal storage is not enough.");
                backup.reset();
                info.setText("");
                break;

            case Actions.BACKUP_FAILURE:
                CustomToast.showWarning(getApplicationContext(), getString(R.string.t_error));
                backup.reset();
                info.setText("");
                break;
            default:
                break;
        }
    }

    private void setupBack(){
        CustomRippleView.getInstance().setOnclick(findViewById(R.id.back),
                (v)->{finish();});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setupBackup(){
        backup = findViewById(R.id.backup);
        backup.setOnResultEndListener(() -> {

        });
        backup.setOnClickListener((v) -> {
            Log.d(TAG, "开始进行备份");
            doBackup();
        });
    }

    private void keepScreenOn(){
        // The flag is added once and never cleared, so it lasts for the whole life of this screen,
        // not only while a backup is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常量
    }

    /**
     * Backuper.with returns one shared instance, but each startBackup call starts its own worker
     * thread.
     */
    private void doBackup(){
        Backuper.with(context)
                .startBackup();
    }


    private void getBackups(){
        String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/quasanix.security/backup/";
        File backupFile = new File(backupPath);
        // A missing folder or a failed listing returns before data is replaced, so the previous
        // list is kept.
        if(!backupFile.exists()){
            return;
        }
        File[] backups = backupFile.listFiles();
        if(backups==null){
            return;
        }

        //重新创建列表，避免数据重复
        data = new ArrayList<>();
        HashMap<String, String> map;
        // listFiles gives no guaranteed order, so rows follow the file system's order. Each
        // folder's name is what the row displays as its date.
        for(File file: backups){
            map = new HashMap<>();
            map.put("date", file.getName());
            map.put("path", file.getPath());
            data.add(map);
        }

    }

    private void setupRecycleView(){
        recyclerView = findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        myAdapter = new MyAdapter();
        recyclerView.setAdapter(myAdapter);

    }

    /**
     * Deletes only the direct children of the folder, then the folder itself. File.delete fails on
     * a non-empty directory, so a nested subfolder makes the final delete return false. The method
     * also returns false when the folder does not exist.
     */
    private boolean deleteBackup(String date){
        String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/quasanix.security/backup/"+date;
        File backupFile = new File(backupPath);
        if(!backupFile.exists()){
            Log.d(TAG, "恢复点不存在，date : "+date);
            return false;
        }
        File[] files = backupFile.listFiles();
        if(files!=null){
            for(File file : files){
                file.delete();
            }
        }
        return backupFile.delete();

    }

    /**
     * getItemCount reads the live data field, so replacing data without notifying the adapter
     * leaves the list on screen out of date.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_backup_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The folder name is captured when the row is bound. Each rebind replaces both click
            // listeners with ones for the new row.
            String date = data.get(position).get("date");
            holder.date.setText(date);
            holder.recycle.setOnClickListener(v ->{
                CustomDialog.showConfirmWithCallback(context,
                        "Do you want to delete "+date+"?",
                        (dialog, action) -> {
                        if(deleteBackup(date)){
                            CustomToast.showSuccess(getApplicationContext(),
                                    "Deleted "+date+".");
                            // Rescans and refreshes through the current myAdapter. If the delete
                            // fails, nothing changes and no message is shown.
                            getBackups();
                            myAdapter.notifyDataSetChanged();
                        }

                });

            });

            holder.restore.setOnClickListener(v ->{
                CustomDialog.showConfirmWithCallback(context,
                        "Do you want to restore "+date+"?",
                        (dialog, action) -> {

                            // A stored wait time of 0 or less means there is no lockout. Otherwise
                            // restore is refused until 180000 ms (1000*60*3) have passed since the
                            // time was stored. For example, a timestamp set 100000 ms ago blocks
                            // the restore, and one set 200000 ms ago lets it through.
                            if(AppSetting.getBackupAuthWaitTime(context)>0 &&
                                    (System.currentTimeMillis()-AppSetting.getBackupAuthWaitTime(context)
                                            <1000*60*3)){
                                //检查是否到达恢复时间
                                CustomToast.showWarning(getApplicationContext(), "You have failed verification many times , please wait 3 mins.");
                                return;
                            }
                            // Both the folder name and the full path are passed.
                            // RestoreAuthActivity reads the stored password from the path and
                            // forwards the name to RestoreActivity.
                            Intent intent = new Intent(context, RestoreAuthActivity.class);
                            intent.putExtra("date", date);
                            intent.putExtra("backupPath", Environment.getExternalStorageDirectory().getAbsolutePath() +
                                    "/quasanix.security/backup/"+date);
                            startActivity(intent);

                        });

            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            TextView date;
            ImageView restore, recycle;

            ViewHolder(View view){
                super(view);
                date = view.findViewById(R.id.date);
                restore = view.findViewById(R.id.restore);
                recycle = view.findViewById(R.id.recycle);

            }
        }
    }
}
