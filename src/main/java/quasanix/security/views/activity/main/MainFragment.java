/*
 * Shows the vault's file list for the current virtual path and reacts to app-wide EventBus events
 * that change it. onCreate registers the fragment before any view exists. onCreateView then builds
 * the path bar and the list, and onDestroy unregisters. Navigation, new folders, finished
 * encryption, refreshes and searches all end by loading rows from DBUtils or a search query and
 * handing them to the single ListAdapter. The fragment also starts file pickers, encrypts a chosen
 * file into the current path, opens files once decryption finishes and deletes source files after
 * encryption.
 */
package quasanix.security.views.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.application.Global;
import quasanix.security.application.SApplication;
import quasanix.security.core.Aes;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.PermissionUtils;
import quasanix.security.utils.StringUtils;
import quasanix.security.utils.UriUtils;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.CustomView.CustomDialog;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.widget.PathBar;

public class MainFragment extends Fragment {

    /**
     * Set in onCreate and used as the EventBus subscriber, so registration and unregistration use
     * the same object.
     */
    private MainFragment instance;

    private String TAG = this.getClass().getName();

    /**
     * The last list loaded for the current path; FILE_SEARCH falls back to it when the query is
     * cleared.
     */
    private List<SFile> SFileList;

    private Context context;
    private View root;
    private RecyclerView gridView;
    private PathBar pathBar;
    private ListAdapter listAdapter;
    /**
     * Request codes that tell picker results apart.
     */
    private final int REQUEST_CODE_SYS_EXPLORE = 0;
    private final int REQUEST_CODE_APP_EXPLORE = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The light UI setting picks the layout. Both layouts must contain the path view and list
        // ids looked up below.
        context = getContext();
        if (AppSetting.isLightUiEnable(context)) {
            root = inflater.inflate(R.layout.activity_main3, container, false);
        } else {
            root = inflater.inflate(R.layout.activity_main, container, false);
        }

        // Order matters: setupGridView may ask the path bar for its current path, so the path bar
        // must exist first.
        setupPathbar();
        setupGridView();

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        // Registration lasts from here until onDestroy. Handlers use pathBar and the list, which
        // exist only after onCreateView.
        EventBus.getDefault().register(instance);
    }

    private void setupPathbar() {
        pathBar = new PathBar(getActivity());
        pathBar.init(root.findViewById(R.id.activity_main_path_view));
    }

    /**
     * The list is always linear, so changing the view only reattaches the same adapter.
     */
    private void changeFileView() {
        setupFileViewAdapter();
    }

    private void setupGridView() {
        Log.d(TAG, "初始化file主界面");
        gridView = root.findViewById(R.id.activity_main_gridview);

        // A non-empty global list is used as it is. Only when it is null or empty are rows read
        // from the database for the current path.
        SFileList = Global.SFileList;
        if (SFileList == null || SFileList.size() == 0) {
            String currentPath = pathBar.getCurrentPath();
            SFileList = DBUtils.getFiles(currentPath);
        }

        // Puts folders before files; see ComparatorFileAndFold.
        Collections.sort(SFileList, new ComparatorFileAndFold());
        setupFileViewAdapter();
    }

    private void setupFileViewAdapter() {
        // A new LinearLayoutManager is set on each call, while the adapter is created once and
        // reused afterwards.
        gridView.setLayoutManager(new LinearLayoutManager(context));


        Log.d(TAG, "设置adapter为list");
        if (listAdapter == null) {
            listAdapter = new ListAdapter(getActivity(), SFileList);
            gridView.setAdapter(listAdapter);
        } else {
            gridView.setAdapter(listAdapter);
        }
    }

    public void refreshGridView() {
        Log.i(TAG, "刷新列表");
        // Reloads from the database for the path bar's current path and replaces the cached list
        // that search falls back to.
        SFileList = DBUtils.getFiles(pathBar.getCurrentPath());
        Collections.sort(SFileList, new ComparatorFileAndFold());

        // Before the view is built there is no adapter, so the reload only updates the field.
        if (listAdapter != null) {
            listAdapter.updateData(SFileList);
        }
    }

    private void startSysFileExplore() {
        // Opens the system picker for any openable file. The result comes back to onActivityResult
        // under REQUEST_CODE_SYS_EXPLORE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_SYS_EXPLORE);
    }

    public PathBar getPathbar() {
        return this.pathBar;
    }

    /**
     * The target path is the current path plus the source file's name; for example, current path
     * /docs and source /sdcard/a.pdf give /docs/a.pdf. An existing record at that path, or a total
     * size over the storage size, stops with a warning; otherwise this one file is encrypted in
     * normal mode.
     */
    private void startEncrypt(String path) {
        File file = new File(path);
        Log.i(TAG, "获取到文件的路径为 : " + path);

        String label = file.getName();
        String toPath = pathBar.getCurrentPath() + "/" + label;

        if (DBUtils.isFileExits(toPath)) {
            Log.i(TAG, "文件已经存在");
            CustomToast.showWarning(context.getApplicationContext(), "File already exits.");
        } else {
            // Only a compareTo result of exactly 1 counts as over the limit, so equal sizes still
            // allow encryption.
            if (Global.TOTAL_FILE_SIZE.compareTo(Global.STORAGE_SIZE) == 1) {
                CustomToast.showWarning(context.getApplicationContext(), getString(R.string.t159));
            } else {
                Aes.startEncryptMutiFiles(context, Collections.singletonList(path), Aes.MODEL_NORMAL, Collections.singletonList(toPath));
            }
        }
    }

    /**
     * Runs on the main thread, so every branch may touch views and show toasts directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event) {

        switch (event.getAction()) {
            case Actions.QUIT:
                // Any running crypto work is stopped before every activity is finished.
                if (Aes.isCrypting()) {
                    Aes.stop();
                }
                SApplication.finishAllActivity();
                break;
            case Actions.DECRYPT_SUCCESS:
                String afterDecryptFileName = event.getContent();
                Log.i(TAG, "接收到解密完成的事件 , file : " + afterDecryptFileName);

                // The decrypted file is looked up by name in the app's private files directory.
                File file = new File(context.getFilesDir(), afterDecryptFileName);

                String openFrom = event.getExtra();

                // The extra carries the open-from code as text. Integer.valueOf throws
                // NumberFormatException if it is not a number.
                FileUtils.openFile(getActivity(), file, Integer.valueOf(openFrom));

                // With caching off, the plaintext copy is handed to FileUtils to be deleted once
                // the file is closed.
                if (!AppSetting.isCacheEnable(context)) {
                    FileUtils.deleteFileWhenFileClose(context, afterDecryptFileName);
                }

                break;
            case Actions.MOVE_TO_PATH:
                String newPath = event.getContent();
                // The path bar is moved first because refreshGridView reads its current path.
                pathBar.moveTo(newPath);

                refreshGridView();
                break;
            case Actions.CHANGE_FILE_VIEW:
                changeFileView();
                break;
            case Actions.NEW_FOLDER:
                Log.i(TAG, "接收到新建文件夹事件 , label : " + event.getContent());
                String folderLabel = event.getContent();
                // A duplicate path is refused with a warning and the list is left as it is. Here
                // return ends the handler just as break would.
                String toFolderPath = pathBar.getCurrentPath() + "/" + folderLabel;

                if (DBUtils.isFileExits(toFolderPath)) {
                    Log.i(TAG, "文件夹已经存在，不允许继续创建");
                    CustomToast.showWarning(context.getApplicationContext(), "Folder exits.");
                    return;
                } else {
                    DBUtils.newFolder(toFolderPath, folderLabel);
                    refreshGridView();
                }

                break;
            case Actions.ENCRYPT_SUCCESS:
                String json = event.getContent();

                try {
                    // The content is a JSON array of objects, each with a local_path. If the whole
                    // array fails to parse, deletion is skipped, but the size update and refreshes
                    // below still run.
                    JSONArray jsonArray = new JSONArray(json);
                    // When automatic source deletion is off, the user is asked first and deletion
                    // happens in the dialog callback. When it is on, deletion happens at once.
                    if (!AppSetting.getIsDelSrcFile(context)) {
                        CustomDialog.showConfirmWithCallback(context, context.getString(R.string.dialog_content_2), (dialog, which) -> {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    // A bad item is logged and skipped; the remaining items are
                                    // still deleted.
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    String path = item.getString("local_path");
                                    File sourceFile = new File(path);
                                    Log.i(TAG, "删除源文件 ，local path : " + path + " , filename : " + sourceFile.getName());
                                    FileUtils.deleteFile(path, (Activity) context);
                                    CustomToast.showNormal(context, "Deleted " + sourceFile.getName());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject item = jsonArray.getJSONObject(i);
                                String path = item.getString("local_path");
                                File sourceFile = new File(path);
                                Log.i(TAG, "删除源文件 ，local path : " + path + " , filename : " + sourceFile.getName());
                                FileUtils.deleteFile(path, (Activity) context);
                                CustomToast.showNormal(context, "Deleted " + sourceFile.getName());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only an ActivityMainNew2 host updates its total size; any other host skips this
                // step.
                FragmentActivity activity = getActivity();

                if (activity instanceof ActivityMainNew2) {
                    ((ActivityMainNew2) activity).updateTotalFileSize();
                }

                refreshGridView();

                // After this list reloads, the document, photo, video and song fragments are each
                // sent their own refresh action.
                EventHelper.sendDocFragmentEvent(Actions.REFRESH_DOC);
                EventHelper.sendPhotosFragmentEvent(Actions.REFRESH_PHOTO);
                EventHelper.sendVideoFragmentEvent(Actions.REFRESH_VIDEO);
                EventHelper.sendSongsFragmentEvent(Actions.REFRESH_SONGS);
                break;
            case Actions.REFRESH:
                Log.i(TAG, "收到刷新事件");
                refreshGridView();
                break;
            case Actions.EXCEPTION_TOAST:
                CustomToast.showError(context.getApplicationContext(), event.getContent());
                break;
            case Actions.CAN_NOT_FIND_APP_OPEN_FILE:
                CustomDialog.showConfirmWithCallback(context, "Can not find any app to open this file", (dialog, which) -> {
                    dialog.dismiss();
                });
                break;
            case Actions.SYSTEM_EXPLORE:
                startSysFileExplore();
                break;
            case Actions.APP_EXPLORE:
                // The permission request is made and the picker is started right after it, without
                // waiting for the answer.
                PermissionUtils.readStoragePermissions((Activity) context);

                LFilePicker lFilePicker = new LFilePicker();
                lFilePicker.withActivity(getActivity())
                        .withRequestCode(REQUEST_CODE_APP_EXPLORE)
                        .withStartPath("/storage/emulated/0/")
                        .withMutilyMode(true);

                // Non-pro users may pick at most 3 files; no cap is set here for pro users.
                if (!VersionUtils.checkPro(context)) {
                    lFilePicker.withMaxNum(3);
                }

                lFilePicker.withTheme(R.style.mainTheme);

                lFilePicker.start();
                break;
            case Actions.FILE_SEARCH:
                String label = event.getContent();

                // An empty query restores the cached list and shows the path view again. A
                // non-empty query shows fuzzy label matches and hides the path view. A null result
                // leaves both the list and the path view unchanged.
                if (StringUtils.isEmpty(label)) {
                    pathBar.showPathView();

                    if (listAdapter != null) {
                        listAdapter.updateData(SFileList);
                    }

                } else {
                    List<SFile> searchResult = DBUtils.findByLabelFuzzyQuery(label);
                    if (searchResult != null) {
                        if (listAdapter != null) {
                            listAdapter.updateData(searchResult);
                        }

                        pathBar.hidePathView();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy main fragment");
        // Unregisters the same object that was registered in onCreate.
        EventBus.getDefault().unregister(instance);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The system picker returns the chosen file as a Uri.
        if (requestCode == REQUEST_CODE_SYS_EXPLORE && resultCode == Activity.RESULT_OK) {
            try {
                // UriUtils turns the picker's Uri into a file path for startEncrypt; an
                // IOException gives an error toast.
                startEncrypt(UriUtils.getPath(context, data.getData()));
            } catch (IOException e) {
                e.printStackTrace();
                CustomToast.showError(context, context.getString(R.string.t_error));
            }
        }

        // Request code 2 with RESULT_OK only asks the user to try the install again.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "已成功请求APK安装权限");
                CustomToast.showNormal(context, "Please try to install again.");
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Turns thumbnails off in settings. Both adapters read that setting on every bind, so rows
        // bound later fall back to suffix icons.
        AppSetting.setIsEnableThumb(context, false);
    }

    /**
     * Orders by the text of isFile: "false" sorts before "true", so folders come before files.
     * Collections.sort is stable, so each group keeps its loaded order. Example: [a.txt (file),
     * Music (folder)] becomes [Music, a.txt].
     */
    class ComparatorFileAndFold implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            SFile lhsFile = (SFile) lhs;
            SFile rhsFile = (SFile) rhs;
            return String.valueOf(lhsFile.isFile()).compareTo(String.valueOf(rhsFile.isFile()));
        }
    }
}
