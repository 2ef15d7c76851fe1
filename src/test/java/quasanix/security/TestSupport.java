package quasanix.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import quasanix.security.application.Global;
import quasanix.security.application.SApplication;
import quasanix.security.core.Aes;
import quasanix.security.core.ProcessingTask;
import quasanix.security.services.AppLockService;
import quasanix.security.services.AppService;
import quasanix.security.services.SubService;
import quasanix.security.views.activity.IconSelector;
import quasanix.security.views.activity.backup.Backuper;
import quasanix.security.views.activity.backup.Restorer;
import quasanix.security.views.activity.freeCrypt.Values;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.permission.PermissionActivity;
import quasanix.security.views.activity.permission.PermissionManager;
import quasanix.security.views.activity.progress.ProgressActivity;
import quasanix.security.views.activity.setting.SettingActivity;
import quasanix.security.views.activity.widget.MainMenu;
import quasanix.security.views.activity.zip.ZipStepTow;

/** What the test classes share: the reset every test starts from, and the steps a user takes on the app's screens. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * All tests share one JVM, and Robolectric renews the Application but not the app's statics. Puts them back
     * as a new process has them, so no test sees what an earlier one left: bus subscribers, FileProvider roots of
     * another data dir, a stopped crypt, running tasks, an open side menu, purchases, cached sizes and lists,
     * half-filled wizard values, and singletons holding an earlier Application.
     */
    static void reset() throws Exception {
        field(EventBus.class, "defaultInstance").set(null, null);
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        field(Aes.class, "stop").set(null, false);
        Aes.isCrypting = false;
        ((Collection<?>) field(ProcessingTask.class, "task").get(null)).clear();
        MainMenu.isMenuOpen = false;
        BillingClient.OWNED_PURCHASES.clear();
        SubService.skuDetailss = null;
        SApplication.activities.clear();
        Global.SEARCH_ITEMS = null;
        Global.SFileList = null;
        Global.STORAGE_SIZE = null;
        Global.STORAGE_SIZE_STR = null;
        Global.TOTAL_FILE_SIZE = null;
        Global.TOTAL_FILE_SIZE_STR = null;
        AppLockService.isShowLockLayout = false;
        AppLockService.unlockPackageName = "";
        AppLockService.lockPackageName = "";
        ProgressActivity.isShowing = false;
        PermissionActivity.appInfos = null;
        PermissionActivity.groupedAppInfos = null;
        Values.FILE_NAME = Values.FILE_PATH = Values.SUFFIX = Values.PASS = "";
        quasanix.security.views.activity.zip.Global.ZIP_PASS = "";
        quasanix.security.views.activity.zip.Global.ZIP_NAME = "";
        quasanix.security.views.activity.zip.Global.FILES = null;
        ZipStepTow.filesAdapter = null;
        for (Class<?> single : new Class<?>[]{IconSelector.class, PermissionManager.class, Backuper.class, Restorer.class}) {
            field(single, "instance").set(null, null);
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the app's background work yields a value (not null, not false), and returns it. */
    static <T> T waitFor(Supplier<T> until) {
        for (int i = 0; i < 1500; i++) {
            idleFor(20);
            T value = until.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A finger tap; a RippleView acts once its ripple has been drawn to the end. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100; i++) {
            v.draw(canvas);
            idleFor(10);
        }
    }

    static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Taps the row with that id and returns the screen it starts, which must be of that type. */
    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        tap(from.findViewById(id));
        return Robolectric.buildActivity(type, assertStarted(from, type)).setup().get();
    }

    static Intent assertStarted(Activity from, Class<?> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Confirms the latest dialog. */
    static void okDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** The main screen; its bindService gets AppService's own binder. */
    static ActivityMainNew2 main() {
        bindAppService();
        return Robolectric.buildActivity(ActivityMainNew2.class).setup().get();
    }

    static void bindAppService() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                Robolectric.setupService(AppService.class).onBind(null));
    }

    /** SubService asks the billing stand-in for owned purchases when it is bound (LockActivity binds it). */
    static void checkPurchases() {
        Robolectric.buildService(SubService.class).create().bind();
        idle();
    }

    /** The file picker's answer: the chosen paths. */
    static Intent picked(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        return new Intent().putStringArrayListExtra("paths", paths);
    }

    /** Presses the keys of the stub keypad (pin_lock_view) in the activity or view, one per character. */
    static void typePin(Object in, String keys) {
        View pad = view(in, R.id.pin_lock_view);
        for (char key : keys.toCharArray()) {
            find(pad, String.valueOf(key)).performClick();
        }
        idle();
    }

    /** Drags a finger over the stub pattern view's dots (index = row * 3 + column). */
    static void draw(Object in, int... dots) {
        View v = view(in, R.id.pattern_lock_view);
        if (v.getWidth() == 0) {
            layout(v);
        }
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, w * (dots[i] % 3 + .5f), h * (dots[i] / 3 + .5f), 0));
        }
        idle();
    }

    /** Lays a view (a list: all its rows) out on a tall screen. */
    static void layout(View view) {
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /** The text of the view with that id in an activity or a view. */
    static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    private static View view(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    /** The first text view under root showing exactly this text, or null. */
    static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes a file in the external storage (the temp dir Robolectric gives it). */
    static File write(String name, String content) throws Exception {
        return write(name, content.getBytes(StandardCharsets.UTF_8));
    }

    static File write(String name, byte[] bytes) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
