/*
 * Exercises the options screen under Robolectric in a wide landscape configuration. Each tab must
 * write the controls preferences the game reads, and the game must pick them up. Tests move with
 * keys, with tap() for a tab and then a row, and through the dialogs from Ui. Several then build a
 * GameActivity or layout editor in the same sandbox to see stored language and layout take effect.
 * The data rows must finish with a result action for the launcher. The diagnostics test follows
 * the zip from the create-document pick, through the share chooser and its content Uri, to the log
 * list.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;

import io.github.obleno.cod2recomp.touch.LayoutOverrides;
import io.github.obleno.cod2recomp.touch.ResolvedButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp-land")
public class OptionsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the game reads. Tests write to it and assert on it directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("controls", Context.MODE_PRIVATE);

    private static OptionsActivity launch() {
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Taps the tab, then the row: a tap on a row steps or runs it, like Enter. */
    private static void tap(Activity a, String tab, String row) {
        Ui.click(root(a), tab);
        Ui.click(root(a), row);
    }

    // Keys change video rows in the "controls" preferences the game reads; the tab's
    // Restore defaults puts only that tab back.
    @Test public void tabsStoreWhatTheGameReadsAndRestoreDefaults() {
        // invert_y is set on another tab first, so the restore can be shown to leave it alone.
        prefs.edit().putBoolean("invert_y", true).commit();
        OptionsActivity a = launch();
        Ui.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);                  // into the video rows
        for (int i = 0; i < 4; i++) Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);                  // frame cap: off -> 30
        Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);                    // fill the screen: on -> off
        assertEquals(30, prefs.getInt("gfx_fps", 0));
        assertFalse(prefs.getBoolean("fill_screen", true));
        Ui.click(root(a), "Restore defaults");
        Ui.click(Ui.dialog(), "Restore");
        // The -1 and false defaults in these reads prove the keys are stored again as 0 and true,
        // not just removed.
        assertEquals(0, prefs.getInt("gfx_fps", -1));
        assertTrue(prefs.getBoolean("fill_screen", false));
        assertTrue("other tabs keep their values", prefs.getBoolean("invert_y", false));
    }

    // The app language switches the screen to Portuguese; the game language is stored
    // for the game, which then gets the table.
    @Test public void languageSwitchesTheScreenAndTheGame() throws Exception {
        ActivityController<OptionsActivity> c = Robolectric.buildActivity(OptionsActivity.class).setup();
        Ui.click(root(c.get()), "About");
        Ui.click(root(c.get()), "Game language");                  // English -> Português
        // Game language stores the code PT, while the app language below stores lowercase pt.
        assertEquals("PT", prefs.getString("game_language", null));
        Ui.press(c.get(), KeyEvent.KEYCODE_DPAD_UP);                // App language
        Ui.press(c.get(), KeyEvent.KEYCODE_DPAD_LEFT);              // Automatic -> Português
        assertEquals("pt", prefs.getString("app_language", null));
        String s = Ui.text(root(c.get()));
        // The screen is rebuilt in Portuguese straight away, so its labels read Sobre and
        // Restaurar padrões.
        assertTrue(s, s.contains("Sobre") && s.contains("Restaurar padrões"));

        ShadowChoreographer.setPaused(true);                       // see GameActivityTest
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A game activity built afterwards must write the Portuguese table under external files
        // and list its path as COD2_LOCALE_FILE in env_applied.txt, ending with a newline.
        File table = new File(g.getExternalFilesDir(null), "locale/ptbr.tsv");
        assertTrue(table.isFile());
        assertTrue(new String(Files.readAllBytes(new File(g.getExternalFilesDir(null), "env_applied.txt").toPath()))
                .contains("COD2_LOCALE_FILE=" + table.getPath() + "\n"));
    }

    // Controls > Edit opens the layout editor; the dragged button is saved, the game's
    // touch controls place it there, and Reset layout drops it.
    @Test public void layoutEditorSavesOverridesTheGameApplies() {
        ShadowChoreographer.setPaused(true);                       // see GameActivityTest
        OptionsActivity a = launch();
        tap(a, "Controls", "Edit the buttons");
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(LayoutEditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the very intent the options screen started, so it gets whatever
        // extras that intent carries.
        LayoutEditorActivity e = Robolectric.buildActivity(LayoutEditorActivity.class, edit).setup().get();
        TouchControls tc = Ui.find(root(e), TouchControls.class);
        // Frames are run first so the controls are laid out before the editing state is read.
        GameActivityTest.frames();
        assertTrue(tc.editing());
        ResolvedButton moved = GameActivityTest.dragFirstButtonAndSave(tc);
        assertTrue("closes on save", e.isFinishing());
        // The save stores JSON under layout_overrides with an entry for the moved button's id.
        assertNotNull(LayoutOverrides.fromJson(prefs.getString("layout_overrides", "")).get(moved.def.id));

        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameActivityTest.frames();
        ResolvedButton placed = GameActivityTest.button(Ui.find(root(g), TouchControls.class), moved.def.id);
        // Within one pixel, the game's touch controls place the button where the editor left it.
        assertEquals(moved.cx, placed.cx, 1f);
        assertEquals(moved.cy, placed.cy, 1f);

        Ui.click(root(a), "Reset the layout");
        // Reset removes the key entirely, so the read falls back to its null default.
        assertNull(prefs.getString("layout_overrides", null));
    }

    // The data rows close the options and hand their action to the launcher.
    @Test public void dataActionsGoBackToTheLauncher() {
        for (String[] row : new String[][]{{"Game folder", "folder"}, {"Back up saves", "backup"},
                {"Restore saves", "restore"}}) {
            // Each row gets a fresh options activity, since tapping a data row finishes it.
            OptionsActivity a = launch();
            tap(a, "Data and saves", row[0]);
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            // The action comes back under RESULT_ACTION, with the same folder, backup and restore
            // values the launcher tests hand back.
            assertEquals(row[1], shadowOf(a).getResultIntent().getStringExtra(OptionsActivity.RESULT_ACTION));
        }
    }

    // The zip is saved to the picked file; shared, its Uri opens a zip of the app's
    // provider and nothing outside its folder; the log files are listed.
    @Test public void diagnosticsAreSavedSharedAndListed() throws Exception {
        File logs = app.getExternalFilesDir(null);
        // The log is written at the root of external files before launch. It must show up both in
        // the saved zip and in the log list.
        Files.write(new File(logs, "cod2.log").toPath(), "engine started".getBytes());
        Ui.deviceFeatures();
        OptionsActivity a = launch();
        List<String> toasts = Ui.toasts(a);
        tap(a, "Diagnostics", "Send diagnostics");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        File saved = new File(app.getCacheDir(), "picked.zip");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // Waits for either the toast or an error dialog, so a failure puts the dialog's text into
        // the assert message instead of timing out.
        Ui.waitFor(() -> toasts.toString().contains("Diagnostics saved") || Ui.dialog() != null);
        assertTrue(toasts + (Ui.dialog() == null ? "" : Ui.text(Ui.dialog())), toasts.toString().contains("Diagnostics saved"));
        try (InputStream in = new java.io.FileInputStream(saved)) {
            assertTrue(entries(in).contains("cod2.log"));
        }

        Ui.click(root(a), "Share the diagnostics");
        // A one-slot array lets the lambda keep the chooser. Any other started intents are skipped
        // until the chooser appears.
        Intent[] chooser = new Intent[1];
        Ui.waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            return chooser[0] != null;
        });
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The inner send intent must grant read access to its content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", uri.getScheme());
        assertEquals("application/zip", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertTrue(entries(in).contains("device.txt"));
        }
        // Querying the shared Uri gives one row, with a display name ending in .zip and a nonzero
        // size.
        try (Cursor q = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(q.moveToFirst());
            assertTrue(q.getString(q.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith(".zip"));
            assertTrue(q.getLong(q.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
        // %2F is an encoded slash, so this path climbs out of the shared folder to the saved zip.
        // Opening it must throw FileNotFoundException, and a query on it must return null.
        Uri outside = Uri.parse("content://" + uri.getAuthority() + "/..%2Fpicked.zip");
        try {
            app.getContentResolver().openInputStream(outside).close();
            fail("served " + outside);
        } catch (FileNotFoundException expected) {
        }
        assertNull(app.getContentResolver().query(outside, null, null, null, null));

        Ui.click(root(a), "Log files");
        String s = Ui.text(Ui.dialog());
        assertTrue(s, s.contains("cod2.log") && s.contains(logs.getPath()));
    }

    static String entries(InputStream in) throws java.io.IOException {
        // Entry names, one per line. Callers search the result with contains, and the caller's try
        // block closes the underlying stream.
        StringBuilder s = new StringBuilder();
        ZipInputStream z = new ZipInputStream(in);
        for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) s.append(e.getName()).append('\n');
        return s.toString();
    }

    // About shows version and build, the two channel rows by name, and opens their links.
    @Test public void aboutShowsVersionAndOpensTheChannels() {
        OptionsActivity a = launch();
        Ui.click(root(a), "About");
        String s = Ui.text(root(a));
        assertTrue(s, s.contains("0.1.0") && s.contains("@examplemaker") && s.contains("@examplehelper"));
        // No raw resource names beginning with yt_ may show on the screen.
        assertFalse(s, s.contains("yt_"));
        Ui.click(root(a), "@examplehelper");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/@examplehelper", view.getDataString());
        Ui.click(root(a), "Credits");
        // Credits opens a dialog.
        assertNotNull(Ui.dialog());
    }
}
