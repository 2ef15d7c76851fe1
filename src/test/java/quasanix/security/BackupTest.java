package quasanix.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import quasanix.security.application.AppSetting;
import quasanix.security.core.ProcessingTask;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.services.AppService;
import quasanix.security.views.activity.backup.BackupActivity;
import quasanix.security.views.activity.backup.RestoreActivity;
import quasanix.security.views.activity.backup.RestoreAuthActivity;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.setting.SettingActivity;

/** J15: files added on the main screen are backed up, wiped, and brought back by a restore with the backup's PIN. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context app = ApplicationProvider.getApplicationContext();

    @Test
    public void backupWipeRestoreBringsFilesAndSettingsBack() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sd, 100000, 90000, 90000);
        AppSetting.setMainTheme(app, "RED");
        AppSetting.setCacheEnable(app, true);
        AppSetting.setSwapCacheTime(app, 9);
        byte[] a = "first secret file".getBytes(), b = new byte[3000];
        Arrays.fill(b, (byte) 7);
        File fa = new File(sd, "a.txt"), fb = new File(sd, "b.bin");
        Files.write(fa.toPath(), a);
        Files.write(fb.toPath(), b);

        // 1. add both through the main screen's floating menu and file picker
        ActivityMainNew2 main = main();
        main.onRFACItemLabelClick(0, null);
        idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putStringArrayListExtra("paths",
                new ArrayList<>(Arrays.asList(fa.getPath(), fb.getPath())));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        waitFor(() -> DBUtils.countSFiles() == 2);
        assertEquals(2, listed(main));

        // 2. Settings -> BackupActivity -> "Back up now": a dated folder with every blob, db.sc, setting.sc, other.sc
        BackupActivity backup = backupScreen();
        RecyclerView backups = backup.findViewById(R.id.recycle);
        backup.findViewById(R.id.backup).performClick();
        waitFor(() -> count(backups) == 1);
        File dir = new File(sd, "quasanix.security/backup").listFiles()[0];
        assertTrue(dir.getName().matches("\\d{4}-\\d\\d-\\d\\d"));
        for (String name : new String[]{"db.sc", "setting.sc", "other.sc", AppSetting.getKMap(app) + ".sc"}) {
            assertTrue(name, new File(dir, name).exists());
        }
        for (SFile f : DBUtils.getAllFiles()) {
            assertTrue(new File(dir, f.getEncryptName() + ".sc").exists());
        }

        // 3. wipe private files, rows and settings, as on a new install with a new PIN
        for (String name : app.fileList()) {
            app.deleteFile(name);
        }
        DataSupport.deleteAll(SFile.class);
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().clear().commit();
        fa.delete();
        fb.delete();
        DBUtils.setPass("2468");
        main = main();
        assertEquals(0, listed(main));

        // 4. restore from the backup list with the backup's PIN; the new PIN is refused
        backup = backupScreen();
        Intent toAuth = tapRestore(backup);
        assertEquals(dir.getPath(), toAuth.getStringExtra("backupPath"));
        RestoreAuthActivity auth = auth(toAuth);
        type(auth, "2468");
        assertTrue(((TextView) auth.findViewById(R.id.lock_msg)).getText().toString().contains("incorrect"));
        assertEquals(null, shadowOf(auth).getNextStartedActivity());
        type(auth, "1357");
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), next.getComponent().getClassName());
        waitFor(restoreDone(next));

        // 5. both files list again and open to their original bytes; the settings are back
        assertEquals("RED", AppSetting.getMainTheme(app));
        assertTrue(AppSetting.isCacheEnable(app));
        assertEquals(9, AppSetting.getSwapCacheTime(app));
        main = main();
        assertEquals(2, listed(main));
        assertArrayEquals(a, open(main, "a.txt"));
        assertArrayEquals(b, open(main, "b.bin"));

        // restoring over files already there asks first, then skips them
        auth = auth(tapRestore(backup));
        type(auth, "1357");
        Dialog before = ShadowDialog.getLatestDialog();
        BooleanSupplier done = restoreDone(shadowOf(auth).getNextStartedActivity());
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        okDialog();
        waitFor(done);
        assertEquals(2, DBUtils.countSFiles());

        // three wrong PINs close the PIN screen and hold restoring off for 3 minutes; a damaged backup is refused
        auth = auth(tapRestore(backup));
        type(auth, "2468");
        type(auth, "2468");
        type(auth, "2468");
        assertTrue(auth.isFinishing());
        assertEquals("password incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(null, tapRestore(backup));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("wait 3 mins"));
        new File(dir, "other.sc").delete();
        assertTrue(Robolectric.buildActivity(RestoreAuthActivity.class, toAuth).setup().get().isFinishing());
        assertEquals("backup damaged", ShadowToast.getTextOfLatestToast());
    }

    private static RestoreAuthActivity auth(Intent toAuth) {
        RestoreAuthActivity auth = Robolectric.buildActivity(RestoreAuthActivity.class, toAuth).setup().get();
        shadowOf(auth).clearNextStartedActivities();
        return auth;
    }

    private static BooleanSupplier restoreDone(Intent toRestore) {
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, toRestore).setup().get();
        TextView last = restore.findViewById(R.id.info5);
        return () -> last.getText().toString().startsWith("done");
    }

    /** Taps restore on the one backup listed and confirms; returns the screen it started. */
    private static Intent tapRestore(BackupActivity backup) {
        RecyclerView list = backup.findViewById(R.id.recycle);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        shadowOf(backup).clearNextStartedActivities();
        list.getChildAt(0).findViewById(R.id.restore).performClick();
        okDialog();
        return shadowOf(backup).getNextStartedActivity();
    }

    /** The main screen (reached with the PIN 1357), with the AppService it binds to. */
    static ActivityMainNew2 main() throws Exception {
        if (DBUtils.getPass() == null) {
            DBUtils.setPass("1357");
        }
        Context app = ApplicationProvider.getApplicationContext();
        AppService service = Robolectric.buildService(AppService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppService.class), service.onBind(null));
        return Robolectric.buildActivity(ActivityMainNew2.class).setup().get();
    }

    private static BackupActivity backupScreen() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ripple(settings.findViewById(R.id.setting_activity_backup));
        Intent next = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(BackupActivity.class, next).setup().get();
    }

    private int listed(ActivityMainNew2 main) {
        RecyclerView list = main.findViewById(R.id.activity_main_gridview);
        return count(list);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps the file in the list, which decrypts it to private storage to be opened. */
    private byte[] open(ActivityMainNew2 main, String label) throws Exception {
        RecyclerView list = main.findViewById(R.id.activity_main_gridview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                row.findViewById(R.id.root).performClick();
            }
        }
        File plain = new File(app.getFilesDir(), label);
        waitFor(() -> plain.exists() && !ProcessingTask.isProcessing(label));
        return Files.readAllBytes(plain.toPath());
    }

    private static void okDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static void type(Activity activity, String pin) {
        ViewGroup keypad = activity.findViewById(R.id.pin_lock_view);
        for (char c : pin.toCharArray()) {
            click(keypad, String.valueOf(c));
        }
        idle();
    }

    private static void click(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
            } else if (v instanceof ViewGroup) {
                click((ViewGroup) v, text);
            }
        }
    }

    /** A RippleView runs its action when its ripple has been drawn to the end. */
    static void ripple(RippleView view) {
        view.animateRipple(1, 1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200; i++) {
            view.draw(canvas);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("timed out");
    }
}
