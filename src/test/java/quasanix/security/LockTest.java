/*
 * Exercises the lock screens under Robolectric: setting, confirming, unlocking with and resetting
 * a PIN, and drawing, storing and changing a pattern through the auth and pattern setting screens.
 * It also covers the refused fingerprint option, the shared failure counter and the three-minute
 * lockout, safe mode after a crash, and the home, recents and screen-off broadcasts that close
 * screens while Back stops an encryption. Activities are built directly with Robolectric, and each
 * child screen is created from the Intent its parent sent; its outcome is handed back through
 * receiveResult. Before each test, reset runs and the welcome is marked as shown.
 */
package quasanix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.security.TestSupport.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;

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
import quasanix.security.views.activity.FingerprintActivity;
import quasanix.security.views.activity.lock.LockActivity;
import quasanix.security.views.activity.lock.PatternActivity;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.safeMode.SafeModeActivity;
import quasanix.security.views.activity.safeMode.SafeModeAuthActivity;
import quasanix.security.views.activity.progress.ProgressActivity;
import quasanix.security.views.activity.setting.AuthActivity;
import quasanix.security.views.activity.setting.PatternSettingActivity;

/** PIN, pattern, fingerprint, lockout, safe mode and auto-lock. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Before
    public void welcomeSeen() throws Exception {
        reset();
        // With the welcome marked as shown, LockActivity comes up directly in its PIN or pattern
        // step.
        AppSetting.setHasShowWelcome(ctx, true);
    }

    @Test
    public void pinIsSetUnlocksAndResets() throws Exception {
        // With no PIN stored, the first prompt is string t87; after one entry it switches to t88
        // for the confirmation.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.t87), msg(lock));
        typePin(lock, "1234");
        assertEquals(ctx.getString(R.string.t88), msg(lock));
        typePin(lock, "1234");
        // The database keeps the MD5 of the PIN, and the test compares that hash.
        assertEquals(MD5.encryptStr("1234"), DBUtils.getPass().getMD5());
        assertStarted(lock, ActivityMainNew2.class);

        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // A wrong PIN shows message t11 and "4 attempts left", so five tries are allowed; no
        // screen is started.
        typePin(lock, "9999");
        assertEquals(ctx.getString(R.string.t11), msg(lock));
        assertEquals("4 attempts left", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lock).getNextStartedActivity());
        typePin(lock, "1234");
        assertStarted(lock, ActivityMainNew2.class);

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The reset entry starts LockActivity with RESET_PASS under the MODEL_NAME extra, and that
        // Intent is reused to build the screen.
        tap(auth.findViewById(R.id.setting_activity_reset_pass));
        Intent reset = shadowOf(auth).getNextStartedActivity();
        assertEquals(LockActivity.RESET_PASS, reset.getIntExtra(LockActivity.MODEL_NAME, 0));
        lock = Robolectric.buildActivity(LockActivity.class, reset).setup().get();
        assertEquals(ctx.getString(R.string.t87), msg(lock));
        typePin(lock, "5678");
        typePin(lock, "5678");
        // In reset mode, a confirmed new PIN finishes the screen instead of opening the main
        // screen.
        assertTrue(lock.isFinishing());
        assertEquals(MD5.encryptStr("5678"), DBUtils.getPass().getMD5());
    }

    @Test
    public void patternIsDrawnStoredAndUnlocks() throws Exception {
        DBUtils.setPass("1234");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // t206 is the status text while no pattern is set, and t205 is the text once one is set.
        assertEquals(ctx.getString(R.string.t206), text(auth, R.id.is_set_pattern));
        auth.findViewById(R.id.enable_pattern).performClick();
        Intent draw = shadowOf(auth).getNextStartedActivity();
        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class, draw).setup().get();
        // The first drawing of dots 0, 1, 2, 5 asks for a repeat with t203; the matching second
        // drawing returns SET_OK.
        draw(pattern, 0, 1, 2, 5);
        assertEquals(ctx.getString(R.string.t203), msg(pattern));
        draw(pattern, 0, 1, 2, 5);
        assertEquals(PatternActivity.SET_OK, shadowOf(pattern).getResultCode());
        assertTrue(pattern.isFinishing());
        // SET_OK handed back to auth shows toast t198 and checks the pattern switch.
        shadowOf(auth).receiveResult(draw, PatternActivity.SET_OK, null);
        assertEquals(ctx.getString(R.string.t198), ShadowToast.getTextOfLatestToast());
        assertTrue(((Switch) auth.findViewById(R.id.enable_pattern)).isChecked());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // A pattern that differs from the stored one shows t3 and starts nothing.
        draw(lock, 0, 1, 2);
        assertEquals(ctx.getString(R.string.t3), msg(lock));
        assertNull(shadowOf(lock).getNextStartedActivity());
        draw(lock, 0, 1, 2, 5);
        assertStarted(lock, ActivityMainNew2.class);

        // reset: the old pattern first, then the new one twice
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.t205), text(auth, R.id.is_set_pattern));
        tap(auth.findViewById(R.id.setting_activity_reset_pattern));
        pattern = Robolectric.buildActivity(PatternActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        // Changing starts with t199, which asks for the current pattern; the right one moves on to
        // t200, and the new pattern is drawn twice.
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
        // The switch reflects the enabled pattern set above.
        Switch enable = setting.findViewById(R.id.activity_setting_pattern_enable);
        assertTrue(enable.isChecked());
        // Turning it off clears the setting without starting a screen, and the lock then shows the
        // PIN view.
        enable.performClick();
        assertFalse(AppSetting.getIsEnablePattern(ctx));
        assertNull(shadowOf(setting).getNextStartedActivity());
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertTrue(lock.findViewById(R.id.pin_lock_view).isShown());
        // Change asks for the current pattern first; drawing 6, 4, 2 moves on to t200.
        tap(setting.findViewById(R.id.activity_setting_pattern_change));
        pattern = Robolectric.buildActivity(PatternActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        draw(pattern, 6, 4, 2);
        assertEquals(ctx.getString(R.string.t200), msg(pattern));
    }

    @Test
    public void fingerprintIsNotAvailable() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Switch finger = auth.findViewById(R.id.enable_fingerprint);
        // The switch shows toast t77 and stays off, with the setting still false.
        finger.performClick();
        assertEquals(ctx.getString(R.string.t77), ShadowToast.getTextOfLatestToast());
        assertFalse(finger.isChecked());
        assertFalse(AppSetting.isFingerprintEnable(ctx));
        Activity screen = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        // The fingerprint screen shows its R.id.avaliable view.
        assertTrue(screen.findViewById(R.id.avaliable).isShown());
    }

    @Test
    public void pinAndPatternChecks() throws Exception {
        // confirmations that differ store nothing and start over, when set first and when reset
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Mismatched confirmation shows "Pin not same.", returns to t87 and stores nothing, so
        // getPass stays null.
        typePin(lock, "1234");
        typePin(lock, "4321");
        assertEquals("Pin not same.", ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.t87), msg(lock));
        assertNull(DBUtils.getPass());
        // A matching pair then stores 1111, which the reset below must keep.
        typePin(lock, "1111");
        typePin(lock, "1111");
        // Under a "model" extra of 1, a mismatched new PIN only shows the toast; the screen stays
        // open and 1111 stays stored.
        lock = Robolectric.buildActivity(LockActivity.class, new Intent().putExtra("model", 1)).setup().get();
        typePin(lock, "2222");
        typePin(lock, "3333");
        assertEquals("Pin not same.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertEquals(MD5.encryptStr("1111"), DBUtils.getPass().getMD5());

        // two different new patterns start over; Back cancels and the switch goes off again
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.enable_pattern).performClick();
        Intent draw = shadowOf(auth).getNextStartedActivity();
        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class, draw).setup().get();
        // Two different drawings show toast t201 and ask again with t200, and the stored pattern
        // stays empty.
        draw(pattern, 0, 1, 2);
        draw(pattern, 3, 4, 5);
        assertEquals(ctx.getString(R.string.t201), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.t200), msg(pattern));
        assertEquals("", AppSetting.getPattern(ctx));
        // Back returns SET_CANCEL; passed to auth, it shows t197 and leaves pattern unlock
        // disabled.
        pattern.onBackPressed();
        assertEquals(PatternActivity.SET_CANCEL, shadowOf(pattern).getResultCode());
        shadowOf(auth).receiveResult(draw, PatternActivity.SET_CANCEL, null);
        assertEquals(ctx.getString(R.string.t197), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSetting.getIsEnablePattern(ctx));

        // the pattern setting screen with none stored: on waits for a drawn pattern, Back turns it off again
        PatternSettingActivity setting = Robolectric.buildActivity(PatternSettingActivity.class).setup().get();
        Switch enable = setting.findViewById(R.id.activity_setting_pattern_enable);
        // Drops the Intents recorded so far, so the next read is the one the switch sends.
        shadowOf(setting).clearNextStartedActivities();
        // With no stored pattern, turning the switch on only starts PatternActivity; the setting
        // waits for its result.
        enable.performClick();
        assertFalse(AppSetting.getIsEnablePattern(ctx));
        draw = shadowOf(setting).getNextStartedActivity();
        // A cancel turns the switch back off and starts nothing further.
        shadowOf(setting).receiveResult(draw, PatternActivity.SET_CANCEL, null);
        assertFalse(enable.isChecked());
        assertNull(shadowOf(setting).getNextStartedActivity());
        enable.performClick();
        draw = shadowOf(setting).getNextStartedActivity();
        pattern = Robolectric.buildActivity(PatternActivity.class, draw).setup().get();
        draw(pattern, 0, 1, 2);
        draw(pattern, 0, 1, 2);
        // The result code the pattern screen set after two matching drawings is forwarded, which
        // checks the switch and enables the setting.
        shadowOf(setting).receiveResult(draw, shadowOf(pattern).getResultCode(), null);
        assertTrue(enable.isChecked() && AppSetting.getIsEnablePattern(ctx));

        // a change needs the old pattern
        newPattern(0, 1, 2);
        tap(auth.findViewById(R.id.setting_activity_reset_pattern));
        pattern = Robolectric.buildActivity(PatternActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        // A wrong current pattern shows toast t202 and keeps the prompt at t199.
        draw(pattern, 3, 4, 5);
        assertEquals(ctx.getString(R.string.t202), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.t199), msg(pattern));
    }

    @Test
    public void fiveFailuresLockForThreeMinutes() throws Exception {
        DBUtils.setPass("1234");
        newPattern(0, 1, 2);
        // With pattern unlock enabled, the lock opens on the pattern view.
        AppSetting.setIsEnablePattern(ctx, true);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Failures are counted across the pattern and PIN views together: three wrong patterns
        // leave 5 − 3 = 2, and two wrong PINs leave 0.
        for (int i = 0; i < 3; i++) draw(lock, 3, 4, 5);
        assertEquals("2 attempts left", ShadowToast.getTextOfLatestToast());
        lock.findViewById(R.id.activity_lock_pattern_pin).performClick();
        typePin(lock, "0000");
        typePin(lock, "0000");
        assertEquals("0 attempts left", ShadowToast.getTextOfLatestToast());
        // At zero tries the PIN view is removed and authentication is marked false.
        assertNull(lock.findViewById(R.id.pin_lock_view));
        assertFalse(AppSetting.getAuthenticationStatus(ctx));

        // A new lock screen during the lockout shows neither the PIN nor the pattern view.
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertNull(lock.findViewById(R.id.pin_lock_view));
        assertNull(lock.findViewById(R.id.pattern_lock_view));

        // Moves the lockout start to 3 × 60 × 1000 + 1000 = 181000 ms ago, one second past the
        // three minutes, so unlocking works again.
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
        // The note is encrypted into the vault first, so safe mode has a row to list.
        addFile(main, source);
        // An uncaught exception ending a separate thread; join waits for it, and the next lock
        // screen must then offer safe mode.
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
        // Safe mode asks for the PIN again: a wrong one shows "pin incorrect", and the right one
        // starts SafeModeActivity.
        typePin(auth, "0000");
        assertEquals("pin incorrect", msg(auth));
        typePin(auth, "1234");
        Activity safeMode = Robolectric.buildActivity(SafeModeActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        RecyclerView list = safeMode.findViewById(R.id.recycle);
        // The list loads asynchronously; once an adapter is set, layout makes the first child view
        // exist.
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        View item = list.getChildAt(0);
        assertEquals("note.txt", text(item, R.id.label));
        // With storage reported removed, decrypt only shows "Sdcard not found.".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        item.findViewById(R.id.decrypt).performClick();
        assertEquals("Sdcard not found.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Aes.stop(); // as after an encryption stopped by Back or Home in this process
        item.findViewById(R.id.decrypt).performClick();
        // Safe mode writes the file under quasanix.security on external storage with its original
        // name.
        File out = new File(Environment.getExternalStorageDirectory(), "quasanix.security/note.txt");
        waitFor(() -> "note.txt has decrypted to /quasanix.security".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a secret note", read(out));
    }

    @Test
    public void homeRecentsAndScreenOffCloseEverythingAndBackStopsEncryption() throws Exception {
        DBUtils.setPass("1234");
        ActivityMainNew2 main = main();
        // The home and recents broadcasts share the same action and differ only in their "reason"
        // extra.
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        for (Intent broadcast : new Intent[]{new Intent(home).putExtra("reason", "homekey"),
                new Intent(home).putExtra("reason", "recentapps"), new Intent(Intent.ACTION_SCREEN_OFF)}) {
            // A new AuthActivity for each broadcast checks that every one of the three closes an
            // open screen.
            Activity other = Robolectric.buildActivity(AuthActivity.class).setup().get();
            ctx.sendBroadcast(broadcast);
            idle();
            assertTrue(other.isFinishing());
        }
        // The main screen has closed as well.
        assertTrue(main.isFinishing());

        ActivityMainNew2 busy = main();
        // 20 << 20 is 20,971,520 bytes, large enough that Back can arrive while the encryption is
        // still running.
        File big = write("big.bin", new byte[20 << 20]);
        // The same picker answer addFile uses, with request code 1.
        busy.onActivityResult(1, Activity.RESULT_OK, picked(big));
        idleFor(700);
        waitFor(() -> { // the progress screen opens as the encryption loop starts
            Intent next = shadowOf(busy).getNextStartedActivity();
            return next != null && new Intent(ctx, ProgressActivity.class).filterEquals(next);
        });
        // Back stops Aes at once but keeps the main screen open.
        busy.onBackPressed();
        assertFalse(Aes.isCrypting());
        assertFalse(busy.isFinishing());
        // Gives the worker time to notice the stop before checking what it left.
        Thread.sleep(300);
        idle(); // a stopped copy is cut short: no row records it and the source stays, with no question to delete it
        assertNull(DBUtils.findByLabel("big.bin"));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(big.exists());
    }

    // ---- helpers ----

    private void newPattern(int... dots) {
        // A plain Intent with no extras opens the screen in set mode, where two equal drawings
        // store the pattern.
        PatternActivity p = Robolectric.buildActivity(PatternActivity.class, new Intent(ctx, PatternActivity.class)).setup().get();
        draw(p, dots);
        draw(p, dots);
        assertFalse(AppSetting.getPattern(ctx).isEmpty());
    }

    /** The file picker's answer to the main screen (the add-file path): the file is encrypted into "root". */
    private static void addFile(ActivityMainNew2 main, File f) throws Exception {
        // Request code 1 with the picked file starts encryption into the vault.
        main.onActivityResult(1, Activity.RESULT_OK, picked(f));
        idleFor(700);
        // Done once a row with the file's name exists and Aes has stopped running.
        waitFor(() -> DBUtils.findByLabel(f.getName()) != null && !Aes.isCrypting());
    }

    /**
     * The lock, pattern and safe mode auth screens all show their prompt in R.id.lock_msg.
     */
    private static String msg(Activity a) {
        return text(a, R.id.lock_msg);
    }
}
