/*
 * Robolectric tests of the settings screen and the screens it opens. Each test builds its state
 * first: packages installed through the shadow package manager, DBUtils file entries, purchases,
 * traffic counters or private files. It then drives activities through TestSupport's
 * open/settings/main and this class's helpers, and checks views, toasts, AppSetting values and
 * started or stopped services. Tests that create AppLockService or NetMonitorService destroy them
 * in finally, so the service's background work and overlay windows do not outlast the test. The
 * static state changed here (AppSetting, OWNED_PURCHASES, MainMenu.isMenuOpen) is cleared by
 * reset() before each test.
 */
package quasanix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.security.TestSupport.*;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.multimoon.colorful.ThemeColor;
import quasanix.security.application.AppSetting;
import quasanix.security.db.DBUtils;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.services.AppLockService;
import quasanix.security.services.NetMonitorService;
import quasanix.security.views.activity.PrivacyActivity;
import quasanix.security.views.activity.StorageActivity;
import quasanix.security.views.activity.advanceSetting.ActivityAdvance;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.permission.AppDetailActivity;
import quasanix.security.views.activity.permission.PermissionActivity;
import quasanix.security.views.activity.permission.PermissionDescriptor;
import quasanix.security.views.activity.permission.PermissionGroupedActivity;
import quasanix.security.views.activity.setting.AboutActivity;
import quasanix.security.views.activity.setting.AppLockActivity;
import quasanix.security.views.activity.setting.SettingActivity;
import quasanix.security.views.activity.setting.themes.UIActivity;
import quasanix.security.views.activity.widget.MainMenu;

/** Settings and the screens it leads to: app lock, storage, themes, permissions, advanced, side menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Package names given to the fake apps installed by install(); the tests look up rows by the
     * label, not by these names.
     */
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void fresh() throws Exception {
        reset();
    }

    // Settings -> App lock: the lock list, the service switch and the PIN cover over a locked app.
    @Test
    public void appLockListAndPinCover() throws Exception {
        // Installed with no flags, so it is a user app and appears in the lock list without the
        // system-apps switch.
        install(CHAT, "Chat", 0);
        DBUtils.setPass("1234");
        AppLockActivity lock = open(settings(), R.id.setting_activity_send_file, AppLockActivity.class);
        Switch enable = lock.findViewById(R.id.activty_send_file_enable);
        // Before grant() there is no overlay or usage-stats permission, so the switch flips back
        // off, a toast explains why, and no service is started.
        enable.performClick();
        assertFalse(enable.isChecked());
        assertEquals("You need to access permissions.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lock).getNextStartedService());

        grant();
        enable.performClick();
        // Once both permissions are granted, the switch starts AppLockService. The test builds the
        // service from that same intent so it runs the way the activity asked for it.
        Intent start = shadowOf(lock).getNextStartedService();
        assertEquals(AppLockService.class.getName(), start.getComponent().getClassName());
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class, start).create();
        try {
            View lockIcon = row(lock, "Chat").findViewById(R.id.activity_app_list_item_lock);
            lockIcon.performClick();
            assertTrue(AppSetting.hasAppLock(app, CHAT));

            // Puts CHAT in front through a usage event. The service finds it there and shows a
            // cover whose lock_msg is the app's label.
            foreground(CHAT);
            waitFor(() -> covers().size() == 1 && "Chat".equals(text(covers().get(0), R.id.lock_msg)));
            View cover = covers().get(0);
            // A wrong PIN leaves the single cover in place.
            typePin(cover, "1111");
            assertEquals(1, covers().size());
            // The same cover view takes the right PIN after the earlier entry; only then is it
            // removed.
            typePin(cover, "\u232b\u232b\u232b\u232b1234");
            assertTrue(covers().isEmpty());
            // Waits 700 ms and runs pending work while CHAT is still in front, to check that an
            // app just unlocked is not covered again.
            Thread.sleep(700);
            idle();
            assertTrue(covers().isEmpty());

            lockIcon.performClick();
            assertFalse(AppSetting.hasAppLock(app, CHAT));
            enable.performClick();
            // With the lock switch turned off, the activity stops the service it started earlier.
            assertEquals(AppLockService.class.getName(), shadowOf(lock).getNextStoppedService().getComponent().getClassName());
        } finally {
            // Destroyed in finally so the service's work ends even when an assertion above fails.
            service.destroy();
        }
        // After the service is destroyed, a SHOW_APP_LOCK event puts up no cover, because nothing
        // is left to handle it.
        EventHelper.sendEvent(Actions.SHOW_APP_LOCK);
        idle();
        assertTrue(covers().isEmpty());
    }

    // App lock rules: locked apps are listed first, system apps only when asked for.
    @Test
    public void appLockListOrder() throws Exception {
        install(CHAT, "Chat", 0);
        install(MAIL, "Mail", 0);
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        // MAIL is locked although CHAT was installed first. The check below shows that locked apps
        // are sorted to the top.
        AppSetting.addLockApp(app, MAIL);
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        ViewGroup list = (ViewGroup) row(lock, "Mail").getParent();
        assertEquals("Mail", text(list.getChildAt(0), R.id.activity_app_list_item_label));
        assertNull(find(list, "Sys"));
        ((Switch) lock.findViewById(R.id.show_sys_apps)).performClick();
        row(Robolectric.buildActivity(AppLockActivity.class).setup().get(), "Sys");
    }

    // App lock rule: with a pattern set the cover asks for the pattern; "Back to home" leaves it for the home screen.
    @Test
    public void appLockPatternCover() throws Exception {
        install(MAIL, "Mail", 0);
        AppSetting.addLockApp(app, MAIL);
        AppSetting.setIsEnablePattern(app, true);
        AppSetting.setPattern(app, "d2490f048dc3b77a457e3e450ab4eb38"); // MD5 of "012": the top row
        grant();
        // Built without an intent and only created; the lock service needs no start command to
        // react to the foreground app.
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class).create();
        try {
            foreground(MAIL);
            waitFor(() -> covers().size() == 1);
            covers().get(0).findViewById(R.id.activity_lock_pattern_return).performClick();
            assertTrue(covers().isEmpty());
            // The return button removes the cover and starts a HOME-category intent from the
            // service.
            assertTrue(shadowOf(service.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            // MAIL is still the foreground app, so the service covers it again.
            waitFor(() -> covers().size() == 1);
            View pattern = covers().get(0).findViewById(R.id.pattern_lock_view);
            // Cells 3, 4 and 5 do not match the stored pattern, so the cover stays; cells 0, 1 and
            // 2 do match.
            draw(pattern, 3, 4, 5);
            assertEquals(1, covers().size());
            draw(pattern, 0, 1, 2);
            assertTrue(covers().isEmpty());
        } finally {
            service.destroy();
        }
    }

    // Settings storage bar -> StorageActivity: used / quota and the four arcs.
    @Test
    public void storageBarAndArcs() throws Exception {
        long gb = 1L << 30;
        // Five entries total 1 + 0.5 + 0.5 + 1 + 0.5 = 3.5 GB. The folder adds nothing, so the bar
        // reads 3.50 of the 5.00 GB quota, which is 70 percent.
        file("a.mp4", gb);
        file("b.jpg", gb / 2);
        file("c.txt", gb / 2);
        file("d.apk", gb);
        file("e.xyz", gb / 2);
        DBUtils.newFolder("root/dir", "dir");
        SettingActivity settings = settings();
        TextView used = settings.findViewById(R.id.used);
        // The used text is filled in after the screen appears, so the test waits for it to be
        // non-empty.
        waitFor(() -> used.getText().length() > 0);
        assertEquals("Used: 3.50GB/5.00GB", used.getText().toString());
        assertEquals(70, ((ProgressBar) settings.findViewById(R.id.storage_progressbar)).getProgress());
        // Below the quota the warning block stays collapsed at height 0.
        assertEquals(0, settings.findViewById(R.id.storage_info).getLayoutParams().height);

        StorageActivity storage = open(settings, R.id.show_storage_detail, StorageActivity.class);
        // Files are grouped by extension: media is mp4 + jpg = 1.5 GB, text is txt, app is apk,
        // and xyz falls into other.
        assertEquals("1.50GB", text(storage, R.id.media_size));
        assertEquals("512.00MB", text(storage, R.id.text_size));
        assertEquals("1.00GB", text(storage, R.id.app_size));
        assertEquals("512.00MB", text(storage, R.id.other_size));
        // Each arc is that group's share of the 5 GB quota: 1.5/5 = 30, 0.5/5 = 10, 1/5 = 20,
        // 0.5/5 = 10.
        assertEquals("[30.0, 10.0, 20.0, 10.0]", arcs(storage));
    }

    // Storage rule: files over the quota pin the bar at 100, show used/used and the warning; an arc stops at 100.
    @Test
    public void storageOverQuota() throws Exception {
        // A single 6 GB file is over the quota, so usage is shown against itself (6.00/6.00), the
        // bar stays at 100 and the warning block gets a height.
        file("a.mp4", 6L << 30);
        SettingActivity settings = settings();
        TextView used = settings.findViewById(R.id.used);
        waitFor(() -> used.getText().length() > 0);
        assertEquals("Used: 6.00GB/6.00GB", used.getText().toString());
        assertEquals(100, ((ProgressBar) settings.findViewById(R.id.storage_progressbar)).getProgress());
        assertTrue(settings.findViewById(R.id.storage_info).getLayoutParams().height != 0);
        // The media share would be 6/5 = 120 percent, but the arc is capped at 100.
        assertEquals("[100.0, 0.0, 0.0, 0.0]", arcs(open(settings, R.id.show_storage_detail, StorageActivity.class)));
    }

    // Settings -> Theme: thumbnails on/off and a colour from the free palette.
    @Test
    public void themeAndThumbnails() throws Exception {
        UIActivity ui = open(settings(), R.id.main_view_setting, UIActivity.class);
        Switch thumb = ui.findViewById(R.id.thumb);
        // Thumbnails are on by default; the click turns the setting off and shows a toast.
        assertTrue(thumb.isChecked());
        thumb.performClick();
        assertFalse(AppSetting.getIsEnableThumb(app));
        assertEquals("Disabled thumbnail.", ShadowToast.getTextOfLatestToast());

        RecyclerView grid = ui.findViewById(R.id.theme_recycle);
        assertEquals(5, grid.getAdapter().getItemCount());
        // The grid must be laid out before its child views exist to be clicked or checked.
        layout(grid);
        // The third colour is BLUE. Picking it saves the theme and finishes UIActivity.
        grid.getChildAt(2).performClick();
        assertEquals("BLUE", AppSetting.getMainTheme(app));
        assertTrue(ui.isFinishing());
        SettingActivity next = settings();
        // The saved theme is applied when the next settings screen is created, seen here in its
        // status bar colour.
        assertEquals(ThemeColor.BLUE.getColorPack().asInt(), next.getWindow().getStatusBarColor());
        ui = open(next, R.id.main_view_setting, UIActivity.class);
        grid = ui.findViewById(R.id.theme_recycle);
        layout(grid);
        // A reopened theme screen marks the saved colour as selected and no other.
        assertTrue(grid.getChildAt(2).isSelected());
        assertFalse(grid.getChildAt(1).isSelected());
    }

    // Theme and side menu rule: a purchase found by SubService opens the 20-colour palette and the PRO badge; when it is gone, 5 and FREE.
    @Test
    public void proPaletteAndBadge() {
        // The purchase time is now, so the pro term is still running when checkPurchases reads it.
        BillingClient.OWNED_PURCHASES.add(new Purchase("pro_1_m", System.currentTimeMillis()));
        checkPurchases();
        assertEquals(20, palette());
        // AboutActivity reuses the permission_count view id for its FREE or PRO badge.
        assertEquals("PRO", text(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.permission_count));
        BillingClient.OWNED_PURCHASES.clear();
        checkPurchases();
        assertEquals(5, palette());
        assertEquals("FREE", text(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.permission_count));
    }

    // Settings -> permissions -> a group -> an app with its dangerous permissions described.
    @Test
    public void permissionAudit() throws Exception {
        // INTERNET is not a dangerous permission. Chat's count below is 3: camera and the two
        // contacts permissions.
        install(CHAT, "Chat", 0, "android.permission.CAMERA", "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS", "android.permission.INTERNET");
        install("com.example.map", "Map", 0, "android.permission.ACCESS_FINE_LOCATION");
        // A system app, whose camera use is left out of the group counts.
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, "android.permission.CAMERA");
        install("com.example.sec", "security", 0, "android.permission.CAMERA");
        PermissionActivity perms = open(settings(), R.id.setting_activity_permission_manager, PermissionActivity.class);
        RecyclerView top = perms.findViewById(R.id.recycle);
        // The top list ranks apps by dangerous-permission count, so Chat comes first with 3.
        layout(top);
        assertEquals("Chat", text(top.getChildAt(0), R.id.label));
        assertEquals("3", text(top.getChildAt(0), R.id.permission_count));
        ViewGroup groups = perms.findViewById(R.id.permission_group);
        assertEquals(3, groups.getChildCount()); // camera, contacts and location: this app, labelled "security", is left out
        assertEquals("Camera", text(groups.getChildAt(0), R.id.label));
        // Camera counts 1 app, Chat: the system app and the app labelled "security" are not
        // counted.
        assertEquals("1", text(groups.getChildAt(0), R.id.permission_count));
        assertEquals("1", text(groups.getChildAt(1), R.id.permission_count));

        tap(groups.getChildAt(0));
        Intent next = shadowOf(perms).getNextStartedActivity();
        // The group row passes its key, "camera", to PermissionGroupedActivity as the "key" extra.
        assertEquals("camera", next.getStringExtra("key"));
        PermissionGroupedActivity group = Robolectric.buildActivity(PermissionGroupedActivity.class, next).setup().get();
        assertEquals("These apps can use your camera.", text(group, R.id.info));
        RecyclerView apps = group.findViewById(R.id.recycle);
        layout(apps);
        assertEquals(1, apps.getChildCount());
        tap(apps.getChildAt(0));
        next = shadowOf(group).getNextStartedActivity();
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, next).setup().get();
        assertEquals("Chat", text(detail, R.id.label));
        RecyclerView list = detail.findViewById(R.id.recycle);
        layout(list);
        // One row for each dangerous permission Chat requests; INTERNET is not listed.
        assertEquals(3, list.getChildCount());
        View camera = row(list, "android.permission.CAMERA");
        assertEquals("Take pictures and record videos with the camera.", text(camera, R.id.permission_en_desc));
        assertEquals("使用相机拍照和录像。", text(camera, R.id.permission_cn_desc));
        // blank and "##" lines in the asset are skipped wherever they sit
        assertEquals("{A=x&&y, B=z&&w, C=u&&v}", descriptions("A\nx\ny\n\nB\nz\n##\nw\n\nC\nu\nv\n"));
    }

    // Permission rules: an unknown group or app name closes or warns; once the audit screen is gone the detail closes.
    @Test
    public void permissionErrorPaths() {
        install(CHAT, "Chat", 0, "android.permission.CAMERA");
        ActivityController<PermissionActivity> first = Robolectric.buildActivity(PermissionActivity.class).setup();
        // An unknown group key shows the error toast instead of building a list.
        Robolectric.buildActivity(PermissionGroupedActivity.class, new Intent().putExtra("key", "nothing")).setup();
        assertEquals("Some errors happened.", ShadowToast.getTextOfLatestToast());
        // A detail screen for an app name not in the audit lists finishes itself; a known name
        // stays open.
        assertTrue(detail("Nobody").isFinishing());
        assertFalse(detail("Chat").isFinishing());
        // reopened before the first screen is destroyed: the new one keeps its lists
        Robolectric.buildActivity(PermissionActivity.class).setup();
        first.destroy();
        assertFalse(detail("Chat").isFinishing());
        // When the last audit screen is destroyed the lists are cleared, so the detail screen can
        // no longer find Chat and closes.
        Robolectric.buildActivity(PermissionActivity.class).setup().destroy();
        assertTrue(detail("Chat").isFinishing());
    }

    // Settings -> Advanced: cache switch and minutes, clear cache, net monitor, traffic, auto-delete.
    @Test
    public void advancedSettings() throws Exception {
        // Only photo.jpg counts as cache (100B below); k.sc is left out of the size and survives
        // clear cache.
        writePrivate("photo.jpg", 100);
        writePrivate("k.sc", 10);
        // 1,117,000,000 / 2^30 = 1.04 GB, and 6,815,744 / 2^20 = 6.50 MB.
        ShadowTrafficStats.setTotalRxBytes(1117000000); // 1.04 GB since boot, 6.5 MB of it mobile
        ShadowTrafficStats.setMobileRxBytes(6815744);
        ActivityAdvance adv = open(settings(), R.id.advance, ActivityAdvance.class);
        waitFor(() -> "100B".equals(text(adv, R.id.cache_size)));
        assertEquals("1.04GB 6.50MB", text(adv, R.id.total) + " " + text(adv, R.id.mobile));

        adv.findViewById(R.id.enable).performClick();
        assertTrue(AppSetting.isCacheEnable(app));
        EditText min = adv.findViewById(R.id.min);
        // The cache time starts at 5 minutes.
        assertEquals("5", min.getText().toString());
        min.setText("12");
        // 0 is not taken; the stored time stays 12.
        min.setText("0");
        assertEquals(12, AppSetting.getSwapCacheTime(app));
        // 99,999,999,999 is past the int maximum of 2,147,483,647, so it is refused with a toast
        // and 12 is kept.
        min.setText("99999999999");
        assertEquals("Please input numbers.", ShadowToast.getTextOfLatestToast());
        assertEquals(12, AppSetting.getSwapCacheTime(app));

        adv.findViewById(R.id.clear_cache).performClick();
        idle();
        // Clear cache deletes only the files that count as cache and resets the shown size to 0B.
        assertFalse(app.getFileStreamPath("photo.jpg").exists());
        assertTrue(app.getFileStreamPath("k.sc").exists());
        assertEquals("0B", text(adv, R.id.cache_size));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());

        adv.findViewById(R.id.enable_delete_source_file).performClick();
        assertTrue(AppSetting.getIsDelSrcFile(app));
        // Turning on delete-source-file shows the t28 toast as a warning.
        assertEquals(adv.getString(R.string.t28), ShadowToast.getTextOfLatestToast());

        Switch net = adv.findViewById(R.id.enable_net_monitor);
        net.performClick();
        Intent start = shadowOf(adv).getNextStartedService();
        assertEquals(NetMonitorService.class.getName(), start.getComponent().getClassName());
        ServiceController<NetMonitorService> monitor = Robolectric.buildService(NetMonitorService.class, start).create().startCommand(0, 1);
        monitor.startCommand(0, 2); // the switch is shown off again when the screen reopens, so it can start twice
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Network monitor", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle());
        // the first tick measures from the monitor's start, not from boot
        Supplier<String> shown = () -> String.valueOf(shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
        // waitFor returns the first non-null value, here the notification text once the first tick
        // has filled it.
        assertEquals(adv.getString(R.string.t16), waitFor(() -> shown.get().isEmpty() ? null : shown.get()));
        // Two start commands still leave a single monitor thread.
        assertEquals(1, monitorThreads());
        net.performClick();
        assertEquals(0, nm.getActiveNotifications().length);
        // Switching the monitor off removes its notification, and the service stops itself.
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        // a monitor that the system destroys without the stop event ends its thread too
        Robolectric.buildService(NetMonitorService.class, start).create().startCommand(0, 1).destroy();
        waitFor(() -> monitorThreads() == 0);
    }

    /**
     * Counts live threads with any stack frame whose class is exactly NetMonitorService. Frames in
     * nested classes, named with a $ suffix, do not match.
     */
    private static long monitorThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(NetMonitorService.class.getName()))).count();
    }

    // The main screen's menu icon opens the side menu; Settings, About and Privacy each open.
    @Test
    public void sideMenu() throws Exception {
        DBUtils.setPass("1234");
        ActivityMainNew2 main = main();
        main.findViewById(R.id.menu_open).performClick();
        // The menu's open state is a static flag on MainMenu, which reset() clears between tests.
        assertTrue(MainMenu.isMenuOpen);
        open(main, R.id.guillotine_setting, SettingActivity.class);
        AboutActivity about = open(main, R.id.guillotine_about, AboutActivity.class);
        // The badge is FREE because no purchase is set; 1.0 is the app's version.
        assertEquals("FREE 1.0", text(about, R.id.permission_count) + " " + text(about, R.id.activity_about_ver));
        open(main, R.id.guillotine_share, PrivacyActivity.class);
        main.findViewById(R.id.menu_close).performClick();
        assertFalse(MainMenu.isMenuOpen);
        // Closing the menu hides the container of its close button.
        assertEquals(View.GONE, ((View) main.findViewById(R.id.menu_close).getParent()).getVisibility());
    }

    /** The app lock list row with this label, once the apps have loaded. */
    private static View row(AppLockActivity lock, String label) throws Exception {
        // The app list is filled after the screen starts, so the lookup waits until the adapter is
        // set.
        RecyclerView list = lock.findViewById(R.id.activity_app_lock_setting_list);
        waitFor(() -> list.getAdapter() != null);
        return row(list, label);
    }

    /** The list row holding a text view with this text. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, so a row must fit on the test screen to be found.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Registers a fake package through the shadow package manager. The label is set as
     * nonLocalizedLabel so it resolves without resources, and the flags decide whether it counts
     * as a system app.
     */
    private void install(String pkg, String label, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The event is stamped 1 ms in the past so that it falls inside a usage query ending now.
     */
    private void foreground(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 1,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * The app lock needs both permissions: drawing over other apps and the usage-stats app op for
     * this app's uid.
     */
    private void grant() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The views the app lock service has put over other apps. */
    private List<View> covers() {
        // Cover views are told apart by the activity_lock_pattern_return id, which both the PIN
        // cover and the pattern cover contain.
        List<View> covers = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.activity_lock_pattern_return) != null) {
                covers.add(view);
            }
        }
        return covers;
    }

    private void file(String name, long size) {
        // The type is everything after the first dot ("a.mp4" gives mp4), and the size is stored
        // as a decimal string of bytes.
        DBUtils.newEncryptFile("root/" + name, name, name.substring(name.indexOf('.') + 1), String.valueOf(size), name, null);
    }

    private void writePrivate(String name, int size) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(new byte[size]);
        }
    }

    /** The arc percentages the storage screen handed to its ring view, in ring order. */
    private static String arcs(StorageActivity storage) throws Exception {
        // The ring view keeps its arcs in a private field named models, each with a private
        // progress field, so reflection reads them. The floats print as 30.0 and so on.
        Field models = storage.findViewById(R.id.arc_progress).getClass().getDeclaredField("models");
        models.setAccessible(true);
        StringBuilder out = new StringBuilder();
        for (Object model : (List<?>) models.get(storage.findViewById(R.id.arc_progress))) {
            Field progress = model.getClass().getDeclaredField("progress");
            progress.setAccessible(true);
            out.append(out.length() == 0 ? "[" : ", ").append(progress.get(model));
        }
        return out.append(']').toString();
    }

    private int palette() {
        // A new UIActivity each time, because the palette size is fixed when the screen is
        // created.
        UIActivity ui = Robolectric.buildActivity(UIActivity.class).setup().get();
        return ((RecyclerView) ui.findViewById(R.id.theme_recycle)).getAdapter().getItemCount();
    }

    /** The descriptions PermissionDescriptor reads when assets/permissions.txt holds this text. */
    private String descriptions(String asset) throws Exception {
        // Writes a zip holding assets/permissions.txt and loads it into a new AssetManager through
        // the hidden addAssetPath method. A ContextWrapper then hands those assets to
        // PermissionDescriptor. The TreeMap sorts the keys so that toString has a fixed order.
        File apk = new File(app.getCacheDir(), "assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/permissions.txt"));
            zip.write(asset.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new TreeMap<>(PermissionDescriptor.getInstance().getPermissionDesc(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        })).toString();
    }

    private AppDetailActivity detail(String name) {
        // The detail screen looks the app up by the "appName" extra.
        return Robolectric.buildActivity(AppDetailActivity.class, new Intent().putExtra("appName", name)).setup().get();
    }
}
