/*
 * Guards a restore with the password saved inside the chosen backup. It decrypts other.sc from the
 * backup folder with a key made by MD5-hashing Aes.seq and Base64-decoding the result. It then
 * parses the text as a Pass and keeps its MD5 string. Each PIN entered is hashed with
 * MD5.encryptStr and compared with that string. A match opens RestoreActivity with the same date,
 * and three misses store the current time as the backup auth wait time, which BackupActivity
 * checks before allowing another try.
 */
package quasanix.security.views.activity.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.gson.Gson;
import com.wangjie.androidbucket.security.des3.Base64;

import java.security.NoSuchAlgorithmException;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.db.models.Pass;
import quasanix.security.utils.FileUtils;
import quasanix.security.views.activity.BaseActivity;

public class RestoreAuthActivity extends BaseActivity {
    private String TAG = getClass().getName();


    private Context context;
    private String backupPass;

    private String backupPath, date;

    /**
     * Attempts left on this screen. The count starts again at 3 whenever the activity is created,
     * and the lasting lockout is written only when it reaches zero.
     */
    private int laveTimes = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because requestWindowFeature is rejected once content has
        // been set.
        setFullScreen();
        setContentView(R.layout.activity_lock_pin);
        this.context = this;
        Intent intent = getIntent();
        backupPath = intent.getStringExtra("backupPath");
        date = intent.getStringExtra("date");
        Log.d(TAG, "备份路径为 : " + backupPath);
        Log.d(TAG, "备份日期为 : " + date);

        // A read, decryption or parse failure is treated as a damaged backup, and the screen is
        // closed.
        try {
            backupPass = getBackupPass();
            Log.d(TAG, "获取到backup pass");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "backup damaged", Toast.LENGTH_LONG).show();
            finish();
        }
        TextView pinMsg = findViewById(R.id.lock_msg);
        pinMsg.setText("this backup has a password");
        PinLockView pinLockView = findViewById(R.id.pin_lock_view);
        IndicatorDots indicatorDots = findViewById(R.id.indicator_dots);

        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                Log.d(TAG, "验证备份的密码");
                try {
                    // Only the MD5 text of the entered PIN is compared with the MD5 string read
                    // from the backup.
                    if (MD5.encryptStr(pin).equals(backupPass)) {
                        //如果密码输入正确,进入恢复界面
                        Log.d(TAG, "备份密码输入正确");
                        Intent intent = new Intent(context, RestoreActivity.class);
                        intent.putExtra("date", date);
                        startActivity(intent);
                        finish();
                    }else{
                        Log.d(TAG, "备份密码输入错误");
                        // Trace: the first miss shows 2 remaining, the second 1, and the third 0,
                        // which triggers the lockout.
                        laveTimes--;
                        pinMsg.setText("password incorrect \n remaining times : "+laveTimes);
                        if(laveTimes<=0){
                            Toast.makeText(context, "password incorrect", Toast.LENGTH_LONG).show();
                            //如果输入错误次数为0，则退出
                            AppSetting.setBackupAuthWaitTime(context, System.currentTimeMillis());
                            finish();
                        }
                    }

                    // Runs after both outcomes so the dots clear for the next attempt.
                    pinLockView.resetPinLockView();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }
        });
        pinLockView.attachIndicatorDots(indicatorDots);
    }

    private void setFullScreen(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Reads other.sc from the backup folder, decrypts it and returns the MD5 field of the parsed
     * Pass. Any read, decryption or JSON error is passed up to onCreate.
     */
    private String getBackupPass() throws Exception{
        String json = new String(Aes.stringDecrypt(FileUtils.getByteFromInternalFile(backupPath + "/other.sc"),
                Base64.decode(MD5.encryptStr(Aes.seq))));
        Pass pass = new Gson().fromJson(json, Pass.class);
        return pass.getMD5();
    }
}
