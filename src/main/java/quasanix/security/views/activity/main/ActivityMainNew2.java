/*
 * Hosts the app's main screen: a toolbar with a side menu, a search view, five swipeable tabs of
 * file lists and a floating action menu. onCreate binds AppService, runs startup checks and data
 * migrations, and then builds the UI. The service reference arrives later through the
 * ServiceConnection callback. Files picked in another screen come back through onActivityResult,
 * are filtered against labels already in the database and are handed to Aes for encryption. Search
 * suggestions come from DBUtils, and clicking one starts decryption. Back presses are routed by
 * crypto state, the visible fragment, the menu and the search view.
 */
package quasanix.security.views.activity.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.wangjie.androidbucket.utils.ABTextUtil;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.application.Global;
import quasanix.security.core.Aes;
import quasanix.security.core.KeyManager;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.receiver.HomeKeyReceiver;
import quasanix.security.services.AppService;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.PermissionUtils;
import quasanix.security.utils.ScreenUtils;
import quasanix.security.utils.VersionUtils;
import quasanix.security.utils.VibrateUtils;
import quasanix.security.views.CustomView.CustomDialog;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.freeCrypt.FreeCryptActivity;
import quasanix.security.views.activity.setting.themes.ThemeUtils;
import quasanix.security.views.activity.stringCrypt.StringCryptActivity;
import quasanix.security.views.activity.widget.MainMenu;
import quasanix.security.views.activity.zip.ZipActivity2;
import quasanix.security.views.buy.ProActivity;

/**
 * Acts as its own listener for search text, suggestion clicks and floating-menu clicks;
 * setupSearch and setupFab register it.
 */
public class ActivityMainNew2 extends BaseActivity
        implements MaterialSearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener,
        RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener{

    /**
     * Holds the full class name, used as the log tag.
     */
    private String TAG = getClass().getName();
    private Toolbar toolbar;
    private RapidFloatingActionHelper rfabHelper;
    private MaterialSearchView searchView;
    private MainMenu mainMenu;
    private HomeKeyReceiver homeKeyReceiver;
    private Context context;
    /**
     * Null until onServiceConnected runs, because bindService connects asynchronously; the
     * floating-menu handlers check it for null before use.
     */
    private AppService appService;

    /**
     * Receives the AppService binder; the cast to AppService.LocalBinder depends on the service
     * being bound in this process.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG,"app service connected");
            AppService.LocalBinder binder = (AppService.LocalBinder) iBinder;
            appService = binder.getService();
        }

        // appService is not cleared here, so after a disconnect it still points at the last
        // service instance.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new_2);
        // context is the activity itself and is used for the Context calls that follow.
        context = this;

        //bind to app service
        Intent intent = new Intent(context,AppService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the matching unbindService is
        // in onDestroy.
        context.bindService(intent,connection,Context.BIND_AUTO_CREATE);

        checkAES();
        //init permission
        checkPermission();
        //check storage
        checkStorageSize();

        // Runs before the pager adapter is created, so the tab fragments it creates read records
        // whose paths are already rewritten.
        fixRootPathError();

        // setupToolbar must come before setupMenu, which attaches MainMenu to the toolbar.
        // setupSearch must run before onCreateOptionsMenu, which uses searchView.
        setupToolbar();
        setupMenu();
        setupSearch();
        registerHomeKeyReceiver();


        // The order of these adds fixes tab positions 0 to 4 (MainFragment, VideoFragment,
        // PhotosFragment, SongsFragment, DocFragment), which the custom tab view switch below
        // relies on.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add(getString(R.string.t184), MainFragment.class)
                        .add(getString(R.string.t185),VideoFragment.class)
                        .add(getString(R.string.t186),PhotosFragment.class)
                        .add(getString(R.string.t187),SongsFragment.class)
                        .add(getString(R.string.t188),DocFragment.class)
                        .create());

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);
        // Every tab inflates the same tab_view_item_0 layout. Position 0 only sets its label and
        // leaves the icon as inflated. Positions 1 to 4 each set an icon and label, with icon
        // padding of 4 dp for video and 3 dp for the rest, converted to pixels by
        // ScreenUtils.dp2px.
        viewPagerTab.setCustomTabView((container, position, adapter1) -> {
            switch (position){
                case 0:
                    View v = getLayoutInflater().inflate(R.layout.tab_view_item_0,container,false);
                    TextView mainText = v.findViewById(R.id.label);
                    mainText.setText(R.string.t184);
                    return v;
                case 1:
                    View videoView = getLayoutInflater().inflate(R.layout.tab_view_item_0,container,false);
                    ImageView videoIcon = videoView.findViewById(R.id.icon);
                    videoIcon.setImageResource(R.drawable.ic_video);
                    videoIcon.setPadding(
                            ScreenUtils.dp2px(context,4),
                            ScreenUtils.dp2px(context,4),
                            ScreenUtils.dp2px(context,4),
                            ScreenUtils.dp2px(context,4));
                    TextView videoText = videoView.findViewById(R.id.label);
                    videoText.setText(R.string.t185);
                    return videoView;
                case 2:
                    View picView = getLayoutInflater().inflate(R.layout.tab_view_item_0,container,false);
                    ImageView picIcon = picView.findViewById(R.id.icon);
                    picIcon.setImageResource(R.drawable.ic_images);
                    picIcon.setPadding(
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3));
                    TextView picText = picView.findViewById(R.id.label);
                    picText.setText(R.string.t186);
                    return picView;
                case 3:
                    View songView = getLayoutInflater().inflate(R.layout.tab_view_item_0,container,false);
                    ImageView songIcon = songView.findViewById(R.id.icon);
                    songIcon.setImageResource(R.drawable.ic_musical);
                    songIcon.setPadding(
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3));
                    TextView songText = songView.findViewById(R.id.label);
                    songText.setText(R.string.t187);
                    return songView;
                case 4:
                    View docView = getLayoutInflater().inflate(R.layout.tab_view_item_0,container,false);
                    ImageView docIcon = docView.findViewById(R.id.icon);
                    docIcon.setImageResource(R.drawable.ic_document);
                    docIcon.setPadding(
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3),
                            ScreenUtils.dp2px(context,3));
                    TextView docText = docView.findViewById(R.id.label);
                    docText.setText(R.string.t188);
                    return docView;
                default:
                    return  getLayoutInflater().inflate(R.layout.tab_view_item_0,container,false);
            }
        });
        // Called after setCustomTabView so the tabs are built with the custom views rather than
        // the default ones.
        viewPagerTab.setViewPager(viewPager);
        //change tab background
        viewPagerTab.setBackgroundColor(ThemeUtils.getPrimaryColor(this));
        setupFab();
    }

    /**
     * 将SFile路径中的 '根目录' 替换为 'root'
     */
    private void fixRootPathError(){
        List<SFile> allFiles = DBUtils.getAllFiles();
        for (SFile file : allFiles) {
            // Only records whose path contains that substring are rewritten and saved one by one.
            // For example, 根目录/a.jpg becomes root/a.jpg, matching the "root" prefix used in
            // startEncrypt and onBackPressed.
            if(file.getPath().contains("根目录")){
                file.setPath(file.getPath().replace("根目录","root"));
                file.save();
            }
        }
    }

    /**
     * 设定悬浮按钮菜单
     */
    private void setupFab(){
        RapidFloatingActionLayout rfaLayout = findViewById(R.id.activity_main_rfal);
        RapidFloatingActionButton rfaButton = findViewById(R.id.activity_main_rfab);

        // Fab listener
        RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(context);
        // Item order defines positions 0 to 4 handled in onRFACItemLabelClick and
        // onRFACItemIconClick, so reordering here requires changing both switches.
        List<RFACLabelItem> items = new ArrayList<>();
        // Colors are ARGB ints with full alpha; the pressed color is darker in every channel than
        // the normal one.
        int iconColor = 0xffd84315;
        int iconPressedColor = 0xffbf360c;
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.t82))
                .setResId(R.drawable.keyhole_128)
                .setIconNormalColor(iconColor)
                .setIconPressedColor(iconPressedColor)
                .setWrapper(0)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.t83))
                .setResId(R.drawable.folder_128)
                .setIconNormalColor(iconColor)
                .setIconPressedColor(iconPressedColor)
                .setWrapper(0)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.t84))
                .setResId(R.drawable.string_encrypt_128)
                .setIconNormalColor(iconColor)
                .setIconPressedColor(iconPressedColor)
                .setWrapper(0)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.t85))
                .setResId(R.drawable.padlock_128)
                .setIconNormalColor(iconColor)
                .setIconPressedColor(iconPressedColor)
                .setWrapper(0)
        );
            items.add(new RFACLabelItem<Integer>()
                    .setLabel(getString(R.string.t123))
                    .setResId(R.drawable.rar)
                    .setIconNormalColor(iconColor)
                    .setIconPressedColor(iconPressedColor)
                    .setWrapper(0)
            );

        // Shadow radius and vertical offset are both 5 dp, converted to pixels by
        // ABTextUtil.dip2px.
        rfaContent
                .setItems(items)
                .setIconShadowRadius(ABTextUtil.dip2px(context, 5))
                .setIconShadowColor(0xff888888)
                .setIconShadowDy(ABTextUtil.dip2px(context, 5))
        ;

        rfaContent.setOnRapidFloatingActionContentLabelListListener(this);

        // build() wires layout, button and content together. rfabHelper is kept so the click
        // handlers can call toggleContent to collapse the menu.
        rfabHelper = new RapidFloatingActionHelper(
                context,
                rfaLayout,
                rfaButton,
                rfaContent
        ).build();
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG,"search : " + query);
        // The query is broadcast as an event, and subscribers do the actual filtering; this
        // activity only logs it.
        EventHelper.sendFileSearchEvent(query);
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The suggestion row's text is used as the label for DBUtils.findByLabel. A null result
        // means no record carries that label, for example after the file was deleted.
        TextView textView = view.findViewById(R.id.suggestion_text);
        Log.i(TAG,"点击了文件 : " + textView.getText().toString());
        SFile sFile = DBUtils.findByLabel(textView.getText().toString());
        if (sFile == null) {
            Toast.makeText(context, "this file is deleted", Toast.LENGTH_LONG).show();
            return;
        }else {
            // The stored encrypted name plus the .sc extension names the file handed to Aes. The
            // label is the display name, and OPEN_FROM_MAIN_FRAGMENT is passed as the open origin.
            Aes.startDecrypt(
                    context,
                    sFile.getEncryptName()+".sc",
                    sFile.getLabel(),
                    Aes.MODEL_NORMAL,
                    FileUtils.OPEN_FROM_MAIN_FRAGMENT
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // searchView is assigned in setupSearch during onCreate, which runs before this callback.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Reloads every file name from the database on each text change instead of reusing
        // Global.SEARCH_ITEMS, so suggestions include files added since startup.
        searchView.setSuggestions(DBUtils.getFileNameArray());
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 carries the file picker's selection as a string list under the "paths"
        // extra.
        if (resultCode == RESULT_OK && requestCode == 1) {
            //文件选择器返回的文件路径列表
            final List<String> paths = data.getStringArrayListExtra("paths");
            //检测文件是否有重复
            Iterator<String> iterator = paths.iterator();
            // Removal goes through the iterator to avoid a ConcurrentModificationException while
            // looping over the same list. Example: picking a.jpg and b.jpg when a.jpg already has
            // a record shows one warning and leaves only b.jpg to encrypt.
            while (iterator.hasNext()) {
                String s = iterator.next();
                File file = new File(s);
                String name = file.getName();
                SFile sFile = DBUtils.findByLabel(name);
                //判断是否存在文件名字重复的状况，存在的话删除被选择的文件列表中的该文件路径
                if(sFile != null){
                    CustomToast.showWarning(context,
                            getString(R.string.t207) + " : " + name);
                    iterator.remove();
                }

            }

            // Encryption starts 700 ms later through a Handler created on the main thread. Nothing
            // is encrypted when every picked file was a duplicate.
            if(paths.size()!=0){
                new Handler().postDelayed(() -> {
                    startEncrypt(paths);
                }, 700);
            }else
                return;

        }

        // Request code 2 returns from the APK-install permission request; on success the user is
        // asked to try the install again.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG,"已成功请求APK安装权限");
            CustomToast.showNormal(context,"Please try to install again.");
        }
    }

    @Override
    public void onBackPressed() {
        // Takes the first fragment in the manager's list that reports isVisible and treats it as
        // the current tab.
        Fragment currentFragment = null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment!=null && fragment.isVisible()){
                currentFragment = fragment;
                break;
            }
        }
        //正在进行加解密操作的时候需要停止
        if(Aes.isCrypting){
            Log.i(TAG,"正在进行加解密操作 , 现在停止操作");
            // Stopping crypto takes priority: the press is consumed, and no menu, search or
            // navigation is handled.
            Aes.stop();
            return;
        }
        if(currentFragment instanceof MainFragment){
            MainFragment f = (MainFragment) currentFragment;
            // At "root" with the menu closed, the activity finishes. Below root, the path bar goes
            // up one level and the grid reloads. With the menu open, neither branch runs, so the
            // press does nothing while MainFragment is visible.
            if(f.getPathbar().getCurrentPath().equals("root") && !MainMenu.isMenuOpen){
                Log.i(TAG,"点击了返回键，返回桌面，结束掉activity");
                finish();
            }else if(!f.getPathbar().getCurrentPath().equals("root") && !MainMenu.isMenuOpen){
                f.getPathbar().back();
                f.refreshGridView();
            }

        }else{
            // On other tabs, the menu closes first, then the search view, and only then does the
            // default back behavior run.
            if(MainMenu.isMenuOpen){
                mainMenu.closeMenu();
            }else if(searchView.isSearchOpen()){
                searchView.closeSearch();
            }else {
                super.onBackPressed();
            }

        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"销毁 main activity");
        super.onDestroy();
        //卸载掉home键事件广播接收器
        unregisterHomeKeyReceiver();
        // Pairs with bindService in onCreate.
        unbindService(connection);
    }

    /**
     * 执行加密文件操作
     *
     * @param paths  加密文件的路径列表
     */
    private void startEncrypt(final List<String> paths) {
        // Both lists are filled in step, so index i of each refers to the same file when passed to
        // Aes.startEncryptMutiFiles.
        List<String> allLabels = new LinkedList<>();
        List<String> selectPaths = new LinkedList<>();
        for (String path : paths) {
            File file = new File(path);
            Log.i(TAG,"获取到文件的路径为 : " + path);
            String name = file.getName();
            boolean isMainFragment = false;
            // Adds a label under the current path for each MainFragment found; with none, the file
            // is placed under root. Example: /sdcard/a.jpg with the path bar at root/docs gives
            // label root/docs/a.jpg.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MainFragment) {
                    isMainFragment = true;
                    MainFragment mainFragment = (MainFragment) fragment;
                    allLabels.add(mainFragment.getPathbar().getCurrentPath() + "/" + name);
                    selectPaths.add(path);
                }
            }
            if (!isMainFragment) {
                String currentPath = "root";
                allLabels.add(currentPath + "/" + name);
                selectPaths.add(path);
            }
        }
        Aes.startEncryptMutiFiles(context, selectPaths, Aes.MODEL_NORMAL, allLabels);
    }

    /**
     * 设置上方标题栏
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
    }

    /**
     * 设置菜单栏
     */
    private void setupMenu() {
        mainMenu = MainMenu.with(this, toolbar);
        mainMenu.buildMenu();
    }


    /**
     * 检测是否创建用于AES加解密的key
     */
    private void checkAES() {
        KeyManager.checkAESKeyExits(context);
    }

    /**
     * 检测权限
     */
    private void checkPermission() {
        PermissionUtils.verifyPermissions(this);
    }

    /**
     * 设置搜索条
     */
    private void setupSearch() {
        // Search View
        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        // Global.SEARCH_ITEMS is a shared cache filled from the database only when null or empty;
        // later instances reuse it as is.
        if (Global.SEARCH_ITEMS == null || Global.SEARCH_ITEMS.length == 0) {
            Global.SEARCH_ITEMS = DBUtils.getFileNameArray();
        }
        searchView.setSuggestions(Global.SEARCH_ITEMS);
        searchView.setOnItemClickListener(this);
    }

    /**
     * 更新旧的默认存储空间设置
     */
    private void checkStorageSize() {

        // Migrates old defaults in sequence: a stored 314572800 (300 × 1024 × 1024) becomes
        // 838860800 (800 × 1024 × 1024). The second check then reads that new value, so a 300 MB
        // setting ends at 5 GB in one call. Any other stored value is left unchanged.
        if (AppSetting.getStorageSize(context).equals(String.valueOf(300 * 1024 * 1024))) {
            //将默认存储空间改为800M
            AppSetting.setStroageSize(context, String.valueOf(800 * 1024 * 1024));
        }
        if(AppSetting.getStorageSize(context).equals(String.valueOf(800 * 1024 * 1024))){
            // BigDecimal is used because 5 × 1073741824 = 5368709120 exceeds int's maximum of
            // 2147483647. toPlainString stores the result without exponent notation.
            BigDecimal gb = new BigDecimal(1024*1024*1024);
            //将默认存储空间改为5GB
            AppSetting.setStroageSize(context,gb.multiply(new BigDecimal(5)).toPlainString());
        }
    }
    /**
     * 卸载HOME键广播接收器
     */
    private void unregisterHomeKeyReceiver() {
        Log.i(TAG, "unregisterHomeKeyReceiver");
        // Skips unregistering when no receiver was created, since unregisterReceiver throws for a
        // receiver that is not registered.
        if (null != homeKeyReceiver) {
            unregisterReceiver(homeKeyReceiver);
        }
    }


    /**
     * 注册home键事件的广播接收器
     */
    private void registerHomeKeyReceiver() {
        Log.i(TAG,"注册home键广播");
        homeKeyReceiver = new HomeKeyReceiver();
        final IntentFilter homeFilter = new IntentFilter();
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close, including on a Home
        // press; SCREEN_OFF adds screen-off events.
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the activity, so it must be unregistered in onDestroy or the receiver
        // leaks with the activity.
        context.registerReceiver(homeKeyReceiver, homeFilter);
    }

    /**
     * 更新加密文件总大小
     */
    public void updateTotalFileSize(){
        // Delegates the size recount to AppService; appService is assigned only once the service
        // has connected.
        appService.updateCurrentSize();
    }


    @Override
    public void onRFACItemLabelClick(int position, RFACLabelItem item) {
        // Positions follow the item order in setupFab. Cases 0 and 4 can return early, which skips
        // toggleContent and leaves the menu open.
        switch (position){
            case 0:
                Log.i(TAG,"调用文件浏览器");
                VibrateUtils.vibrateShort(this,30);
                // The storage check is skipped while appService is still null, so exploring is
                // allowed before the service connects.
                if(appService != null && appService.isStorageUsedUp()){//存储空间已经用完了，弹出提醒信息并且返回
                    Toast.makeText(context,"storage is used up",Toast.LENGTH_SHORT).show();
                    return;
                }
                EventHelper.sendEvent(Actions.APP_EXPLORE);
                break;
            case 1:
                VibrateUtils.vibrateShort(this,30);
                CustomDialog.showNewFolderDialog(context);
                break;
            case 2:
                VibrateUtils.vibrateShort(this,30);
                startActivity(new Intent(context, StringCryptActivity.class));
                break;
            case 3:
                VibrateUtils.vibrateShort(this,30);
                startActivity(new Intent(context, FreeCryptActivity.class));
                break;
            case 4:

                // When VersionUtils.checkPro returns false, a confirm dialog is shown whose
                // confirm action opens ProActivity, and ZipActivity2 is not started.
                if(!VersionUtils.checkPro(context)){
                    CustomDialog.showConfirmWithCallback(context, "此功能仅限专业版用户，可以到设置里面订阅专业版哦~~", (dialog, which) -> {
                        startActivity(new Intent(context, ProActivity.class));
                    });
                    return;
                }

                VibrateUtils.vibrateShort(this,30);
                startActivity(new Intent(context, ZipActivity2.class));
                break;

        }
        // Collapses the expanded menu after any item that did not return early.
        rfabHelper.toggleContent();
    }

    @Override
    public void onRFACItemIconClick(int position, RFACLabelItem item) {
        // Mirrors onRFACItemLabelClick case for case, so tapping an item's icon acts like tapping
        // its label; a change to one switch must be made in the other.
        switch (position){
            case 0:
                Log.i(TAG,"调用系统文件浏览器");
                VibrateUtils.vibrateShort(this,30);
                if(appService != null && appService.isStorageUsedUp()){//存储空间已经用完了，弹出提醒信息并且返回
                    Toast.makeText(context,"storage is used up",Toast.LENGTH_SHORT).show();
                    return;
                }
                EventHelper.sendEvent(Actions.APP_EXPLORE);
                break;
            case 1:
                VibrateUtils.vibrateShort(this,30);
                CustomDialog.showNewFolderDialog(context);
                break;
            case 2:
                VibrateUtils.vibrateShort(this,30);
                startActivity(new Intent(context, StringCryptActivity.class));
                break;
            case 3:
                VibrateUtils.vibrateShort(this,30);
                startActivity(new Intent(context, FreeCryptActivity.class));
                break;
            case 4:

                if(!VersionUtils.checkPro(context)){
                    CustomDialog.showConfirmWithCallback(context, "此功能仅限专业版用户，可以到设置里面订阅专业版哦~~", (dialog, which) -> {
                        startActivity(new Intent(context, ProActivity.class));
                    });
                    return;
                }

                VibrateUtils.vibrateShort(this,30);
                startActivity(new Intent(context, ZipActivity2.class));
                break;

        }
        rfabHelper.toggleContent();
    }
}
