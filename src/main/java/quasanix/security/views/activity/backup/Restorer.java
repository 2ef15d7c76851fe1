/*
 * Restores a backup folder into the app on a background thread, driven by one shared instance that
 * callers set up through chained setters (with, setBackupPath, setCMDTextView, resetSignalValue)
 * before calling startRestore. If files already exist, the thread posts an EventBus event and
 * polls two volatile flags until the static interruptRestore or continueRestore sets them. It then
 * checks for other.sc and decrypts db.sc into a list of SFile entries. Each entry is added to the
 * database, and file entries are decrypted with the key named in setting.sc and re-encrypted into
 * the app. The settings are restored last, and every step is reported on five text views through
 * view.post.
 */
package quasanix.security.views.activity.backup;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hanks.htextview.scale.ScaleTextView;
import com.wangjie.androidbucket.security.des3.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.core.KeyManager;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.db.models.Setting;
import quasanix.security.event.Actions;
import quasanix.security.event.RestoreActivityEvent;
import quasanix.security.utils.FileUtils;

public class Restorer {

    /**
     * Source of the key for db.sc and setting.sc: it is MD5-hashed and Base64-decoded before being
     * passed to Aes.stringDecrypt.
     */
    private static final String appkey = Aes.seq;

    /**
     * Shared instance, created lazily by with; the static interruptRestore and continueRestore
     * read it, so with must run before them.
     */
    private static Restorer instance;
    private Context context;
    private String backupPath;
    private String TAG = "Restorer";
    //控制暂停与继续
    private volatile boolean isContinue = false;
    /**
     * True while noticeAlreadyHaveFiles is blocked. Both static signals set it false, and
     * isContinue carries the answer; volatile lets the polling thread see writes from the UI
     * thread.
     */
    private volatile boolean wait = true;
    private ScaleTextView info1;
    private ScaleTextView info2;
    private ScaleTextView info3;
    private ScaleTextView info4;
    private ScaleTextView info5;

    public static Restorer with(Context context){
        if (instance == null){
            instance = new Restorer();
        }
        // The context is stored only once, so later calls keep the first application context
        // rather than an Activity.
        if (instance.context == null){
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public Restorer setBackupPath(String backupPath) {
        instance.backupPath = backupPath;
        return instance;
    }

    /**
     * Needed before each new restore, since an earlier answer leaves wait false and
     * noticeAlreadyHaveFiles would then skip the prompt and reuse the old isContinue.
     */
    public Restorer resetSignalValue(){
        instance.isContinue = false;
        instance.wait = true;
        return instance;
    }

    public static void interruptRestore(){
        instance.wait = false;
        instance.isContinue = false;
    }

    public static void continueRestore(){
        instance.wait = false;
        instance.isContinue = true;
    }

    public Restorer setCMDTextView(ScaleTextView info1, ScaleTextView info2, ScaleTextView info3, ScaleTextView info4, ScaleTextView info5){
        instance.info1 = info1;
        instance.info2 = info2;
        instance.info3 = info3;
        instance.info4 = info4;
        instance.info5 = info5;
        return instance;
    }

    /**
     * Each call starts a new thread. Any exception stops the restore and shows t_error on the last
     * line; the other text views keep the last step reached.
     */
    public void startRestore(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG,"开启恢复线程");
                    // When the user declines, the thread ends here, leaving only the two lines
                    // noticeAlreadyHaveFiles showed.
                    if (!noticeAlreadyHaveFiles())
                        return;

                    // Only the presence of other.sc is checked; a missing db.sc or setting.sc
                    // surfaces later as an exception and t_error.
                    if (!isBackupIntact(backupPath)){
                        show(info1, "this backup is damaged...");
                        show(info2, "lost other.sc...");
                        return;
                    }

                    sleep(1000);
                    show(info1, "checking environment...");
                    sleep(1500);
                    show(info2, "restoring DB...");
                    restoreScFiles();

                    // The loop's last report is below 100%, so the full value is shown here.
                    show(info3, "100%");
                    sleep(1000);
                    show(info4, "restoring setting...");
                    // setting.sc is also read earlier by getKUUID to find the key file.
                    AppSetting.restoreSetting(context,backupPath+"/setting.sc");
                    Log.d(TAG,"完成恢复");
                    sleep(1000);

                    show(info5, "done.please restart app.");
                }catch (Exception e){
                    e.printStackTrace();
                    show(info5, context.getString(R.string.t_error));
                }
            }
        }).start();
    }

    /**
     * Returns true at once when the database holds no files. Otherwise it posts SHOW_FILES_EXISTS_WARNING, polls
     * every 100 ms until interruptRestore or continueRestore clears wait, and returns the choice
     * made.
     */
    private boolean noticeAlreadyHaveFiles(){
        // Example: with 3 files in the database, the warning event is posted and the thread sleeps
        // in 100 ms steps until a signal arrives.
        if (DBUtils.countSFiles() > 0){
            Log.d(TAG,"已经存在文件");
            sendRestoreEvent(Actions.SHOW_FILES_EXISTS_WARNING);
            while (wait){
                sleep(100);
            }
            if (!isContinue){
                Log.d(TAG,"中断恢复");
                sleep(1000);
                show(info1, "interrupt restore progress...");
                sleep(1000);
                show(info2, "press back to finish...");
                return false;
            }
        }
        return true;
    }

    /**
     * 恢复 db与加密文件
     */
    private void restoreScFiles() throws Exception {
        // db.sc holds a JSON list of SFile, encrypted with the appkey-derived key and decoded as
        // UTF-8.
        byte[] record = FileUtils.getByteFromInternalFile(backupPath + "/db.sc");
        byte[] bytes = Aes.stringDecrypt(record, Base64.decode(MD5.encryptStr(appkey)));
        String sfileList = new String(bytes, "utf-8");
        List<SFile> sFiles = new Gson().fromJson(sfileList, new TypeToken<List<SFile>>() {}.getType());
        //读取k-uuid
        String k_path = backupPath + "/" + getKUUID(backupPath+"/setting.sc") + ".sc";
        Log.d(TAG,"k路径 : "+k_path);
        //读取用于解密备份文件的AES密钥
        SecretKeySpec secretKeySpec = KeyManager.getAESKeyFromInternalStorageWithDecrypt(k_path);
        int max_num = sFiles.size();
        for (int i=0; i<max_num; i++){
            // An entry whose label is already in the database is skipped, but progress is still
            // advanced below.
            if (DBUtils.findByLabel(sFiles.get(i).getLabel()) != null){
                Log.d(TAG,"已经存在相同的文件 , "+sFiles.get(i).getLabel());
            }else {
                Log.d(TAG,"正在恢复 : "+sFiles.get(i).getLabel());
                if (sFiles.get(i).isFile()){
                    File fileToDecrypt = new File(backupPath + "/" + sFiles.get(i).getEncryptName() + ".sc");
                    File decryptFile = new File(backupPath + "/" + sFiles.get(i).getLabel());
                    // Canonical paths reject labels or encrypted names such as "../x" that would
                    // resolve outside the backup folder.
                    if (!isInsideBackupPath(fileToDecrypt) || !isInsideBackupPath(decryptFile)){
                        Log.d(TAG,"文件路径不在备份目录内 , "+sFiles.get(i).getLabel());
                        sleep(600);
                        show(info3, (int) ((double) i / max_num * 100.0)+"%");
                        continue;
                    }
                    // The database row is written before the file is decrypted and re-encrypted.
                    DBUtils.newEncryptFile(sFiles.get(i).getPath(),
                            sFiles.get(i).getLabel(),
                            sFiles.get(i).getSuffix(),
                            sFiles.get(i).getSize(),
                            sFiles.get(i).getEncryptName(),
                            sFiles.get(i).getThumbnail());
                    // The backup copy is decrypted to a plaintext file named by the label inside
                    // the backup folder, then re-encrypted into the app under the same encrypted
                    // name.
                    Aes.restoreDecrypt(fileToDecrypt,decryptFile,secretKeySpec);
                    Aes.startEncryptNoBackground(context, backupPath + "/" + sFiles.get(i).getLabel(), sFiles.get(i).getEncryptName(), Aes.MODEL_RESTORE);
                    // Removes that temporary plaintext copy.
                    if (decryptFile.delete()){
                        Log.d(TAG,"删除已解密的文件 , " + decryptFile.getName());
                    }
                }else {
                    // Folders exist only as database rows, so there is no file to process.
                    DBUtils.newFolder(sFiles.get(i).getPath(),sFiles.get(i).getLabel());
                }
            }
            sleep(600);
            // Example: with 4 entries, i runs 0 to 3 and shows 0%, 25%, 50%, 75%, since (int)(1 /
            // 4.0 * 100) = 25.
            show(info3, (int) ((double) i / max_num * 100.0)+"%");
        }
    }

    /**
     * Reads setting.sc whole, decrypts it with the same key as db.sc and parses a list of Setting.
     * It returns the value of the first entry whose key is "k", or "" if there is none.
     */
    private String getKUUID(String path) throws Exception {
        File kSetting = new File(path);
        byte[] record;
        try (FileInputStream fileInputStream = new FileInputStream(kSetting)) {
            record = new byte[fileInputStream.available()];
            fileInputStream.read(record);
        }
        byte[] bytes = Aes.stringDecrypt(record, Base64.decode(MD5.encryptStr(appkey)));
        String settingList = new String(bytes);
        List<Setting> settings = new Gson().fromJson(settingList,new TypeToken<List<Setting>>(){}.getType());
        for (Setting setting : settings){
            if (setting.getKey().equals("k")){
                return setting.getValue();
            }
        }
        return "";
    }

    /**
     * Appending the separator stops a sibling such as /sdcard/bk2/x from matching base /sdcard/bk;
     * the folder itself does not match either.
     */
    private boolean isInsideBackupPath(File file) throws IOException {
        String base = new File(backupPath).getCanonicalPath();
        if (!base.endsWith(File.separator)){
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private boolean isBackupIntact(String basePath){
        File file = new File(basePath +"/other.sc");
        return file.exists();
    }

    /**
     * The interruption is only logged, so callers carry on and the polling loop keeps waiting.
     */
    private void sleep(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The restore runs on its own thread, so the text is handed to the view's (main) thread.
     */
    private void show(ScaleTextView view, String text){
        view.post(() -> view.animateText(text));
    }

    /**
     * Posted on the default EventBus; the receiver must later call interruptRestore or
     * continueRestore, or the restore thread keeps polling.
     */
    private void sendRestoreEvent(int action){
        RestoreActivityEvent event = new RestoreActivityEvent();
        event.setAction(action);
        EventBus.getDefault().post(event);
    }

}
