/*
 * Drives the launcher activity under Robolectric through its flows: the home menu with pad, stick
 * and touch input, game imports from a zip, a disc image, a document tree and an OBB, the
 * damaged-files and details dialogs, and save backup and restore. Each import test builds its
 * input in the cache directory, presses the key that opens a picker and answers it through
 * answer(). waitForGame() then polls until the game activity is queued. The game folder under
 * external files is where every import must land, and installGame() and assertInstalled() agree on
 * its three required files.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import io.github.obleno.ds.android.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.cod2recomp.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder every import must fill. assertInstalled() and the details dialog test both look
     * here.
     */
    private final File game = new File(app.getExternalFilesDir(null), "game");

    private static LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private static String screen(Activity a) {
        return Ui.text(a.getWindow().getDecorView());
    }

    /**
     * Each placeholder file holds its own name as content. Only its presence matters to the
     * launcher checks that use this.
     */
    private void installGame() throws IOException {
        game.mkdirs();
        for (String f : new String[]{"default.xex", "common.ff", "ui.ff"}) {
            Files.write(new File(game, f).toPath(), f.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Arguments alternate entry name and content, so zip(f, "a", "x") makes one entry a holding x.
     * The count must be even, or the content lookup runs past the array.
     */
    private static File zip(File f, String... namesAndContents) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndContents[i]));
                z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    /**
     * Inputs sit in the cache directory, outside the game folder, so an import has to copy them in
     * to pass assertInstalled().
     */
    private File temp(String name) {
        return new File(app.getCacheDir(), name);
    }

    /** Answers the picker (or other activity) that the launcher opened last. */
    private static Intent answer(Activity a, String action, Intent result) {
        // Takes and removes the next pending start-for-result, so each call answers exactly one
        // picker, in the order they were opened.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("nothing was opened", r);
        // A null action skips the check, for pickers whose action the test does not pin down.
        if (action != null) assertEquals(action, r.intent.getAction());
        // Feeds RESULT_OK and the given data back to the launcher's result handling, as if the
        // user had picked it.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, result);
        return r.intent;
    }

    private static void waitForGame(Activity a) {
        Ui.waitFor(() -> {
            // Any dialog that shows up while waiting counts as an import error and fails with its
            // text, rather than running out the wait.
            if (Ui.dialog() != null) throw new AssertionError(Ui.text(Ui.dialog()));
            // peek leaves the intent queued, so a later check can still read it.
            Intent i = shadowOf(a).peekNextStartedActivity();
            return i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(GameActivity.class.getName());
        });
        assertTrue("the launcher closes", a.isFinishing());
    }

    private void assertInstalled() {
        assertTrue(new File(game, "default.xex").isFile());
        assertTrue(new File(game, "common.ff").isFile());
        assertTrue(new File(game, "ui.ff").isFile());
    }

    // The app class runs the update check on each launcher resume and shows its toast once.
    @Test public void startRunsUpdateCheckAndToastOnce() {
        // The sandbox application must be Entry, the app class whose update check this test
        // counts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        org.robolectric.android.controller.ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup().windowFocusChanged(true);
        // Idles two seconds of main-looper time so the delayed check and its toast get posted.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("SAMPLEVENDOR.EXAMPLE", ShadowToast.getTextOfLatestToast());
        // A pause, a second resume and regained focus run the check again. After more idle time
        // there is still one toast, but two UpdateCheck log lines, one per check.
        c.pause().resume().windowFocusChanged(true);
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, org.robolectric.shadows.ShadowLog.getLogsForTag("UpdateCheck").size());
    }

    // With no game files, the card says so and Play stays locked.
    @Test public void homeWithoutGameShowsMissingCardAndLocksPlay() {
        LauncherActivity a = launch();
        String s = screen(a);
        assertTrue(s, s.contains("Game not found"));
        assertTrue(s, s.toUpperCase().contains("OPTIONS"));
        List<String> toasts = Ui.toasts(a);
        // A acts on the first entry, Play. Without the files it only toasts, so no activity is
        // started.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(toasts.toString(), toasts.get(0).contains("Import the game's files first"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    // D-pad, stick and hat move the menu once per push; touch runs an entry (Quit).
    @Test public void padStickAndTouchNavigateTheMenu() {
        LauncherActivity a = launch();
        HomeScreen home = Ui.find(a.getWindow().getDecorView(), HomeScreen.class);
        // Selection starts at 0. The trace goes: down to 1, stick push to 2, held stick stays at
        // 2, release, hat up to 1, up to 0, then up again wraps to 3.
        Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, home.selected());
        stick(a, MotionEvent.AXIS_Y, 1f);
        stick(a, MotionEvent.AXIS_Y, 1f);          // held: moves once
        assertEquals(2, home.selected());
        // Returning the axis to 0 releases the stick, so the next push counts as a new one.
        stick(a, MotionEvent.AXIS_Y, 0f);
        stick(a, MotionEvent.AXIS_HAT_Y, -1f);
        assertEquals(1, home.selected());
        Ui.press(a, KeyEvent.KEYCODE_DPAD_UP);
        Ui.press(a, KeyEvent.KEYCODE_DPAD_UP);      // wraps to Quit
        assertEquals(3, home.selected());
        Ui.click(a.getWindow().getDecorView(), "Quit");
        assertTrue(a.isFinishing());
    }

    private static void stick(Activity a, int axis, float value) {
        // One joystick event with only this axis set, sent through the activity's generic motion
        // handler as a controller would send it.
        a.onGenericMotionEvent(Ui.joystick(axis, value));
    }

    // A picked .zip is unpacked (a wrapping folder lifted), checked, and the game starts.
    @Test public void importZipInstallsAndStartsTheGame() throws IOException {
        // Every entry sits under a single top folder, CoD2/. The import must lift it so the files
        // land directly in game. The main/ entry shows that subfolders below it are kept.
        File z = zip(temp("game.zip"), "CoD2/default.xex", "x", "CoD2/common.ff", "c", "CoD2/ui.ff", "u",
                "CoD2/main/iw_00.iwd", "m");
        LauncherActivity a = launch();
        // X opens the import picker straight from the home screen.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_X);
        answer(a, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(z)));
        waitForGame(a);
        assertInstalled();
        assertTrue(new File(game, "main/iw_00.iwd").isFile());
    }

    // An Xbox 360 image: the GDF volume's tree is walked and its files copied.
    @Test public void importIsoInstallsTheFilesOfTheVolume() throws IOException {
        File iso = temp("game.iso");
        String[] names = {"default.xex", "common.ff", "ui.ff"};
        try (RandomAccessFile f = new RandomAccessFile(iso, "rw")) {
            // The volume header goes at byte 0x10000: the magic string, then two little-endian
            // words, 40 and 2048.
            f.seek(0x10000);
            f.write("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.ISO_8859_1));
            f.write(le32(40));
            f.write(le32(2048));
            int off = 0;
            for (int i = 0; i < names.length; i++) {
                // Entry size is 14 fixed bytes plus the name, rounded up to a multiple of 4.
                // default.xex gives 14 + 11 = 25, which rounds to 28. common.ff gives 23, which
                // rounds to 24. So the offsets run 0, 28, 52.
                int len = (14 + names[i].length() + 3) & ~3;
                // Entries are packed one after another from sector 40, which is byte 40 * 2048, at
                // the running offset off.
                f.seek(40 * 2048 + off);
                // Left offset 0: no entry branches to the left.
                f.write(new byte[]{0, 0});
                // Right offset counts 4-byte units to the next entry. The chain runs 28 / 4 = 7,
                // then 52 / 4 = 13, and the last entry gets 0, which ends the walk.
                int right = i + 1 < names.length ? (off + len) / 4 : 0;
                f.write(new byte[]{(byte) right, (byte) (right >> 8)});
                // File i's data starts at sector 41 + i, just past the entry sector, and its size
                // is the length of its name.
                f.write(le32(41 + i));
                f.write(le32(names[i].length()));
                // A zero attribute byte, then the name length byte.
                f.write(new byte[]{0, (byte) names[i].length()});
                f.write(names[i].getBytes(StandardCharsets.ISO_8859_1));
                f.seek((41 + i) * 2048L);
                // Each file's content is its own name, which the common.ff check at the end reads
                // back.
                f.write(names[i].getBytes(StandardCharsets.ISO_8859_1));
                off += len;
            }
        }
        LauncherActivity a = launch();
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_X);
        answer(a, null, new Intent().setData(Uri.fromFile(iso)));
        waitForGame(a);
        assertInstalled();
        assertEquals("common.ff", new String(Files.readAllBytes(new File(game, "common.ff").toPath()),
                StandardCharsets.ISO_8859_1));
    }

    private static byte[] le32(int v) {
        // Low byte first, so le32(2048) gives the bytes 00 08 00 00.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    // A lone .xex and any other file are refused with their messages.
    @Test public void importRefusesLoneXexAndOtherFiles() throws IOException {
        File xex = temp("default.xex");
        Files.write(xex.toPath(), "XEX2 and the rest".getBytes(StandardCharsets.ISO_8859_1));
        File other = temp("notes.txt");
        Files.write(other.toPath(), "just some text".getBytes(StandardCharsets.ISO_8859_1));
        LauncherActivity a = launch();
        // Each case pairs a picked file with the string resource whose text its error dialog must
        // show.
        for (Object[] c : new Object[][]{{xex, R.string.error_lone_xex}, {other, R.string.error_not_game}}) {
            Ui.press(a, KeyEvent.KEYCODE_BUTTON_X);
            answer(a, null, new Intent().setData(Uri.fromFile((File) c[0])));
            String expected = a.getString((Integer) c[1]);
            Ui.waitFor(() -> Ui.dialog() != null && Ui.text(Ui.dialog()).contains(expected));
            // OK dismisses the dialog before the next round presses X, so each round opens a fresh
            // picker.
            Ui.click(Ui.dialog(), "OK");
        }
        // Neither refused file may leave anything behind in the game folder.
        assertFalse(new File(game, "default.xex").exists());
    }

    // Options > Game folder hands the folder pick back; the tree is copied.
    @Test public void importFolderCopiesTheTree() throws IOException {
        File src = temp("picked");
        new File(src, "main").mkdirs();
        for (String f : new String[]{"default.xex", "common.ff", "ui.ff", "main/localized.iwd"}) {
            Files.write(new File(src, f).toPath(), f.getBytes(StandardCharsets.UTF_8));
        }
        // The static base is shared by every provider instance and must be set before the provider
        // is registered and queried.
        TreeProvider.base = src;
        // Registers the provider under test.tree, the same authority the tree Uri below is built
        // with.
        Robolectric.setupContentProvider(TreeProvider.class, "test.tree");
        LauncherActivity a = launch();
        // Down then A opens Options. The first answer returns its result with action folder, and
        // the launcher then opens the tree picker that the second answer replies to.
        Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        answer(a, null, new Intent().putExtra("action", "folder"));
        answer(a, Intent.ACTION_OPEN_DOCUMENT_TREE,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.tree", ".")));
        waitForGame(a);
        assertInstalled();
        assertTrue(new File(game, "main/localized.iwd").isFile());
    }

    /** A document tree over a folder, as the system's folder picker hands one on. */
    public static class TreeProvider extends ContentProvider {
        static File base;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            String id = DocumentsContract.getDocumentId(uri);
            // Values go in by position, so the rows fit only a projection that asks for document
            // id, display name and MIME type in that order.
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : new File(base, id).listFiles()) {
                // A child's id is its parent id, a slash and its name, so ./main/localized.iwd can
                // be opened again through openFile().
                c.addRow(new Object[]{id + "/" + f.getName(), f.getName(),
                        f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Always opens read-only, whatever mode is asked.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // An OBB in the app's OBB folder is installed on resume and deleted once verified.
    @Test public void obbIsInstalledOnResumeAndDeleted() throws IOException {
        // Adds an external storage directory to the sandbox before the OBB folder is created.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
        app.getObbDir().mkdirs();
        // The file is named main.<version>.<package>.obb and holds the files at top level, with no
        // wrapping folder.
        File obb = zip(new File(app.getObbDir(), "main.1.io.github.obleno.cod2recomp.obb"),
                "default.xex", "x", "common.ff", "c", "ui.ff", "u");
        // No key is pressed: the launch alone must find the OBB, install it, delete it and start
        // the game.
        LauncherActivity a = launch();
        waitForGame(a);
        assertInstalled();
        assertFalse(obb.exists());
    }

    // Y opens the details: what is found or missing and the game folder, with Copy.
    @Test public void detailsListFilesAndCopyTheFolder() {
        LauncherActivity a = launch();
        // Y opens the details. No game is installed here, so default.xex is listed as Missing.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_Y);
        String s = Ui.text(Ui.dialog());
        assertTrue(s, s.contains("default.xex") && s.contains("Missing") && s.contains(game.getAbsolutePath()));
        Ui.click(Ui.dialog(), "Copy");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(game.getAbsolutePath(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Damaged files: the dialog offers the repair, Play anyway and Cancel.
    @Test public void damagedDialogRepairsOrPlaysAnyway() throws IOException {
        installGame();
        // The debuggable flag is raised before the activity is built, together with the ui_state
        // extra that puts the card into the incomplete state.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(app, LauncherActivity.class).putExtra("ui_state", "broken")).setup().get();
        Ui.waitFor(() -> screen(a).contains("Game files incomplete"));
        // Each A press reopens the dialog. Cancel starts nothing, Import again opens the document
        // picker, and Play anyway starts the game in spite of the state.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        Ui.click(Ui.dialog(), "Cancel");
        assertEquals(null, shadowOf(a).peekNextStartedActivity());
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        Ui.click(Ui.dialog(), "Import again");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        Ui.click(Ui.dialog(), "Play anyway");
        waitForGame(a);
    }

    // Play with the game ready starts the game and closes the launcher.
    @Test public void playStartsTheGame() throws IOException {
        installGame();
        LauncherActivity a = launch();
        // The card turns to Game ready only after the file check ends, so the test waits before
        // pressing.
        Ui.waitFor(() -> screen(a).contains("Game ready"));
        Ui.press(a, KeyEvent.KEYCODE_ENTER);
        waitForGame(a);
    }

    // Saves backed up to a picked .zip, then restored from it after the confirm.
    @Test public void backUpAndRestoreSaves() throws IOException {
        // The save lives under the app's files directory. The backup zips it, and the restore must
        // write it back there.
        File save = new File(app.getFilesDir(), ".local/share/cod2/players/profile.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        File backup = temp("saves.zip");
        LauncherActivity a = launch();
        List<String> toasts = Ui.toasts(a);
        Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        // Options returns action backup, and the launcher then asks where to create the zip.
        answer(a, null, new Intent().putExtra("action", "backup"));
        answer(a, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(backup)));
        Ui.waitFor(() -> toasts.toString().contains("Saves backed up"));
        // The save changes after the backup so the restore shows: the file must go back to one.
        Files.write(save.toPath(), "two".getBytes(StandardCharsets.UTF_8));
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        answer(a, null, new Intent().putExtra("action", "restore"));
        answer(a, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(backup)));
        // Restore waits for this confirm before overwriting the current save.
        Ui.click(Ui.dialog(), "Restore");
        Ui.waitFor(() -> toasts.toString().contains("Saves restored"));
        assertEquals("one", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
    }
}
