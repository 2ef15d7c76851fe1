package quasanix.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.security.TestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.crypto.spec.SecretKeySpec;

import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.ProcessingTask;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.utils.DateUtils;
import quasanix.security.views.activity.backup.BackupActivity;
import quasanix.security.views.activity.backup.RestoreActivity;
import quasanix.security.views.activity.backup.RestoreAuthActivity;
import quasanix.security.views.activity.main.ActivityMainNew2;

/** Files added on the main screen are backed up, wiped, and brought back by a restore with the backup's PIN. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void fresh() throws Exception {
        reset();
    }

    @Test
    public void backupWipeRestoreBringsFilesAndSettingsBack() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sd, 100000, 90000, 90000);
        AppSetting.setMainTheme(app, "RED");
        AppSetting.setCacheEnable(app, true);
        AppSetting.setSwapCacheTime(app, 9);
        byte[] a = "first secret file".getBytes(), b = new byte[3000];
        Arrays.fill(b, (byte) 7);
        File fa = write("a.txt", a), fb = write("b.bin", b);

        // 1. add both through the main screen's floating menu and file picker (the PIN is 1357)
        DBUtils.setPass("1357");
        ActivityMainNew2 main = main();
        main.onRFACItemLabelClick(0, null);
        idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked(fa, fb));
        RecyclerView files = main.findViewById(R.id.activity_main_gridview);
        waitFor(() -> DBUtils.countSFiles() == 2 && count(files) == 2); // the list refreshes on the event sent after the rows

        // a plain file where the backup folder or today's folder belongs: the screen opens, each backup says it failed
        File root = new File(sd, "quasanix.security/backup"), day = new File(root, DateUtils.long2StringNoHour2(System.currentTimeMillis()));
        root.getParentFile().mkdirs();
        assertTrue(root.createNewFile());
        BackupActivity backup = backupScreen();
        View button = backup.findViewById(R.id.backup);
        for (File stray : new File[]{root, day}) {
            stray.getParentFile().mkdirs();
            stray.createNewFile();
            ShadowToast.reset();
            assertTrue(button.performClick());
            waitFor(() -> ShadowToast.showedToast(app.getString(R.string.t_error)));
            stray.delete();
        }

        // 2. Settings -> BackupActivity -> "Back up now": a dated folder with every blob, db.sc, setting.sc, other.sc
        RecyclerView backups = backup.findViewById(R.id.recycle);
        button.performClick();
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
        typePin(auth, "2468");
        assertTrue(text(auth, R.id.lock_msg).contains("incorrect"));
        assertEquals(null, shadowOf(auth).getNextStartedActivity());
        Aes.stop(); // as after an encryption stopped by Back or Home in this process
        typePin(auth, "1357");
        waitFor(restoreDone(assertStarted(auth, RestoreActivity.class)));

        // 5. both files list again and open to their original bytes; the settings are back
        assertEquals("RED", AppSetting.getMainTheme(app));
        assertTrue(AppSetting.isCacheEnable(app));
        assertEquals(9, AppSetting.getSwapCacheTime(app));
        main = main();
        assertEquals(2, listed(main));
        assertArrayEquals(a, openFile(main, "a.txt"));
        assertArrayEquals(b, openFile(main, "b.bin"));
        try { // a damaged blob fails its restore instead of giving an empty file
            Aes.restoreDecrypt(write("damaged.sc", "not a whole block"), new File(sd, "damaged"), new SecretKeySpec(new byte[16], "AES"));
            fail("a damaged blob must not restore");
        } catch (IOException expected) {
        }

        // restoring over files already there asks first, then skips them
        auth = auth(tapRestore(backup));
        typePin(auth, "1357");
        Dialog before = ShadowDialog.getLatestDialog();
        Supplier<Boolean> done = restoreDone(shadowOf(auth).getNextStartedActivity());
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        okDialog();
        waitFor(done);
        assertEquals(2, DBUtils.countSFiles());

        // three wrong PINs close the PIN screen and hold restoring off for 3 minutes; a damaged backup is refused
        auth = auth(tapRestore(backup));
        typePin(auth, "2468");
        typePin(auth, "2468");
        typePin(auth, "2468");
        assertTrue(auth.isFinishing());
        assertEquals("password incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(null, tapRestore(backup));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("wait 3 mins"));
        new File(dir, "other.sc").delete();
        assertTrue(Robolectric.buildActivity(RestoreAuthActivity.class, toAuth).setup().get().isFinishing());
        assertEquals("backup damaged", ShadowToast.getTextOfLatestToast());

        // a closed backup screen leaves the event bus
        ActivityController<BackupActivity> closed = Robolectric.buildActivity(BackupActivity.class).setup().destroy();
        assertFalse(EventBus.getDefault().isRegistered(closed.get()));
    }

    private static RestoreAuthActivity auth(Intent toAuth) {
        RestoreAuthActivity auth = Robolectric.buildActivity(RestoreAuthActivity.class, toAuth).setup().get();
        shadowOf(auth).clearNextStartedActivities();
        return auth;
    }

    private static Supplier<Boolean> restoreDone(Intent toRestore) {
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, toRestore).setup().get();
        TextView last = restore.findViewById(R.id.info5);
        return () -> last.getText().toString().startsWith("done");
    }

    /** Taps restore on the one backup listed and confirms; returns the screen it started. */
    private static Intent tapRestore(BackupActivity backup) {
        RecyclerView list = backup.findViewById(R.id.recycle);
        layout(list);
        shadowOf(backup).clearNextStartedActivities();
        list.getChildAt(0).findViewById(R.id.restore).performClick();
        okDialog();
        return shadowOf(backup).getNextStartedActivity();
    }

    private static BackupActivity backupScreen() {
        return open(settings(), R.id.setting_activity_backup, BackupActivity.class);
    }

    private int listed(ActivityMainNew2 main) {
        RecyclerView list = main.findViewById(R.id.activity_main_gridview);
        return count(list);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps the file in the list, which decrypts it to private storage to be opened. */
    private byte[] openFile(ActivityMainNew2 main, String label) throws Exception {
        RecyclerView list = main.findViewById(R.id.activity_main_gridview);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(text(row, R.id.label))) {
                row.findViewById(R.id.root).performClick();
            }
        }
        File plain = new File(app.getFilesDir(), label);
        waitFor(() -> plain.exists() && !ProcessingTask.isProcessing(label));
        return Files.readAllBytes(plain.toPath());
    }
}
