/*
 * Static helpers that build MaterialDialog prompts: confirmations, a rate prompt, a pro prompt,
 * and two name-input dialogs for creating a folder and renaming an entry. The two name dialogs
 * share the static field newName. Each dialog resets it, and a TextWatcher on the custom layout's
 * EditText copies every edit into it, so the positive button reads the latest typed text. A new
 * folder name leaves as a NEW_FOLDER event. A rename copies the entry's stored blob to the new
 * name, updates the database record and posts REFRESH.
 */
package quasanix.security.views.CustomView;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.StringUtils;
import quasanix.security.views.buy.ProActivity;

public class CustomDialog {

    private static String TAG = "CustomDialog";
    /**
     * This field is public and shared by both name dialogs, so opening either dialog clears
     * whatever the other one collected; it holds only the text of the last dialog shown.
     */
    public static String newName = "";

    /**
     * 显示基础提示 , 说明文字
     *
     * @param context
     * @param content
     */
    public static void showConfirmWithCallback(Context context, String content, MaterialDialog.SingleButtonCallback ok) {
        // Cancelling only dismisses the dialog; the caller's callback runs only for OK.
        new MaterialDialog.Builder(context)
                .title("WARMING")
                .content(content)
                .positiveText("OK")
                .negativeText("CANCEL")
                .onPositive(ok)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * root 权限警告
     *
     * @param context
     * @param content
     * @param ok
     */
    public static void showRootedConfirmWithCallback(Context context, String content, MaterialDialog.SingleButtonCallback ok) {
        new MaterialDialog.Builder(context)
                .title("WARMING")
                .content(content)
                .positiveText("OK")
                .negativeText(context.getString(R.string.t36))
                .onPositive(ok)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    // The negative choice also stores false with
                    // AppSetting.setIsShowRootedConfirmDialog, so later checks of that setting can
                    // skip this warning.
                    AppSetting.setIsShowRootedConfirmDialog(context, false);
                })
                .show();
    }

    /**
     * 确认对话框
     *
     * @param context
     * @param content  说明文字
     * @param callback 回调事件
     */
    public static void showConfirmWithCallback(Context context, String content, MaterialDialog.SingleButtonCallback callback, MaterialDialog.SingleButtonCallback cancel) {
        // Unlike the three-argument overload, the negative button runs the caller's cancel
        // callback instead of a plain dismiss.
        new MaterialDialog.Builder(context)
                .title("WARMING")
                .content(content)
                .positiveText("OK")
                .negativeText("CANCEL")
                .onPositive(callback)
                .onNegative(cancel)
                .show();
    }

    /**
     * 评分提示
     *
     * @param context
     * @param content
     * @param callback
     */
    public static void showRateWithCallback(Context context, String content, MaterialDialog.SingleButtonCallback callback) {
        // Same shape as the confirm dialog but titled RATE; cancelling only dismisses it.
        new MaterialDialog.Builder(context)
                .title("RATE")
                .content(content)
                .positiveText("OK")
                .negativeText("CANCEL")
                .onPositive(callback)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * pro通知
     *
     * @param context
     */
    public static void showProNotify(Context context, String content) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.t160))
                .content(content)
                .positiveText(context.getString(R.string.t161))
                .negativeText(context.getString(R.string.t162))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    context.startActivity(new Intent(context, ProActivity.class));
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    // 保存的时候 , 时间进行修改 , 不再提示pro
                    AppSetting.setDontShowPro(context, System.currentTimeMillis());
                }).show();
    }

    /**
     * 显示新建文件夹
     *
     * @param context
     */
    public static void showNewFolderDialog(Context context) {
        // Cleared first so that text left from an earlier name dialog cannot be submitted when the
        // user presses OK without typing.
        newName = "";
        View ls_newName = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.t167))
                .positiveText(context.getString(R.string.t168))
                .negativeText(context.getString(R.string.t169))
                .customView(R.layout.dialog_rename_content, false)
                .onPositive((dialog, which) -> {
                    // An empty name shows a warning and returns without sending anything;
                    // StringUtils.isEmpty decides what counts as empty.
                    if (StringUtils.isEmpty(newName)) {
                        CustomToast.showWarning(context, context.getString(R.string.t170));
                        return;
                    }
                    // The folder is not created here; a subscriber to NEW_FOLDER receives the name
                    // and does that work.
                    EventHelper.sendEvent(Actions.NEW_FOLDER, newName);
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .show().getCustomView();

        // The custom view is taken from the shown dialog and the listener is attached to its name
        // field, so every keystroke overwrites newName.
        EditText editText = ls_newName.findViewById(R.id.name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newName = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 重命名
     *
     * @param context
     * @param path
     */
    public static void showNewNameDialog(Context context, String path) {
        newName = "";
        View ls_newName = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.t172))
                .positiveText(context.getString(R.string.t168))
                .negativeText(context.getString(R.string.t169))
                .customView(R.layout.dialog_rename_content, false)
                .onPositive((dialog, which) -> {
                    if (StringUtils.isEmpty(newName)) {
                        CustomToast.showWarning(context, context.getString(R.string.t170));
                        return;
                    }

                    // The record is looked up again at confirm time, using the path captured when
                    // the dialog was opened.
                    SFile file = DBUtils.findFileByPath(path);
                    String suffix = file.getSuffix();
                    // The stored suffix is appended to the typed name: typing "report" for an
                    // entry with suffix "pdf" gives "report.pdf".
                    if (!StringUtils.isEmpty(suffix)) {
                        newName = newName + "." + suffix;
                    }

                    // 如果是文件 , 还要修改文件名称
                    if (file.isFile()) {

                        // Scans the app-private file names for the entry's label plus ".sc". A
                        // match is copied in 1024-byte chunks to the new name plus ".sc", for
                        // example "report.pdf.sc", and the old file is deleted only after both
                        // streams are closed.
                        String[] fileList = context.fileList();
                        // If no name matches, nothing is copied, and the record below is still
                        // renamed.
                        for (String filename : fileList) {
                            if (filename.equals(file.getLabel() + ".sc")) {

                                Log.i(TAG, "找到文件 , filename : " + filename);
                                try {
                                    FileInputStream fis = context.openFileInput(filename);
                                    FileOutputStream fos = context.openFileOutput(newName + ".sc", Context.MODE_PRIVATE);
                                    int i = 0;
                                    byte[] buf = new byte[1024];
                                    while ((i = fis.read(buf)) != -1) {
                                        fos.write(buf, 0, i);
                                    }
                                    fis.close();
                                    fos.close();

                                    Log.i(TAG, "删除文件 : " + filename);
                                    context.deleteFile(filename);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    CustomToast.showError(context, context.getString(R.string.t_error));
                                    return;
                                }
                            }
                        }
                    }
                    // The database entry is renamed only after the stored blob is copied, so a
                    // failed copy leaves the record and the file under the old name.
                    DBUtils.updateFolderName(path, newName);
                    // REFRESH is sent after the database update so listeners reload with the new
                    // name.
                    EventHelper.sendEvent(Actions.REFRESH);
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .show().getCustomView();

        EditText editText = ls_newName.findViewById(R.id.name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newName = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
