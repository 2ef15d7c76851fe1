/*
 * Shows a bottom action menu for one stored entry, found in the database by the "path" intent
 * extra, with back, delete, detail, rename, share and export actions. Delete removes the stored
 * ".sc" blob or the folder records through DBUtils and then posts refresh events so other screens
 * can reload. Share and export hand work to Aes. The activity registers with EventBus in onCreate
 * and unregisters in onDestroy, so PopMenuEvent results reach onMessageEvent only while the
 * activity is alive.
 */
package quasanix.security.views.CustomView;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.andexert.library.RippleView;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.core.Aes;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.event.PopMenuEvent;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.UriUtils;
import quasanix.security.views.activity.FileDetail;
import quasanix.security.views.activity.widget.CustomRippleView;

public class BottomPopMenu extends AppCompatActivity {

    private KProgressHUD hud;
    private String TAG = getClass().getName();
    private Context context;
    private SFile sFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_pop_menu);

        context = this;
        // Registration happens before the null check below, so the early finish() still reaches
        // onDestroy's unregister and the two calls stay paired.
        EventBus.getDefault().register(context);

        String path = getIntent().getStringExtra("path");
        sFile = DBUtils.findFileByPath(path);
        // If the lookup returns null the activity finishes at once; every handler below
        // dereferences sFile, so this check must stay ahead of them.
        if (sFile == null) {
            finish();
            return;
        }

        // 返回
        RippleView back = findViewById(R.id.bottom_pop_menu_back);
        CustomRippleView.getInstance().setOnclick(back, v -> {
            finish();
        });

        // 删除
        RippleView delete = findViewById(R.id.bottom_pop_menu_delete);
        CustomRippleView.getInstance().setOnclick(delete, v -> {
            // The deletion runs only from the dialog's OK button; cancelling dismisses the dialog
            // and leaves the menu open.
            CustomDialog.showConfirmWithCallback(context, context.getString(R.string.dialog_content_1) + sFile.getLabel() + "?", (dialog, which) -> {
                Log.i(TAG, "删除现有文件");
                // A file entry has its encrypted blob, named by the encrypted name plus ".sc",
                // removed from app-private storage before its record is deleted; a folder entry is
                // handled entirely by DBUtils.delFolder.
                if (sFile.isFile()) {
                    context.deleteFile(sFile.getEncryptName() + ".sc");
                    Log.d(TAG, "删除 ： " + sFile.getEncryptName());
                    Log.d(TAG, "删除 ： " + sFile.getLabel());
                    DBUtils.delFile(sFile.getPath(), sFile.getLabel(), context);
                } else {
                    DBUtils.delFolder(sFile.getPath(), context);
                }
                // 使其他activity数据同步刷新
                EventHelper.sendEvent(Actions.REFRESH);
                EventHelper.sendDocFragmentEvent(Actions.REFRESH_DOC);
                EventHelper.sendPhotosFragmentEvent(Actions.REFRESH_PHOTO);
                EventHelper.sendVideoFragmentEvent(Actions.REFRESH_VIDEO);
                EventHelper.sendSongsFragmentEvent(Actions.REFRESH_SONGS);
                CustomToast.showSuccess(context.getApplicationContext(), "Deleted " + sFile.getLabel() + ".");
                finish();
            });
        });

        // 详情
        RippleView detail = findViewById(R.id.bottom_pop_menu_detail);
        CustomRippleView.getInstance().setOnclick(detail, v -> {
            Intent intent = new Intent(context, FileDetail.class);
            intent.putExtra("path", sFile.getPath());
            context.startActivity(intent);
            finish();
        });

        // 重命名
        RippleView rename = findViewById(R.id.bottom_pop_menu_rename);
        CustomRippleView.getInstance().setOnclick(rename, v -> {
            // The menu stays open while renaming; the dialog itself posts REFRESH once the rename
            // is saved.
            CustomDialog.showNewNameDialog(context, sFile.getPath());
        });

        // 分享
        RippleView share = findViewById(R.id.bottom_pop_menu_share);
        CustomRippleView.getInstance().setOnclick(share, v -> {
            // The share chooser is opened later, in onMessageEvent, when a PopMenuEvent with
            // SHARE_FILE arrives.
            Aes.startDecrypt(context, sFile.getEncryptName() + ".sc", sFile.getLabel(), Aes.MODEL_SHARE, FileUtils.OPEN_FROM_MAIN_FRAGMENT);
        });

        // 解密到sdcard
        RippleView decryptToSdcard = findViewById(R.id.bottom_pop_menu_decrypt);
        CustomRippleView.getInstance().setOnclick(decryptToSdcard, v -> {
            Log.d(TAG, "解密文件到sdcard , name : " + sFile.getLabel());
            Aes.startDecrypt2InternalStorage(context, sFile);
        });
    }

    /**
     * fragment通讯
     *
     * @param e
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PopMenuEvent e) {

        // Runs on the main thread because it starts an activity and shows a toast. Actions other
        // than SHARE_FILE and DECRPT_TO_SDCARD_SECCESS are ignored.
        switch (e.getAction()) {
            case Actions.SHARE_FILE:
                Log.i(TAG, "分享文件");
                Intent i = new Intent();
                // The URI is built from the app-private file named by the entry's label, not from
                // the ".sc" blob named by its encrypted name.
                Uri uri = UriUtils.getUriFromFile(context.getFileStreamPath(sFile.getLabel()), context);
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                // A wildcard MIME type lets the chooser offer any app that accepts ACTION_SEND.
                i.setType("*/*");
                startActivity(Intent.createChooser(i, "分享到"));
                break;
            case Actions.DECRPT_TO_SDCARD_SECCESS:
                CustomToast.showSuccess(context.getApplicationContext(), "Your file has decrypted to /quasanix.security.");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "销毁 pop menu activity");
        super.onDestroy();
        EventBus.getDefault().unregister(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning false without calling super for the back key skips Activity's default back
            // handling in onKeyDown, so the menu is left through its back item or one of its
            // actions.
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
