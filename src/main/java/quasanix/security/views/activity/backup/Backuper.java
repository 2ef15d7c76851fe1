/*
 * Makes a full backup on a worker thread in a fixed order. It checks free space, creates a folder
 * named from the current time under quasanix.security/backup, then copies encrypted files, the
 * database, the app settings and the stored password into it. Each stage posts a
 * BackupActivityEvent with progress text, and a run ends with INTERNAL_STORAGE_NOT_ENOUGH,
 * BACKUP_FAILURE or BACKUP_SUCCESS, which BackupActivity turns into UI changes. backupPath is
 * instance state that is set before the copy steps read it.
 */
package quasanix.security.views.activity.backup;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;

import quasanix.security.application.AppSetting;
import quasanix.security.db.DBUtils;
import quasanix.security.event.Actions;
import quasanix.security.event.BackupActivityEvent;
import quasanix.security.utils.DateUtils;
import quasanix.security.utils.FileUtils;

public class Backuper {

    private String TAG = "Backuper";


    /**
     * Created on the first with call and reused after that.
     */
    private static Backuper instance;

    private Context context;

    private String backupPath;

    public static Backuper with(Context context) {
        if(instance==null){
            instance = new Backuper();
        }
        // Only the first caller's context is kept. It is converted to the application context so
        // the shared instance does not hold an Activity.
        if(instance.context==null){
            instance.context=context.getApplicationContext();
        }
        return instance;
    }

    public void startBackup(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The storage check comes first, so no backup folder is created when space is
                    // short. The NOT_ENOUGH event has already been sent inside calculateStorage.
                    if(!calculateStorage()){
                        //内存空间不够
                        Log.w(TAG, "内存可用容量不足");

                        return;
                    }
                    backupPath = createBackupPath();
                    if(backupPath==null){
                        Log.w(TAG, "创建备份目录失败");
                        sendBackupEvent(Actions.BACKUP_FAILURE, "");
                        return;
                    }

                    // A one-second pause before each of the four stages keeps each progress
                    // message visible, so a full run takes at least four seconds plus copy time.
                    sleep();
                    sendBackupEvent(Actions.SET_BACKUP_INFO, "backing up encrypted files...");
                    backupScFiles();

                    sleep();
                    sendBackupEvent(Actions.SET_BACKUP_INFO, "backing up DB...");
                    // Any exception from these steps jumps to the catch and reports failure. Files
                    // already written to the backup folder stay there.
                    DBUtils.backupDb(backupPath);

                    sleep();
                    sendBackupEvent(Actions.SET_BACKUP_INFO, "backing up setting...");
                    AppSetting.backupSetting(context, backupPath);

                    sleep();
                    sendBackupEvent(Actions.SET_BACKUP_INFO, "backing up other...");
                    DBUtils.backupPass(backupPath);

                    //结束备份
                    sendBackupEvent(Actions.BACKUP_SUCCESS, "");


                }catch (Exception e){
                    e.printStackTrace();
                    sendBackupEvent(Actions.BACKUP_FAILURE, "");
                }
            }

            private void sleep(){
                try {
                    // An interrupt is only logged. The pause ends early and the backup carries on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private void backupScFiles() throws Exception{

        for(String scFile : FileUtils.getAllPrivateScFiles(context)){
            Log.d(TAG, "备份 : " + scFile);
            // The file named after AppSetting.getKMap plus ".sc" goes through the Ksc writer.
            // Every other file uses the regular writer.
            if((AppSetting.getKMap(context)+".sc").equals(scFile)){
                FileUtils.writeKscFileToInternalStorage(scFile, backupPath, context);
            }else{
                FileUtils.writeScFileToInternalStorage(scFile, backupPath, context);
            }
        }

    }

    private String createBackupPath(){
        String bp = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/quasanix.security/backup/"+DateUtils.long2StringNoHour2(System.currentTimeMillis());
        File file = new File(bp);
        if(!file.exists()){
            if(file.mkdirs()){
                Log.d(TAG, "备份路径为 : " + bp);
                return bp;
            }
        }else{
            Log.d(TAG, "备份路径为 : " + bp);
            return bp;
        }
        // Null is returned only when mkdirs fails for a folder that did not exist.
        return null;
    }

    /**
     * @return if internal storage can backup , return true ,else return false
     */
    private boolean calculateStorage(){
        sendBackupEvent(Actions.SET_BACKUP_INFO, "calculating storage...");

        BigDecimal availableSize = FileUtils.getAvailableStorageSize();
        // compareTo returning 1 means the total from countAllFileSize is larger than the free
        // space. Equal values still pass.
        if(FileUtils.countAllFileSize().compareTo(availableSize)==1){
            sendBackupEvent(Actions.INTERNAL_STORAGE_NOT_ENOUGH, "");
            return false;
        }
        return true;
    }


    private void sendBackupEvent(int action, String content){
        BackupActivityEvent backupActivityEvent = new BackupActivityEvent();
        backupActivityEvent.setAction(action);
        backupActivityEvent.setContent(content);
        EventBus.getDefault().post(backupActivityEvent);
    }
}
