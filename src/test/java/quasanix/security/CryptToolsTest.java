/*
 * Drives the app's crypt tool screens under Robolectric: Morse and AES text encryption, encrypting
 * and decrypting a file from outside the vault, the pro-only zip and camouflage features, QR
 * generation, the progress option screen, the Morse codec itself, and the refusals for empty
 * fields. Each screen is built through start, which records its controller in started so that
 * tearDown can destroy whatever is still alive. File pickers are driven by building the picker
 * activity from the Intent the screen sent, clicking rows, and handing the picker's result back
 * with receiveResult. Input files are written under the external storage root sd, and outputs are
 * checked there too.
 */
package quasanix.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.security.TestSupport.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.Morse;
import quasanix.security.db.DBUtils;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.activity.camouflage.CalendarActivity;
import quasanix.security.views.activity.camouflage.CamouflageActivity;
import quasanix.security.views.activity.freeCrypt.FreeCryptActivity;
import quasanix.security.views.activity.freeCrypt.decrypt.DecryptStepActivity;
import quasanix.security.views.activity.freeCrypt.encrypt.EncryptStepActivity;
import quasanix.security.views.activity.lock.LockActivity;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.progress.ProgressActivity;
import quasanix.security.views.activity.progress.ProgressOptionActivity;
import quasanix.security.views.activity.qrcode.QrcodeActivity;
import quasanix.security.views.activity.setting.SettingActivity;
import quasanix.security.views.activity.stringCrypt.DecrypttFragment;
import quasanix.security.views.activity.stringCrypt.EncryptFragment;
import quasanix.security.views.activity.stringCrypt.StringCryptActivity;
import quasanix.security.views.activity.zip.ZipActivity2;
import quasanix.security.views.buy.ProActivity;

/** Text encryption, outside-file crypt, zip, camouflage, QR and progress screens. */
@RunWith(RobolectricTestRunner.class)
public class CryptToolsTest {

    /**
     * Application context used for the clipboard, string resources, the package manager and the
     * cache directory.
     */
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * External storage root; the paths in the toasts are relative to it, e.g.
     * "/quasanix.security/encryptedFiles/…" resolves to sd/quasanix.security/encryptedFiles.
     */
    private final File sd = Environment.getExternalStorageDirectory();

    /**
     * Every controller built by start, in creation order; destroy and tearDown both walk this
     * list.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        reset();
    }

    @After
    public void tearDown() {
        // Controllers already ended by destroy remain in the list, so the isDestroyed check keeps
        // an activity from going through destroy a second time.
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) c.destroy();
        }
    }

    @Test
    public void textEncryptionMorseAndAesRoundTrip() {
        // Both fragments live in one activity and use the same ids (R.id.input, R.id.result), so
        // each lookup below goes through the fragment's own root view to reach the right field.
        StringCryptActivity activity = start(StringCryptActivity.class, null);
        View enc = fragment(activity, EncryptFragment.class), dec = fragment(activity, DecrypttFragment.class);

        // Spinner position 0, the default, is Morse: letters are separated by a space and words by
        // " / ", so "SOS me" becomes "... --- ... / -- .".
        type(enc, R.id.input, "SOS me");
        enc.findViewById(R.id.view_refresh).performClick();
        assertEquals("... --- ... / -- .", text(enc, R.id.result));
        // The copy button puts the result on the system clipboard; reading it back and feeding it
        // to the decrypt side checks the copy path as well as the codec.
        enc.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("... --- ... / -- .", copied);
        type(dec, R.id.input, copied);
        dec.findViewById(R.id.view_refresh).performClick();
        // Morse has no case, so the lowercase "me" comes back as "ME".
        assertEquals("SOS ME", text(dec, R.id.result));

        // Position 1 switches both fragments to AES, where the pass field is used alongside the
        // input.
        choose(enc, 1);
        choose(dec, 1);
        type(enc, R.id.input, "top secret");
        type(enc, R.id.pass, "pw");
        enc.findViewById(R.id.view_refresh).performClick();
        String cipher = text(enc, R.id.result);
        // The ciphertext must be non-empty and must not show the plaintext word.
        assertFalse(cipher.isEmpty() || cipher.contains("secret"));
        type(dec, R.id.input, cipher);
        type(dec, R.id.pass, "pw");
        dec.findViewById(R.id.view_refresh).performClick();
        assertEquals("top secret", text(dec, R.id.result));
    }

    @Test
    public void freeCryptEncryptsAndDecryptsAnOutsideFile() throws Exception {
        // Starting from a stopped Aes checks that the step screens still encrypt after an earlier
        // run was cut off.
        Aes.stop(); // what Back during a vault encryption leaves behind
        // "outside file " is 13 characters, so 300 repeats make 3900 bytes.
        File src = write("tour.schedule.txt", "outside file ".repeat(300));
        FreeCryptActivity free = start(FreeCryptActivity.class, null);
        tap(free.findViewById(R.id.encrypt));
        // The free crypt screen only launches the step screen; the test builds that screen itself
        // from the sent Intent.
        Intent next = shadowOf(free).getNextStartedActivity();
        EncryptStepActivity e = start(EncryptStepActivity.class, next);
        pick(e, src);
        button(e, "Next").performClick();
        type(e.getWindow().getDecorView(), R.id.pass, "right");
        button(e, "Complete").performClick();
        // The encrypted copy keeps the full original name and gets ".sc" appended.
        File sc = new File(sd, "quasanix.security/encryptedFiles/tour.schedule.txt.sc");
        waitFor(e::isFinishing);
        assertTrue(ShadowToast.showedToast("File path : /quasanix.security/encryptedFiles/tour.schedule.txt.sc"));
        // 3900 is 243 full 16-byte blocks plus 12 bytes; block padding fills the last block,
        // giving 244 × 16 = 3904.
        assertEquals(3904, sc.length()); // 3900 bytes, AES-padded
        // ISO-8859-1 maps every byte to one char, so contains() scans the raw bytes for the
        // plaintext.
        assertFalse(new String(Files.readAllBytes(sc.toPath()), StandardCharsets.ISO_8859_1).contains("outside"));
        destroy(e);

        tap(free.findViewById(R.id.decrypt));
        DecryptStepActivity d = start(DecryptStepActivity.class, shadowOf(free).getNextStartedActivity());
        pick(d, sc);
        button(d, "Next").performClick();
        // A wrong password only shows the toast; the screen stays open, so the right password can
        // be typed again on the same step.
        type(d.getWindow().getDecorView(), R.id.pass, "wrong");
        button(d, "Complete").performClick();
        waitFor(() -> ShadowToast.showedToast("Password incorrect or file damaged."));
        type(d.getWindow().getDecorView(), R.id.pass, "right");
        button(d, "Complete").performClick();
        waitFor(d::isFinishing);
        assertTrue(ShadowToast.showedToast("File path : /quasanix.security/decryptedFiles."));
        // Decryption drops the ".sc" suffix into decryptedFiles, and the bytes must equal the
        // source exactly.
        assertArrayEquals(Files.readAllBytes(src.toPath()),
                Files.readAllBytes(new File(sd, "quasanix.security/decryptedFiles/tour.schedule.txt").toPath()));
        destroy(d);
        // Destroying the step screen must also unregister it from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(d));
    }

    @Test
    public void zipIsProOnlyAndWritesAnAesZip() throws Exception {
        // A stored PIN and the bound app service let the main screen come up for the test.
        DBUtils.setPass("1234"); // the PIN that leads to the main screen, and the service it binds
        bindAppService();
        ActivityMainNew2 main = start(ActivityMainNew2.class, null);
        // Floating menu item 4 opens zip; without pro it shows a dialog, and its OK leads to
        // ProActivity instead.
        fabItem(main, 4);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        okDialog();
        assertStarted(main, ProActivity.class);

        makePro();
        fabItem(main, 4);
        Intent next = shadowOf(main).getNextStartedActivity();
        ZipActivity2 zip = start(ZipActivity2.class, next);
        // The files go straight under sd, so they are the rows the picker lists at its starting
        // folder.
        write("a.txt", "first file");
        write("b.txt", "second file");
        type(zip.getWindow().getDecorView(), R.id.password, "zpass");
        type(zip.getWindow().getDecorView(), R.id.filename, "docs");
        button(zip, "Next").performClick();
        zip.findViewById(R.id.add_file).performClick();
        Intent req = shadowOf(zip).getNextStartedActivity();
        Activity picker = start(LFilePickerActivity.class, req);
        // row looks each file up by name, so clicking both adds two entries to the selection
        // before OK.
        shadowOf(list(picker)).performItemClick(row(picker, "a.txt"));
        shadowOf(list(picker)).performItemClick(row(picker, "b.txt"));
        button(picker, "OK").performClick();
        // The picker's result Intent is handed back under the same request Intent zip sent.
        shadowOf(zip).receiveResult(req, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        button(zip, "Complete").performClick();
        assertStarted(zip, ProgressActivity.class);
        // String resource t125 is the toast the test waits for once the zip job is done.
        waitFor(() -> ShadowToast.showedToast(ctx.getString(R.string.t125)));

        // The archive is named after the filename field ("docs") and written to the zip folder
        // under sd.
        ZipFile zf = new ZipFile(new File(sd, "quasanix.security/zip/docs.zip"));
        assertTrue(zf.isEncrypted());
        assertEquals(2, zf.getFileHeaders().size());
        // Zip4j reports the entry's encryption method; the first header must use AES rather than
        // standard zip encryption.
        assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) zf.getFileHeaders().get(0)).getEncryptionMethod());
        zf.setPassword("zpass");
        File out = new File(ctx.getCacheDir(), "unzipped");
        zf.extractAll(out.getPath());
        // Extracting with the zip password checks that the second picked file survived intact.
        assertEquals("second file", read(new File(out, "b.txt")));

        // a picked file gone before the next Complete: the user is told and the progress screen closes
        new File(sd, "a.txt").delete();
        // The same zip screen still holds the earlier picks, so this Complete tries to read the
        // a.txt that was just deleted.
        button(zip, "Complete").performClick();
        // assertStarted returns the Intent it matched, which is used to build the progress screen
        // that must react to the failure.
        ProgressActivity progress = start(ProgressActivity.class, assertStarted(zip, ProgressActivity.class));
        waitFor(progress::isFinishing);
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.t_error)));
        destroy(zip);
        // As with the decrypt step, destroying the zip screen must leave it unregistered from
        // EventBus.
        assertFalse(EventBus.getDefault().isRegistered(zip));
    }

    @Test
    public void camouflageIsProOnlyAndSwitchesToTheCalendar() {
        SettingActivity settings = start(SettingActivity.class, null);
        tap(settings.findViewById(R.id.setting_activity_camouflage));
        Intent next = assertStarted(settings, CamouflageActivity.class);
        CamouflageActivity cam = start(CamouflageActivity.class, next);
        PackageManager pm = ctx.getPackageManager();
        // Components are looked up by name; the test treats the "calendar" and "normal" entries as
        // the two launcher faces it switches between.
        ComponentName calendar = new ComponentName(ctx, "quasanix.security.views.activity.calendar");
        Switch toggle = cam.findViewById(R.id.camouflage_enable);
        // Without pro, the switch neither sets the camouflage flag nor enables the calendar
        // component; its dialog's OK leads to ProActivity.
        toggle.performClick();
        assertFalse(AppSetting.isCamouflage(ctx));
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calendar));
        okDialog();
        assertStarted(cam, ProActivity.class);

        makePro();
        // A fresh screen is built after makePro, from the same Intent as before.
        cam = start(CamouflageActivity.class, next);
        ((Switch) cam.findViewById(R.id.camouflage_enable)).performClick();
        assertTrue(AppSetting.isCamouflage(ctx));
        // With pro, the switch enables the calendar component and disables the normal one, so only
        // one of the two stays enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calendar));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(ctx, "quasanix.security.views.activity.normal")));

        CalendarActivity cal = start(CalendarActivity.class, null);
        Toolbar bar = cal.findViewById(R.id.toolbar);
        // The search action must show the search view before anything can be typed into it.
        bar.getMenu().performIdentifierAction(R.id.action_search, 0);
        View search = cal.findViewById(R.id.search_view);
        assertTrue(search.isShown());
        // Id 0 makes type use the first shown EditText, which here is inside the search view.
        type(search, 0, "1313");
        // "1313" typed into the calendar search opens text encryption, while "1212" opens the lock
        // screen and finishes the calendar.
        assertStarted(cal, StringCryptActivity.class);
        type(search, 0, "1212");
        assertStarted(cal, LockActivity.class);
        assertTrue(cal.isFinishing());
    }

    @Test
    public void qrCodeAndProgressOptionScreensWork() throws Exception {
        QrcodeActivity qr = start(QrcodeActivity.class, null);
        type(qr.getWindow().getDecorView(), R.id.input, "hello qr");
        qr.findViewById(R.id.grenrate).performClick();
        // The generated image is read back as pixels and decoded with ZXing, so the test checks
        // the QR content rather than just the presence of an image.
        Bitmap bmp = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        RGBLuminanceSource lum = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px);
        assertEquals("hello qr", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(lum))).getText());

        ProgressOptionActivity opt = start(ProgressOptionActivity.class, null);
        // "Run in background" only needs to close the option screen.
        opt.findViewById(R.id.run_in_back).performClick();
        assertTrue(opt.isFinishing());
    }

    @Test
    public void morseRoundTripKeepsEveryCharacter() {
        // The text mixes punctuation, digits, quotes, an accented letter, a symbol and an emoji,
        // and it must come back unchanged.
        String text = "HELLO, WORLD! 1/2 = 0.5 @ \"Q\" CAFé ✓ 😀 #";
        String morse = Morse.string2Morse(text);
        // "," encodes as "--..--" and a space as " / ", as the prefix shows.
        assertTrue(morse.startsWith(".... . .-.. .-.. --- --..-- / .-- "));
        assertEquals(text, Morse.morse2String(morse));
        // Leading, trailing and repeated spaces between codes are ignored when decoding.
        assertEquals("SOS", Morse.morse2String("  ...   ---  ... "));
        // Lowercase input is encoded as uppercase, so "abc" comes back as "ABC".
        assertEquals("ABC", Morse.morse2String(Morse.string2Morse("abc")));
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        StringCryptActivity sc = start(StringCryptActivity.class, null);
        View enc = fragment(sc, EncryptFragment.class);
        // Refreshing with an empty input leaves the result empty.
        enc.findViewById(R.id.view_refresh).performClick();
        assertEquals("", text(enc, R.id.result));

        // a decrypt left with a password typed does not count for the next screen
        DecryptStepActivity old = start(DecryptStepActivity.class, null);
        button(old, "Next").performClick();
        type(old.getWindow().getDecorView(), R.id.pass, "old");
        destroy(old);
        // A fresh encrypt step must not pick up the password typed in the destroyed decrypt
        // screen, so Complete below reports the missing file first and then the empty password.
        EncryptStepActivity e = start(EncryptStepActivity.class, null);
        button(e, "Next").performClick();
        button(e, "Complete").performClick();
        assertTrue(ShadowToast.showedToast("No file selected."));
        // Back returns from the password step to the file step so a file can be picked.
        button(e, "Back").performClick();
        pick(e, write("p.txt", "x"));
        button(e, "Next").performClick();
        button(e, "Complete").performClick();
        assertTrue(ShadowToast.showedToast("Password is empty."));
        // No output file is written when the password is empty.
        assertFalse(new File(sd, "quasanix.security/encryptedFiles/p.txt.sc").exists());

        // The password typed here is lost with this screen; the new screen below gets only a
        // filename.
        ZipActivity2 zip = start(ZipActivity2.class, null);
        type(zip.getWindow().getDecorView(), R.id.password, "old");
        destroy(zip);
        zip = start(ZipActivity2.class, null);
        type(zip.getWindow().getDecorView(), R.id.filename, "n");
        button(zip, "Next").performClick();
        button(zip, "Complete").performClick();
        // String resource t126 is the refusal toast for a missing password, and no progress screen
        // is started.
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.t126)));
        assertNull(shadowOf(zip).getNextStartedActivity());
    }

    // --- helpers ---

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Matches the activity by identity; its controller stays in started, and tearDown skips it
     * because it is already destroyed.
     */
    private void destroy(Activity a) {
        for (ActivityController<?> c : started) {
            if (c.get() == a) c.destroy();
        }
    }

    private void makePro() {
        // Adds an owned purchase with id "pro_1_m" and runs checkPurchases, then confirms that
        // VersionUtils now reports pro.
        BillingClient.OWNED_PURCHASES.add(new Purchase("pro_1_m", System.currentTimeMillis()));
        checkPurchases();
        assertTrue(VersionUtils.checkPro(ctx));
    }

    /** Chooses file f through the single-file picker the visible step starts. */
    private void pick(FragmentActivity a, File f) {
        // Tapping choose makes the screen send its picker request, which the test reads back to
        // build the picker.
        tap(a.findViewById(R.id.choose));
        Intent req = shadowOf(a).getNextStartedActivity();
        Activity picker = start(FilePickerActivity.class, req);
        // The path relative to the storage root is clicked one segment at a time, e.g. "a/b.txt"
        // opens folder "a" and then picks "b.txt"; f must lie under external storage.
        String rel = Environment.getExternalStorageDirectory().toPath().relativize(f.toPath()).toString();
        for (String part : rel.split("/")) shadowOf(list(picker)).performItemClick(row(picker, part));
        // The picker's own result code is forwarded, so a cancelled picker reaches the screen as a
        // cancel.
        shadowOf(a).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets work posted by the result handler run before the test reads the screen.
        idle();
    }

    private static ListView list(Activity a) {
        // Picks the first ListView that is shown, so lists hidden in other parts of the window are
        // skipped.
        return (ListView) find(a.getWindow().getDecorView(), v -> v instanceof ListView && v.isShown());
    }

    /**
     * Returns the position whose File name matches exactly, or -1 when no row matches; it assumes
     * every item is a File.
     */
    private static int row(Activity a, String name) {
        ListView list = list(a);
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    /** Taps the floating menu's label at position, opening the menu first when it is closed. */
    private static void fabItem(Activity main, int position) {
        // At most two passes: if the label is already shown it is clicked, otherwise the main
        // button is clicked to open the menu and the loop looks again.
        for (int i = 0; i < 2; i++) {
            View label = find(main.getWindow().getDecorView(),
                    v -> v.isShown() && v.getId() == com.wangjie.rapidfloatingactionbutton.R.id.rfab__content_label_list_label_tv
                            && Integer.valueOf(position).equals(v.getTag(com.wangjie.rapidfloatingactionbutton.R.id.rfab__id_content_label_list_item_position)));
            (label != null ? label : main.findViewById(R.id.activity_main_rfab)).performClick();
            idle();
            if (label != null) return;
        }
        // Reached when the label is still missing after the menu was opened.
        throw new AssertionError("menu item " + position);
    }

    private static void choose(View root, int position) {
        // Opens the mode spinner inside root; its list shows in the latest ListPopupWindow, whose
        // item at position is clicked.
        root.findViewById(R.id.activity_string_encypt_nice_spinner).performClick();
        shadowOf(ShadowListPopupWindow.getLatestListPopupWindow().getListView()).performItemClick(position);
    }

    private static View fragment(FragmentActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of that type that is attached; a missing one fails the
            // test with the type's simple name.
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Types into the field with that id (0: the first field) among the shown views. */
    private static void type(View root, int id, String s) {
        ((EditText) find(root, v -> v instanceof EditText && v.isShown() && (id == 0 || v.getId() == id))).setText(s);
        idle();
    }

    private static Button button(Activity a, String label) {
        // Matches on the exact label text among shown buttons, so "Next" on a hidden step is not
        // found.
        return (Button) find(a.getWindow().getDecorView(), v -> v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(label));
    }
}
