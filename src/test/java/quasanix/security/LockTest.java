package quasanix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.db.DBUtils;
import quasanix.security.services.AppService;
import quasanix.security.views.activity.FingerprintActivity;
import quasanix.security.views.activity.lock.LockActivity;
import quasanix.security.views.activity.lock.PatternActivity;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.safeMode.SafeModeActivity;
import quasanix.security.views.activity.safeMode.SafeModeAuthActivity;
import quasanix.security.views.activity.progress.ProgressActivity;
import quasanix.security.views.activity.setting.AuthActivity;
import quasanix.security.views.activity.setting.PatternSettingActivity;

/** PIN, pattern, fingerprint, lockout, safe mode and auto-lock (J2, J3, J4, J22, J24). */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Before
    public void welcomeSeen() {
        AppSetting.setHasShowWelcome(ctx, true);
    }

    @Test
    public void pinIsSetUnlocksAndResets() throws Exception {
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.t87), msg(lock));
        type(lock, "1234");
        assertEquals(ctx.getString(R.string.t88), msg(lock));
        type(lock, "1234");
        assertEquals(MD5.encryptStr("1234"), DBUtils.getPass().getMD5());
        assertStarted(lock, ActivityMainNew2.class);

        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        type(lock, "9999");
        assertEquals(ctx.getString(R.string.t11), msg(lock));
        assertEquals("4 attempts left", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lock).getNextStartedActivity());
        type(lock, "1234");
        assertStarted(lock, ActivityMainNew2.class);

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ripple(auth.findViewById(R.id.setting_activity_reset_pass));
        Intent reset = shadowOf(auth).getNextStartedActivity();
        assertEquals(LockActivity.RESET_PASS, reset.getIntExtra(LockActivity.MODEL_NAME, 0));
        lock = Robolectric.buildActivity(LockActivity.class, reset).setup().get();
        assertEquals(ctx.getString(R.string.t87), msg(lock));
        type(lock, "5678");
        type(lock, "5678");
        assertTrue(lock.isFinishing());
        assertEquals(MD5.encryptStr("5678"), DBUtils.getPass().getMD5());
    }

    @Test
    public void patternIsDrawnStoredAndUnlocks() throws Exception {
        DBUtils.setPass("1234");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.t206), text(auth, R.id.is_set_pattern));
        auth.findViewById(R.id.enable_pattern).performClick();
        Intent draw = shadowOf(auth).getNextStartedActivity();
        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class, draw).setup().get();
        draw(pattern, 0, 1, 2, 5);
        assertEquals(ctx.getString(R.string.t203), msg(pattern));
        draw(pattern, 0, 1, 2, 5);
        assertEquals(PatternActivity.SET_OK, shadowOf(pattern).getResultCode());
        assertTrue(pattern.isFinishing());
        shadowOf(auth).receiveResult(draw, PatternActivity.SET_OK, null);
        assertEquals(ctx.getString(R.string.t198), ShadowToast.getTextOfLatestToast());
        assertTrue(((Switch) auth.findViewById(R.id.enable_pattern)).isChecked());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        draw(lock, 0, 1, 2);
        assertEquals(ctx.getString(R.string.t3), msg(lock));
        assertNull(shadowOf(lock).getNextStartedActivity());
        draw(lock, 0, 1, 2, 5);
        assertStarted(lock, ActivityMainNew2.class);

        // reset: the old pattern first, then the new one twice
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.t205), text(auth, R.id.is_set_pattern));
        ripple(auth.findViewById(R.id.setting_activity_reset_pattern));
        pattern = Robolectric.buildActivity(PatternActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        assertEquals(ctx.getString(R.string.t199), msg(pattern));
        draw(pattern, 0, 1, 2, 5);
        assertEquals(ctx.getString(R.string.t200), msg(pattern));
        draw(pattern, 6, 4, 2);
        draw(pattern, 6, 4, 2);
        assertTrue(pattern.isFinishing());
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        draw(lock, 6, 4, 2);
        assertStarted(lock, ActivityMainNew2.class);

        // PatternSettingActivity: the switch turns pattern unlock off, "change" asks for the old pattern
        PatternSettingActivity setting = Robolectric.buildActivity(PatternSettingActivity.class).setup().get();
        Switch enable = setting.findViewById(R.id.activity_setting_pattern_enable);
        assertTrue(enable.isChecked());
        enable.performClick();
        assertFalse(AppSetting.getIsEnablePattern(ctx));
        assertNull(shadowOf(setting).getNextStartedActivity());
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertTrue(lock.findViewById(R.id.pin_lock_view).isShown());
        ripple(setting.findViewById(R.id.activity_setting_pattern_change));
        pattern = Robolectric.buildActivity(PatternActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        draw(pattern, 6, 4, 2);
        assertEquals(ctx.getString(R.string.t200), msg(pattern));
    }

    @Test
    public void fingerprintIsNotAvailable() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Switch finger = auth.findViewById(R.id.enable_fingerprint);
        finger.performClick();
        assertEquals(ctx.getString(R.string.t77), ShadowToast.getTextOfLatestToast());
        assertFalse(finger.isChecked());
        assertFalse(AppSetting.isFingerprintEnable(ctx));
        Activity screen = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.avaliable).isShown());
    }

    @Test
    public void pinAndPatternChecks() throws Exception {
        // confirmations that differ store nothing and start over, when set first and when reset
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        type(lock, "1234");
        type(lock, "4321");
        assertEquals("Pin not same.", ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.t87), msg(lock));
        assertNull(DBUtils.getPass());
        type(lock, "1111");
        type(lock, "1111");
        lock = Robolectric.buildActivity(LockActivity.class, new Intent().putExtra("model", 1)).setup().get();
        type(lock, "2222");
        type(lock, "3333");
        assertEquals("Pin not same.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertEquals(MD5.encryptStr("1111"), DBUtils.getPass().getMD5());

        // two different new patterns start over; Back cancels and the switch goes off again
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.enable_pattern).performClick();
        Intent draw = shadowOf(auth).getNextStartedActivity();
        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class, draw).setup().get();
        draw(pattern, 0, 1, 2);
        draw(pattern, 3, 4, 5);
        assertEquals(ctx.getString(R.string.t201), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.t200), msg(pattern));
        assertEquals("", AppSetting.getPattern(ctx));
        pattern.onBackPressed();
        assertEquals(PatternActivity.SET_CANCEL, shadowOf(pattern).getResultCode());
        shadowOf(auth).receiveResult(draw, PatternActivity.SET_CANCEL, null);
        assertEquals(ctx.getString(R.string.t197), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSetting.getIsEnablePattern(ctx));

        // a change needs the old pattern
        newPattern(0, 1, 2);
        ripple(auth.findViewById(R.id.setting_activity_reset_pattern));
        pattern = Robolectric.buildActivity(PatternActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        draw(pattern, 3, 4, 5);
        assertEquals(ctx.getString(R.string.t202), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.t199), msg(pattern));
    }

    @Test
    public void fiveFailuresLockForThreeMinutes() throws Exception {
        DBUtils.setPass("1234");
        newPattern(0, 1, 2);
        AppSetting.setIsEnablePattern(ctx, true);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        for (int i = 0; i < 3; i++) draw(lock, 3, 4, 5);
        assertEquals("2 attempts left", ShadowToast.getTextOfLatestToast());
        lock.findViewById(R.id.activity_lock_pattern_pin).performClick();
        type(lock, "0000");
        type(lock, "0000");
        assertEquals("0 attempts left", ShadowToast.getTextOfLatestToast());
        assertNull(lock.findViewById(R.id.pin_lock_view));
        assertFalse(AppSetting.getAuthenticationStatus(ctx));

        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertNull(lock.findViewById(R.id.pin_lock_view));
        assertNull(lock.findViewById(R.id.pattern_lock_view));

        AppSetting.setPasswordExceededTime(ctx, System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        draw(lock, 0, 1, 2);
        assertStarted(lock, ActivityMainNew2.class);
        assertTrue(AppSetting.getAuthenticationStatus(ctx));
    }

    @Test
    public void safeModeAfterCrashDecryptsToSdcard() throws Exception {
        DBUtils.setPass("1234");
        File source = write("note.txt", "a secret note");
        ActivityMainNew2 main = main();
        addFile(main, source);
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crash.start();
        crash.join();

        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        View safe = lock.findViewById(R.id.safe);
        assertTrue(safe.isShown());
        safe.performClick();
        assertTrue(lock.isFinishing());
        Activity auth = Robolectric.buildActivity(SafeModeAuthActivity.class, shadowOf(lock).getNextStartedActivity()).setup().get();
        type(auth, "0000");
        assertEquals("pin incorrect", msg(auth));
        type(auth, "1234");
        Activity safeMode = Robolectric.buildActivity(SafeModeActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        RecyclerView list = safeMode.findViewById(R.id.recycle);
        waitFor(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        View item = list.getChildAt(0);
        assertEquals("note.txt", ((TextView) item.findViewById(R.id.label)).getText().toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        item.findViewById(R.id.decrypt).performClick();
        assertEquals("Sdcard not found.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Aes.stop(); // as after an encryption stopped by Back or Home in this process (J24)
        item.findViewById(R.id.decrypt).performClick();
        File out = new File(Environment.getExternalStorageDirectory(), "quasanix.security/note.txt");
        waitFor(() -> "note.txt has decrypted to /quasanix.security".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a secret note", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void homeRecentsAndScreenOffCloseEverythingAndBackStopsEncryption() throws Exception {
        DBUtils.setPass("1234");
        ActivityMainNew2 main = main();
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        for (Intent broadcast : new Intent[]{new Intent(home).putExtra("reason", "homekey"),
                new Intent(home).putExtra("reason", "recentapps"), new Intent(Intent.ACTION_SCREEN_OFF)}) {
            Activity other = Robolectric.buildActivity(AuthActivity.class).setup().get();
            ctx.sendBroadcast(broadcast);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(other.isFinishing());
        }
        assertTrue(main.isFinishing());

        ActivityMainNew2 busy = main();
        File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
        Files.write(big.toPath(), new byte[20 << 20]);
        busy.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(big.getPath()))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> { // the progress screen opens as the encryption loop starts
            Intent next = shadowOf(busy).getNextStartedActivity();
            return next != null && new Intent(ctx, ProgressActivity.class).filterEquals(next);
        });
        busy.onBackPressed();
        assertFalse(Aes.isCrypting());
        assertFalse(busy.isFinishing());
        waitFor(() -> ShadowDialog.getLatestDialog() != null); // the thread's last events: row saved, source-delete question
        assertTrue(ctx.getFileStreamPath(DBUtils.findByLabel("big.bin").getEncryptName() + ".sc").length() < big.length());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- helpers ----

    /** The main screen, with AppService bound as the device would bind it. */
    private ActivityMainNew2 main() {
        AppService service = Robolectric.setupService(AppService.class);
        shadowOf((Application) ctx).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ctx, AppService.class), new ComponentName(ctx, AppService.class), service.onBind(null));
        return Robolectric.buildActivity(ActivityMainNew2.class).setup().get();
    }

    private void newPattern(int... dots) {
        PatternActivity p = Robolectric.buildActivity(PatternActivity.class, new Intent(ctx, PatternActivity.class)).setup().get();
        draw(p, dots);
        draw(p, dots);
        assertFalse(AppSetting.getPattern(ctx).isEmpty());
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The file picker's answer to the main screen (J5's path): the file is encrypted into "root". */
    private static void addFile(ActivityMainNew2 main, File f) throws Exception {
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(f.getPath()))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> DBUtils.findByLabel(f.getName()) != null && !Aes.isCrypting());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String msg(Activity a) {
        return text(a, R.id.lock_msg);
    }

    /** Drags a finger over the stub pattern view's dots (index = row * 3 + column). */
    private static void draw(Activity a, int... dots) {
        View v = a.findViewById(R.id.pattern_lock_view);
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 300, 300);
        }
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, w * (dots[i] % 3 + .5f), h * (dots[i] / 3 + .5f), 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Activity from, Class<?> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
    }

    /** Taps the stub keypad's digit buttons. */
    private static void type(Activity a, String pin) {
        for (char c : pin.toCharArray()) {
            key(a.findViewById(R.id.pin_lock_view), String.valueOf(c)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View key(View v, String digit) {
        if (v instanceof Button && digit.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View k = key(((ViewGroup) v).getChildAt(i), digit);
                if (k != null) return k;
            }
        }
        return null;
    }

    /** A tap on a RippleView: its listener runs once the ripple has been drawn to the end. */
    private static void ripple(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100; i++) v.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
