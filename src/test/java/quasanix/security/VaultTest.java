/*
 * Exercises the vault end to end under Robolectric: adding picked or shared files, browsing
 * folders, opening decrypted copies, the long-press file menu, new folders, search, the type tabs,
 * and the DBUtils queries and Aes formats underneath. The tests share helpers. unlocked() sets the
 * state a first start leaves, and main() builds the main screen. store() encrypts an outside file
 * through Aes and waits for its database row, while plain() decrypts a private blob to check
 * content. started() drains started intents, and rows()/row() read the main RecyclerView.
 * Encryption runs in the background, so results are awaited with waitFor, which alternates looper
 * idling with real sleeps. Every test starts from reset().
 */
package quasanix.security;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.security.TestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.crypto.spec.SecretKeySpec;

import quasanix.security.application.AppSetting;
import quasanix.security.application.Global;
import quasanix.security.core.Aes;
import quasanix.security.core.ProcessingTask;
import quasanix.security.core.KeyManager;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.services.AppService;
import quasanix.security.views.CustomView.BottomPopMenu;
import quasanix.security.views.activity.FileDetail;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.shareReceiver.shareReceiverActivity;

/** The vault: add, browse and open, file menu, new folder, search, share in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /**
     * JUnit builds a new instance for each test method, so both fields are read afresh from the
     * application Robolectric renews per test.
     */
    private final Context c = ApplicationProvider.getApplicationContext();
    private final File sd = Environment.getExternalStorageDirectory();

    @Before
    public void fresh() throws Exception {
        reset();
    }

    @Test
    public void addFilesEncryptsPickedFilesIntoCurrentFolder() throws Exception {
        // The PIN and AES key must exist before any encryption; main() alone does not make them.
        unlocked();
        File png = new File(sd, "p.png");
        // 256 px, the thumbnail size: the host bitmaps need no scaling
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", png);
        File txt = write("t.txt", "hello");
        ActivityMainNew2 a = main();
        // Clicks the floating-menu item labelled by R.string.t82; started() then skips any other
        // intents until the file picker's.
        Intent pick = fab(a, R.string.t82, () -> started(LFilePickerActivity.class.getName()));
        // The picker is started with a limit of three picks.
        assertEquals(3, pick.getIntExtra("maxNum", 0));
        // Delivers the picker's result to onActivityResult, with the two paths in the "paths"
        // extra.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked(png, txt));
        // A confirmation dialog appears only after the result is handled, so the test waits for it
        // and then presses OK.
        waitFor(ShadowDialog::getLatestDialog);
        okDialog();
        // The originals are gone once the encryption finishes.
        assertFalse(png.exists() || txt.exists());
        SFile p = DBUtils.findFileByPath("root/p.png"), t = DBUtils.findFileByPath("root/t.txt");
        assertEquals("p.png", p.getLabel());
        // Only the picture gets a thumbnail file under the private files dir; the text file's
        // thumbnail stays null.
        assertTrue(new File(c.getFilesDir(), p.getThumbnail()).length() > 0);
        assertNull(t.getThumbnail());
        // The stored blob is the encrypted name plus ".sc" in the files dir, and under the vault
        // key it decrypts to the original text.
        assertEquals("hello", plain(t.getEncryptName() + ".sc"));
        assertEquals(asList("p.png", "t.txt"), rows(a));

        // a picked name already in the vault is dropped with a warning
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked(write("t.txt", "again")));
        // The duplicate is refused with a toast of the R.string.t207 text followed by " : t.txt".
        assertTrue(ShadowToast.showedToast(a.getString(R.string.t207) + " : t.txt"));
        // One second of looper time lets any queued work finish, so the count would show a second
        // t.txt if one had been stored.
        idleFor(1000);
        assertEquals(2, DBUtils.countSFiles());

        // the system picker's file goes in as well
        EventHelper.sendEvent(Actions.SYSTEM_EXPLORE);
        shadowOf(a).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write("g.txt", "got"))));
        assertEquals("got", plain(waitFor(() -> DBUtils.findFileByPath("root/g.txt")).getEncryptName() + ".sc"));

        // a full vault opens no picker
        AppSetting.setStroageSize(c, "1");
        assertNull(fab(a, R.string.t82, () -> started(LFilePickerActivity.class.getName())));
        assertTrue(ShadowToast.showedToast("storage is used up"));
    }

    @Test
    public void folderTapEntersItAndFileTapOpensDecryptedCopy() throws Exception {
        unlocked();
        DBUtils.newFolder("root/docs", "docs");
        store("root/docs/n.txt", "note");
        // 14 characters times 300 is 4200 bytes, so this decryption reports progress before it
        // ends and can be stopped midway.
        String note = "a longer note\n".repeat(300);
        store("root/docs/long.txt", note);
        ActivityMainNew2 a = main();
        // A tap on a folder row makes it the current path; idling lets the list rebind to its
        // children.
        row(a, "docs").performClick();
        idle();
        assertEquals(asList("n.txt", "long.txt"), rows(a));
        row(a, "n.txt").performClick();
        // The decrypted copy is written to the files dir under its label and handed to the viewer
        // through the FileProvider authority.
        Intent view = waitFor(() -> started(Intent.ACTION_VIEW));
        File copy = new File(c.getFilesDir(), "n.txt");
        assertEquals(FileProvider.getUriForFile(c, "quasanix.security.fileProvider", copy), view.getData());
        assertEquals("note", read(copy));

        // Back stops a decryption; the next tap opens the whole file, not the stopped copy
        EventBus.getDefault().register(this);
        row(a, "long.txt").performClick();
        // Waits until the stop happened and the task no longer counts as processing, so the second
        // tap starts a fresh decryption.
        waitFor(() -> stopped && !ProcessingTask.isProcessing("long.txt"));
        EventBus.getDefault().unregister(this);
        row(a, "long.txt").performClick();
        waitFor(() -> started(Intent.ACTION_VIEW));
        // The whole text arrives, so the partial copy left by the stop was not reused.
        assertEquals(note, read(new File(c.getFilesDir(), "long.txt")));
        // Back inside a folder returns to its parent instead of leaving the screen.
        a.onBackPressed();
        assertEquals(asList("docs"), rows(a));
    }

    @Test
    public void fileMenuDetailsShareDecryptRenameAndDelete() throws Exception {
        unlocked();
        DBUtils.newFolder("root/docs", "docs");
        SFile inDocs = store("root/docs/d.txt", "deep");
        store("root/m.txt", "menu");
        ActivityMainNew2 a = main();
        // A long click starts the BottomPopMenu activity for the row. Its intent is kept so a
        // fresh menu can be built from it for each action.
        row(a, "m.txt").performLongClick();
        Intent menu = started(BottomPopMenu.class.getName());
        tap(Robolectric.buildActivity(BottomPopMenu.class, menu).setup().get().findViewById(R.id.bottom_pop_menu_detail));
        FileDetail detail = Robolectric.buildActivity(FileDetail.class, started(FileDetail.class.getName())).setup().get();
        // 4B is the byte length of "menu".
        assertEquals("root/m.txt 4B txt", text(detail, R.id.file_detail_path) + " " + text(detail, R.id.file_detail_size)
                + " " + text(detail, R.id.file_detail_type));

        // A second menu built from the same intent, since tapping detail used the first.
        BottomPopMenu m = Robolectric.buildActivity(BottomPopMenu.class, menu).setup().get();
        tap(m.findViewById(R.id.bottom_pop_menu_share));
        // Share wraps an ACTION_SEND in a chooser; its stream is the decrypted copy in the files
        // dir.
        Intent send = waitFor(() -> started(Intent.ACTION_CHOOSER)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FileProvider.getUriForFile(c, "quasanix.security.fileProvider", new File(c.getFilesDir(), "m.txt")), shared);
        tap(m.findViewById(R.id.bottom_pop_menu_decrypt));
        // Until the storage state is set to mounted, decrypt only reports the toast; afterwards it
        // writes under quasanix.security on external storage.
        waitFor(() -> ShadowToast.showedToast("Sdcard not found."));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(m.findViewById(R.id.bottom_pop_menu_decrypt));
        waitFor(() -> ShadowToast.showedToast("Your file has decrypted to /quasanix.security."));
        assertEquals("menu", read(new File(sd, "quasanix.security/m.txt")));
        tap(m.findViewById(R.id.bottom_pop_menu_rename));
        // The typed name has no extension, and the label becomes n.txt, so rename keeps the old
        // extension.
        answer("n");
        assertEquals("n.txt", DBUtils.findFileByPath("root/n.txt").getLabel());
        assertEquals(asList("docs", "n.txt"), rows(a));
        row(a, "n.txt").performLongClick();
        tap(Robolectric.buildActivity(BottomPopMenu.class, started(BottomPopMenu.class.getName())).setup().get()
                .findViewById(R.id.bottom_pop_menu_rename));
        answer(null); // OK without typing: the earlier name is not taken again
        assertTrue(ShadowToast.showedToast(a.getString(R.string.t170)));
        assertEquals(asList("docs", "n.txt"), rows(a));

        // a long press on a folder opens its menu without entering it; delete takes its files along
        longPress(row(a, "docs"));
        tap(Robolectric.buildActivity(BottomPopMenu.class, started(BottomPopMenu.class.getName())).setup().get()
                .findViewById(R.id.bottom_pop_menu_delete));
        // Confirms the delete dialog.
        okDialog();
        assertTrue(ShadowToast.showedToast("Deleted docs."));
        assertEquals(asList("n.txt"), rows(a));
        assertNull(DBUtils.findFileByPath("root/docs/d.txt"));
        // Deleting the folder removed the nested file's row and its encrypted blob too.
        assertFalse(new File(c.getFilesDir(), inDocs.getEncryptName() + ".sc").exists());
    }

    @Test
    public void newFolderFromFloatingMenuGoesUnderCurrentPath() throws Exception {
        unlocked();
        ActivityMainNew2 a = main();
        // "docs" at root, "docs" again (refused), no name (warned), then "docs" inside docs
        String[] names = {"docs", "docs", null, "docs"};
        for (int i = 0; i < names.length; i++) {
            // Only the fourth name is given inside docs, so that folder is made under root/docs.
            if (i == 3) {
                row(a, "docs").performClick();
            }
            // The t83 item opens the name dialog and starts no activity, so there is nothing to
            // return.
            fab(a, R.string.t83, () -> null);
            answer(names[i]);
        }
        // The second "docs" at root is refused with this toast; the empty name gets the
        // R.string.t170 one.
        assertTrue(ShadowToast.showedToast("Folder exits."));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.t170)));
        assertFalse(DBUtils.findFileByPath("root/docs").isFile());
        assertEquals("docs", DBUtils.findFileByPath("root/docs/docs").getLabel());
        // Only two folders were made; the refused and empty answers added no rows.
        assertEquals(2, DBUtils.countSFiles());
        // The screen is still inside root/docs, whose only child is the inner docs.
        assertEquals(asList("docs"), rows(a));
    }

    @Test
    public void searchSuggestsStoredNamesAndOpensThePickedOne() throws Exception {
        unlocked();
        store("root/s1.txt", "one");
        SFile gone = store("root/s2.txt", "two");
        ActivityMainNew2 a = main();
        store("root/s3.txt", "three"); // stored after the main screen was built
        a.findViewById(R.id.action_search).performClick();
        EditText query = (EditText) find(a.findViewById(R.id.search_view), v -> v instanceof EditText);
        // Typing fills the suggestions from the database at query time, so s3 is listed though it
        // was stored after the screen was built.
        query.setText("s");
        ListView list = (ListView) find(a.findViewById(R.id.search_view), v -> v instanceof ListView);
        assertEquals(3, list.getAdapter().getCount());
        // The first suggestion is s1.txt; picking it decrypts and opens it like a row tap.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> started(Intent.ACTION_VIEW));
        assertEquals("one", read(new File(c.getFilesDir(), "s1.txt")));

        // a submitted query lists the matching files in the main list; an empty one brings the folder back
        for (String q : asList("s3", "")) {
            a.findViewById(R.id.action_search).performClick();
            query.setText(q);
            // Submitting with the search key lists matches in the main list; an empty query
            // restores the current folder's rows.
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idle();
            assertEquals(q.isEmpty() ? asList("s1.txt", "s2.txt", "s3.txt") : asList("s3.txt"), rows(a));
        }
        // s2 leaves the database while the suggestion list still shows it.
        DBUtils.delFile(gone.getPath(), gone.getLabel(), c);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(ShadowToast.showedToast("this file is deleted"));
    }

    @Test
    public void sharedFilesAreEncryptedIntoRoot() throws Exception {
        unlocked();
        ArrayList<Uri> uris = new ArrayList<>(asList(Uri.fromFile(write("x.txt", "xx")), Uri.fromFile(write("y.txt", "yy"))));
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent one = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write("z.txt", "zz")));
        for (Intent share : asList(many, one)) {
            // Resolving the implicit intent checks that the manifest routes both SEND and
            // SEND_MULTIPLE of text/plain to the receiver.
            String target = c.getPackageManager().resolveActivity(share, 0).activityInfo.name;
            assertEquals(shareReceiverActivity.class.getName(), target);
            Activity s = Robolectric.buildActivity(shareReceiverActivity.class, share.setClassName(c, target)).setup().get();
            // Start closes the receiver at once, while the encryption runs on in the background.
            s.findViewById(R.id.start).performClick();
            assertTrue(s.isFinishing());
            // The first round stores two files and the second brings the total to three.
            waitFor(() -> !Aes.isCrypting() && DBUtils.countSFiles() == (share == one ? 3 : 2));
        }
        for (String n : asList("x", "y", "z")) {
            assertEquals(n + n, plain(DBUtils.findFileByPath("root/" + n + ".txt").getEncryptName() + ".sc"));
        }

        // a shared file that cannot be read leaves no encryption marked as running, which Back would only stop
        Intent gone = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sd, "gone.txt")));
        Robolectric.buildActivity(shareReceiverActivity.class, gone.setClass(c, shareReceiverActivity.class)).setup().get()
                .findViewById(R.id.start).performClick();
        // Half a second of real time lets the background work begin before isCrypting is polled;
        // otherwise the wait could pass before it started.
        Thread.sleep(500);
        waitFor(() -> !Aes.isCrypting());
        // opened with nothing shared, Start just closes the screen
        Activity none = Robolectric.buildActivity(shareReceiverActivity.class).setup().get();
        none.findViewById(R.id.start).performClick();
        assertTrue(none.isFinishing());
    }

    @Test
    public void aesRoundTripsAndOldKeysAndBlobsStillOpen() throws Exception {
        // a key an old version kept as kk.sc is read as is, then moved to a uuid name
        byte[] key = "0123456789abcdef".getBytes();
        // A 16-byte key, so AES-128.
        Files.write(new File(c.getFilesDir(), "kk.sc").toPath(), key);
        assertArrayEquals(key, KeyManager.getAESKey(c).getEncoded());
        // The check moves the key file to the name AppSetting.getKMap gives and deletes kk.sc.
        KeyManager.checkAESKeyExits(c);
        assertFalse(new File(c.getFilesDir(), "kk.sc").exists());
        assertTrue(new File(c.getFilesDir(), AppSetting.getKMap(c) + ".sc").exists());
        assertArrayEquals(key, KeyManager.getAESKey(c).getEncoded());

        // file streams across block and 1 KB buffer edges match the one-shot form
        for (int n : new int[]{0, 15, 1024, 2500}) {
            byte[] bytes = new byte[n];
            // Seeding with the size makes each case's bytes the same on every run.
            new Random(n).nextBytes(bytes);
            File src = new File(sd, "r"), enc = new File(sd, "r.sc"), dec = new File(sd, "r.out");
            Files.write(src.toPath(), bytes);
            Aes.startEncrypt(key, c, src.getPath(), enc.getPath());
            Aes.startDecrypt(key, c, enc.getPath(), dec.getPath());
            assertArrayEquals(bytes, Files.readAllBytes(dec.toPath()));
            // The streamed file also decrypts with the one-shot stringDecrypt, so both forms share
            // one layout.
            assertArrayEquals(bytes, Aes.stringDecrypt(Files.readAllBytes(enc.toPath()), key));
        }
        try {
            // A wrong key must throw a GeneralSecurityException such as a padding failure, never
            // return bytes.
            Aes.stringDecrypt(Aes.stringEncrypt(key, "secret"), "fedcba9876543210".getBytes());
            fail("a wrong key must not decrypt");
        } catch (GeneralSecurityException expected) {
        }

        // a blob in the old ECB form opens and is rewritten in the CBC form
        Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        Files.write(new File(c.getFilesDir(), "old.sc").toPath(), ecb.doFinal("an old blob, several blocks long".getBytes()));
        // Runs in the background; the blob is read in the ECB form and written back in the form
        // stringDecrypt reads.
        Aes.startDecrypt(c, "old.sc", "old.txt", Aes.MODEL_NORMAL, 0);
        // plain succeeds only once old.sc is in the new form, and it must hold the original text.
        assertEquals("an old blob, several blocks long", waitFor(() -> Aes.isCrypting() ? null : plain("old.sc")));
        waitFor(() -> !ProcessingTask.isProcessing("old.txt")); // else its row only says it is still processing
    }

    @Test
    public void lookupsOverStoredFiles() throws Exception {
        for (String n : asList("a.jpg", "b.mp4", "c.mp3", "d.pdf", "e.apk", "f.txt")) {
            // The type is the extension after the label's dot, for example "jpg" for a.jpg.
            DBUtils.newEncryptFile("root/k/" + n, n, n.substring(2), "1", "enc-" + n, null);
            // Two milliseconds between rows make their creation times differ, so the recent list
            // has a fixed order.
            Thread.sleep(2);
        }
        DBUtils.newFolder("root/k", "k");
        assertEquals("root/k/a.jpg", DBUtils.findByLabel("a.jpg").getPath());
        assertNull(DBUtils.findByLabel("zz"));
        assertEquals("d.pdf", DBUtils.getFileByEncyptName("enc-d.pdf").getLabel());
        assertFalse(DBUtils.findFileByPath("root/k").isFile());
        // Both an empty and a null path find nothing rather than throwing.
        assertNull(DBUtils.findFileByPath(""));
        assertNull(DBUtils.findFileByPath(null));
        assertEquals(asList("b.mp4", "c.mp3"), labels(DBUtils.findByLabelFuzzyQuery(".mp")));
        // No match gives null, not an empty list.
        assertNull(DBUtils.findByLabelFuzzyQuery("zz"));
        // The three newest files come newest first; the folder, though made last, is not among
        // them.
        assertEquals(asList("f.txt", "e.apk", "d.pdf"), labels(DBUtils.findRecentlyAddFiles()));
        assertEquals(asList("a.jpg"), labels(DBUtils.findAllPictureFiles(c)));
        assertEquals(asList("b.mp4"), labels(DBUtils.findAllVideoFiles(c)));
        assertEquals(asList("c.mp3"), labels(DBUtils.findAllMusicFiles(c)));
        // The document query takes both pdf and txt.
        assertEquals(asList("d.pdf", "f.txt"), labels(DBUtils.findAllDocFiles(c)));
        assertEquals(asList("e.apk"), labels(DBUtils.findAllAPK(c)));
    }

    @Test
    public void folderPathsListOnlyDirectChildrenAndRenameMovesTheTree() {
        // The space and brackets, and the sibling "ab" sharing the prefix "a", check that child
        // lookups match whole path segments.
        DBUtils.newFolder("root/a (1)", "a (1)");
        DBUtils.newFolder("root/a (1)/s", "s");
        DBUtils.newFolder("root/ab", "ab");
        DBUtils.newEncryptFile("root/a (1)/f.txt", "f.txt", "txt", "1", "e1", null);
        DBUtils.newEncryptFile("root/a (1)/s/g.txt", "g.txt", "txt", "1", "e2", null);
        // Only direct children are listed: nothing from inside "a (1)" appears at root.
        assertEquals(asList("a (1)", "ab"), labels(DBUtils.getFiles("root")));
        assertEquals(asList("s", "f.txt"), labels(DBUtils.getFiles("root/a (1)")));
        // Renaming the folder rewrites the paths of everything under it, at any depth.
        DBUtils.updateFolderName("root/a (1)", "b");
        List<String> paths = new ArrayList<>();
        for (SFile f : DBUtils.getAllFiles()) {
            paths.add(f.getPath());
        }
        // Rows keep their insertion order; only their paths changed.
        assertEquals(asList("root/b", "root/b/s", "root/ab", "root/b/f.txt", "root/b/s/g.txt"), paths);
    }

    // The five tabs, each type tab listing only its own stored files, a picture without a thumbnail too;
    // a tab the pager lets go of leaves the event bus. There a long press on a thumbnail opens only the menu.
    @Test
    public void typeTabsListTheirFiles() throws Exception {
        unlocked();
        store("root/a.mp4", "v");
        File png = new File(sd, "e.png");
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", png);
        // Deleting the stored thumbnail checks that the picture tab still lists the file.
        c.deleteFile(store("root/e.png", png).getThumbnail()); // a picture whose thumbnail cannot be read
        store("root/b.mp3", "s");
        store("root/c.pdf", "d");
        ActivityMainNew2 a = main();
        // The tab strip's children are the tab buttons.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.viewpagertab)).getChildAt(0);
        assertEquals(5, strip.getChildCount());
        ViewPager pager = a.findViewById(R.id.viewpager);
        // The label each tab index must list; tab 0 is not checked here.
        String[] shown = {null, "a.mp4", "e.png", "b.mp3", "c.pdf"};
        Fragment[] pages = new Fragment[5];
        for (int tab = 1; tab < 5; tab++) {
            pager.setCurrentItem(tab);
            idle();
            pages[tab] = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(tab);
            View page = pages[tab].getView();
            // Laying the page out binds its rows so find can see them.
            layout(page);
            for (String label : asList("a.mp4", "e.png", "b.mp3", "c.pdf")) {
                // The message names the tab and label that failed.
                assertEquals(tab + " " + label, label.equals(shown[tab]), find(page, label) != null);
            }
            // Only the video and picture tabs (1 and 2) are long-pressed.
            if (tab < 3) {
                longPress(page.findViewById(R.id.icon));
                assertEquals("root/" + shown[tab], started(BottomPopMenu.class.getName()).getStringExtra("path"));
                // Half a second of real time and an idle let any delayed tap fire; none may open a
                // viewer.
                Thread.sleep(500);
                idle();
                assertNull(started(Intent.ACTION_VIEW));
            }
        }
        // From tab 4, pages 1 and 2 lie beyond the pager's default one-page offscreen limit, so
        // they were destroyed and must have unregistered.
        assertFalse(EventBus.getDefault().isRegistered(pages[1]) || EventBus.getDefault().isRegistered(pages[2]));
        pager.setCurrentItem(0);
        idle();
        assertFalse(EventBus.getDefault().isRegistered(pages[3]) || EventBus.getDefault().isRegistered(pages[4]));
    }

    // ---- helpers ----

    private volatile boolean stopped;

    /** What Back does during a decryption (Aes.stop), at its first progress report, on the crypt thread. */
    @Subscribe
    public void backOnFirstProgress(BaseEvent e) {
        // The flag makes the stop happen once; the event arrives on the crypt thread, hence the
        // volatile flag read by waitFor.
        if (e.getAction() == Actions.PROGRESS && !stopped) {
            stopped = true;
            Aes.stop();
        }
    }

    /** The state a first start leaves: welcome seen, a PIN stored, the AES key made. */
    private void unlocked() throws Exception {
        AppSetting.setHasShowWelcome(c, true);
        // DBUtils stores the PIN "1234".
        DBUtils.setPass("1234");
        KeyManager.checkAESKeyExits(c);
    }

    /** The main screen as the unlock opens it; the system binds AppService and storage is granted. */
    private ActivityMainNew2 main() {
        // Fills the Global values the main screen reads.
        Global.initGlobalValues(c);
        // Without these grants the screen would ask for storage permission instead of listing
        // files.
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMainNew2 a = TestSupport.main();
        idle();
        return a;
    }

    /** Opens the floating menu and clicks the item labelled with the given string. */
    private <T> T fab(Activity a, int label, Supplier<T> then) {
        a.findViewById(R.id.activity_main_rfab).performClick();
        // The item is found by its visible label anywhere in the window.
        find(a.getWindow().getDecorView(), a.getString(label)).performClick();
        idle();
        return then.get();
    }

    /** Types a name (none if null) into the shown name dialog and confirms it. */
    private void answer(String name) {
        // The name dialog is the latest one shown; its custom view holds the name field.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) d.getCustomView().findViewById(R.id.name)).setText(name);
        }
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Encrypts a new outside file into the vault under the path, as the add and share paths do. */
    private SFile store(String path, String content) throws Exception {
        // The outside file takes the path's last segment as its name, for example n.txt for
        // root/docs/n.txt.
        return store(path, write(new File(path).getName(), content));
    }

    private SFile store(String path, File f) {
        // The source list and target path list are parallel, one entry each here.
        Aes.startEncryptMutiFiles(c, new ArrayList<>(asList(f.getPath())), Aes.MODEL_NORMAL, new ArrayList<>(asList(path)));
        // The row is read only once the crypt has finished; until then null keeps waitFor polling.
        return waitFor(() -> Aes.isCrypting() ? null : DBUtils.findFileByPath(path));
    }

    /** The plain text of a private blob under the vault key, or null while it does not decrypt. */
    private String plain(String blob) {
        try {
            // The blob is read from the private files dir and decrypted with the stored key's
            // bytes.
            return new String(Aes.stringDecrypt(Files.readAllBytes(new File(c.getFilesDir(), blob).toPath()), KeyManager.getAESKey(c).getEncoded()));
        } catch (Exception e) {
            // Null lets waitFor keep polling while the blob is missing or still in the old form.
            return null;
        }
    }

    /** The next started activity with this class name or action, or null; others on the way are dropped. */
    private Intent started(String what) {
        Intent i;
        // Drains the application's started-activity queue, so intents passed over here are lost to
        // later calls.
        while ((i = shadowOf((Application) c).getNextStartedActivity()) != null) {
            // && binds tighter than ||, so the class name is compared only for intents that have a
            // component.
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** The labels of the rows the main list shows. */
    private static List<String> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.activity_main_gridview);
        // A 4000-pixel-tall layout binds every row, since only attached children are counted.
        layout(rv);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            labels.add(text(rv.getChildAt(i), R.id.label));
        }
        return labels;
    }

    private static View row(Activity a, String label) {
        RecyclerView rv = a.findViewById(R.id.activity_main_gridview);
        // For an unknown label indexOf gives -1, and getChildAt then returns null.
        return rv.getChildAt(rows(a).indexOf(label));
    }

    private static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A second of looper time passes the long-press timeout, so the long click fires before
        // the finger lifts.
        idleFor(1000);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static List<String> labels(List<SFile> files) {
        List<String> labels = new ArrayList<>();
        for (SFile f : files) {
            labels.add(f.getLabel());
        }
        return labels;
    }
}
