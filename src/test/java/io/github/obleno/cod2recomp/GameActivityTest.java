/*
 * Robolectric tests of GameActivity on a landscape 900x420 dp screen. They check how a start turns
 * preferences, env.txt and args.txt into the native environment, arguments and logs, and how the
 * touch controls, pause panel, in-game options, layout editor and FPS counter respond. launch
 * creates the activity and stores the game, touch and pause fields the helpers read; touch, tap
 * and tapRaw build single-pointer MotionEvents; button and dragFirstButtonAndSave reach private
 * controls state by reflection. Frames are paused, so frames must be called after a change for the
 * per-frame pump to see it. All tests share the app's controls preferences and external files dir.
 */
package io.github.obleno.cod2recomp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import io.github.obleno.cod2recomp.touch.Action;
import io.github.obleno.cod2recomp.touch.ControlsCore;
import io.github.obleno.cod2recomp.touch.LayoutEditor;
import io.github.obleno.cod2recomp.touch.LayoutOverrides;
import io.github.obleno.cod2recomp.touch.ResolvedButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp-land")
public class GameActivityTest {
    /**
     * The app's own preferences file and external files dir, so values written here are the ones
     * GameActivity reads when it starts.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("controls", Context.MODE_PRIVATE);
    private final File dir = app.getExternalFilesDir(null);

    /**
     * Set by launch; the start test builds its own activity and leaves them unset.
     */
    private GameActivity game;
    private TouchControls touch;
    private PausePanel pause;

    /** Frames come with the clock, as on a device; the controls' per-frame pump never idles. */
    @Before public void framesFollowTheClock() {
        // Frame callbacks then run only as the looper clock moves, which is what frames() does.
        ShadowChoreographer.setPaused(true);
    }

    private void launch() {
        // setup() runs create, start and resume; both views are looked up under the decor view,
        // and one round of frames runs before any test touches the controls.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        touch = Ui.find(root(), TouchControls.class);
        pause = Ui.find(root(), PausePanel.class);
        frames();
    }

    private View root() {
        return game.getWindow().getDecorView();
    }

    /** Lets the touch controls' per-frame pump run. */
    static void frames() {
        // Moves the paused main looper's clock 100 ms, running the frame callbacks due in that
        // time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }


    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now and metaState is 0; the event goes through
        // dispatchTouchEvent as a real touch would, and is recycled afterwards.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        // No frame runs between down and up.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** The button with this action or id on the running controls. */
    static ResolvedButton button(TouchControls tc, Object actionOrId) {
        // core is a private field read by reflection, so renaming it breaks these tests. An Action
        // matches by identity and a String by id; the first match wins, and a miss fails with
        // AssertionError.
        ControlsCore core = ReflectionHelpers.getField(tc, "core");
        for (ResolvedButton b : core.buttons()) {
            if (b.def.action == actionOrId || b.def.id.equals(actionOrId)) return b;
        }
        throw new AssertionError("no button " + actionOrId);
    }

    /** In the open editor: drags the first button toward the middle, then taps Save and use. */
    static ResolvedButton dragFirstButtonAndSave(TouchControls tc) {
        LayoutEditor ed = ReflectionHelpers.getField(tc, "editor");
        ResolvedButton b = ed.buttons().get(0);
        // dx and dy point toward the view's centre, 60 px sideways and 40 px vertically; e.g. cx
        // 100 on a 1000 px wide view gives signum(400) = 1, so dx = 60.
        float dx = Math.signum(tc.getWidth() / 2f - b.cx) * 60, dy = Math.signum(tc.getHeight() / 2f - b.cy) * 40;
        touch(tc, MotionEvent.ACTION_DOWN, b.cx, b.cy);
        touch(tc, MotionEvent.ACTION_MOVE, b.cx + dx, b.cy + dy);
        touch(tc, MotionEvent.ACTION_UP, b.cx + dx, b.cy + dy);
        ResolvedButton moved = null;
        // The editor's list is searched again by id so the check uses its state after the drag;
        // the centre must be within 1 px of the target.
        for (ResolvedButton r : ed.buttons()) if (r.def.id.equals(b.def.id)) moved = r;
        assertEquals(b.cx + dx, moved.cx, 1f);
        // The Save chrome is tapped at its centre, and saving must close the editor.
        for (LayoutEditor.Chrome c : ed.chrome()) {
            if (c.id.equals("save")) tap(tc, c.x + c.w / 2, c.y + c.h / 2);
        }
        assertFalse(tc.editing());
        return moved;
    }

    private String read(String name) throws Exception {
        // UTF-8 text of a file the game wrote to the external files dir.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void openPause() {
        // The overlay's SETTINGS button is tapped at its centre, and frames run before the panel
        // is checked open.
        ResolvedButton s = button(touch, Action.SETTINGS);
        tap(touch, s.cx, s.cy);
        frames();
        assertTrue(pause.isOpen());
    }

    // The preferences and env.txt become the environment (env.txt last), args.txt adds
    // arguments, env_applied.txt records it; usage.log gets the session, memory, pause and resume.
    @Test public void startAppliesEnvironmentArgumentsAndUsageLog() throws Exception {
        // env.txt mixes a comment, a spaced key, a line without = and a line without a key; the
        // endsWith check below shows the spaced pair trimmed to COD2_X=1 and no malformed line
        // written after the preference values.
        Files.write(new File(dir, "env.txt").toPath(), "# tuning\nCOD2_FPS_LIMIT=45\nCOD2_X = 1\nbroken\n=x\n".getBytes());
        // args.txt lines are trimmed, and blank and # lines are skipped.
        Files.write(new File(dir, "args.txt").toPath(), "  --extra=1 \n\n# off\n".getBytes());
        // Each preference maps to one expected line: gfx_fps 30 to COD2_FPS_LIMIT=30, fill_screen
        // false to COD2_ASPECT=4:3, gfx_fsr 0 to COD2_FSR=off, gfx_scale 75 to
        // COD2_RENDER_SCALE=0.75, native_bc false to COD2_NO_NATIVE_BC=1; image_format is set but
        // not checked.
        prefs.edit().putInt("gfx_fps", 30).putBoolean("fill_screen", false).putInt("image_format", 1)
                .putInt("gfx_fsr", 0).putInt("gfx_scale", 75).putBoolean("native_bc", false).commit();
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        String env = read("env_applied.txt");
        for (String line : new String[]{"COD2_ASPECT=4:3", "COD2_FSR=off", "COD2_RENDER_SCALE=0.75",
                "COD2_FPS_LIMIT=30", "COD2_NO_NATIVE_BC=1", "COD2_LOG_DIR=" + dir.getPath()}) {
            assertTrue(env, env.contains(line + "\n"));
        }
        // env.txt is applied last, so its COD2_FPS_LIMIT=45 comes after the preference's 30.
        assertTrue(env, env.endsWith("COD2_FPS_LIMIT=45\nCOD2_X=1\n"));
        List<String> args = Arrays.asList(c.get().getArguments());
        // The args.txt argument comes after every built-in one, such as --gpu_plugin=cod2.
        assertEquals("--extra=1", args.get(args.size() - 1));
        assertTrue(args.toString(), args.contains("--gpu_plugin=cod2") && !args.contains("# off"));
        // The clock moves six seconds before the pause and resume; usage.log must then hold the
        // session start, a memory line and both lifecycle lines.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        c.pause().resume();
        String usage = read("usage.log");
        assertTrue(usage, usage.contains(" app session start app=") && usage.contains(" app mem avail=")
                && usage.contains(" app paused\n") && usage.contains(" app resumed\n"));
    }

    // The move zone drives the stick without a vibration; a held button reaches the pad
    // state with one; lifting releases both. A toggle stays on across other touches until tapped
    // again.
    @Test public void touchControlsReactToTouches() {
        launch();
        ControlsCore core = ReflectionHelpers.getField(touch, "core");
        // A point at 20% of the width and 60% of the height lies in the move zone; moving 200 px
        // right must push the stick's x above 0.5.
        float x = touch.getWidth() * 0.2f, y = touch.getHeight() * 0.6f;
        touch(touch, MotionEvent.ACTION_DOWN, x, y);
        touch(touch, MotionEvent.ACTION_MOVE, x + 200, y);
        assertTrue(core.moveVector()[0] > 0.5f);
        touch(touch, MotionEvent.ACTION_UP, x + 200, y);
        assertFalse(core.moveActive());
        // Using the stick leaves no VIRTUAL_KEY haptic, while the jump press below must give one.
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(touch).lastHapticFeedbackPerformed());

        ResolvedButton jump = button(touch, Action.JUMP);
        touch(touch, MotionEvent.ACTION_DOWN, jump.cx, jump.cy);
        // The pad mask sets bit padButton for each held button; e.g. a padButton of 3 gives 1 << 3
        // = 8.
        assertEquals(1 << Action.JUMP.padButton, core.padMask());
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(touch).lastHapticFeedbackPerformed());
        touch(touch, MotionEvent.ACTION_UP, jump.cx, jump.cy);
        assertEquals(0, core.padMask());

        ResolvedButton stance = button(touch, Action.STANCE);            // a toggle
        // After one tap the toggle stays in the mask while jump is held, and only the second tap
        // clears it.
        tap(touch, stance.cx, stance.cy);
        touch(touch, MotionEvent.ACTION_DOWN, jump.cx, jump.cy);
        assertEquals(1 << Action.STANCE.padButton | 1 << Action.JUMP.padButton, core.padMask());
        touch(touch, MotionEvent.ACTION_UP, jump.cx, jump.cy);
        tap(touch, stance.cx, stance.cy);
        assertEquals(0, core.padMask());
    }

    // The overlay's settings button opens the pause panel; B resumes, Options opens the
    // options (and back), Edit buttons opens the editor (and back), Exit goes to the launcher.
    @Test public void pausePanelOpensFromTheSettingsButtonAndRunsEachEntry() {
        launch();
        assertFalse(pause.isOpen());
        openPause();
        // B on the game closes the open pause panel.
        Ui.press(game, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(pause.isOpen());

        openPause();
        // A hat Y of 1 moves the selection one entry down, to Options, which A then opens.
        hat(1f);
        Ui.press(game, KeyEvent.KEYCODE_BUTTON_A);
        OptionsPanel options = Ui.find(root(), OptionsPanel.class);
        assertTrue(options.isOpen() && !pause.isOpen());
        // B in the options goes back to the pause panel, not to the game.
        Ui.press(game, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue("back to the pause panel", !options.isOpen() && pause.isOpen());

        // MenuButton 2 is Edit buttons; clicking it hides the panel while editing, and exitEditor
        // brings it back.
        Ui.all(pause, HomeUi.MenuButton.class).get(2).performClick();
        assertTrue(touch.editing() && !pause.isOpen());
        touch.exitEditor();
        assertTrue(pause.isOpen());

        Ui.press(game, KeyEvent.KEYCODE_DPAD_UP);                   // wraps to Exit
        Ui.press(game, KeyEvent.KEYCODE_ENTER);
        // Exit starts the launcher with the extra home=true and finishes the game; after 500 ms of
        // clock the process must have been killed.
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("home", false) && game.isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void hat(float y) {
        // The joystick event goes through the activity's generic motion dispatch, as a
        // controller's hat would.
        game.dispatchGenericMotionEvent(Ui.joystick(MotionEvent.AXIS_HAT_Y, y));
    }

    // A change in the in-game options applies at once (FPS counter, button opacity);
    // its actions reset the layout, rebuild the cache and export the diagnostics.
    @Test public void inGameOptionsApplyLive() throws Exception {
        // A saved layout with the right_one_fire preset and no per-button changes, so the reset
        // below has a stored value to remove.
        prefs.edit().putString("layout_overrides", "{\"preset\":\"right_one_fire\",\"buttons\":{}}").commit();
        Ui.deviceFeatures();
        launch();
        FpsCounter counter = Ui.find(root(), FpsCounter.class);
        // jump's alpha before the opacity change, for the comparison below.
        float alpha = button(touch, "jump").alpha;
        openPause();
        hat(1f);
        press(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_RIGHT);   // Options, Perf rows
        // Six steps down from the first Perf row reach the FPS counter row; these key counts
        // follow the row order, so adding or moving a row breaks them.
        for (int i = 0; i < 6; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);                         // FPS counter: off -> simple
        assertEquals(View.VISIBLE, counter.getVisibility());

        press(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT);                       // Controls > opacity 55 -> 60
        // The new opacity shows at once as a different alpha on the running button.
        assertNotEquals(alpha, button(touch, "jump").alpha, 0.001f);
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_BUTTON_A);                         // reset the layout
        // Reset removes the saved overrides entirely and shows its toast.
        assertFalse(prefs.contains("layout_overrides"));
        assertEquals(game.getString(R.string.say_layout_reset), ShadowToast.getTextOfLatestToast());

        press(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_BUTTON_A);                         // Diag > export
        // Export starts a create-document request for a result instead of writing at once.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        // A one-byte cache file is made so the rebuild has a file to delete.
        File cache = new File(dir, "spirv/pipeline_cache.bin");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), new byte[]{1});
        press(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_BUTTON_A);                         // Image > rebuild the cache
        // Rebuilding deletes the cache file and shows its toast.
        assertFalse(cache.exists());
        assertEquals(game.getString(R.string.say_cache), ShadowToast.getTextOfLatestToast());
    }

    private void press(int... keys) {
        // Each key goes to the game in turn through Ui.press.
        for (int k : keys) Ui.press(game, k);
    }

    // Edit buttons from the pause panel: a dragged button is saved and used.
    @Test public void inGameEditorSavesAndUses() {
        launch();
        openPause();
        // Two steps down from the first entry reach Edit buttons, the same entry as MenuButton 2
        // above.
        Ui.press(game, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(game, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(game, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(touch.editing());
        ResolvedButton moved = dragFirstButtonAndSave(touch);
        assertTrue("the pause panel comes back", pause.isOpen());
        // The saved JSON must hold an entry for the moved id, and the running controls must place
        // that button where the editor left it.
        LayoutOverrides saved = LayoutOverrides.fromJson(prefs.getString("layout_overrides", ""));
        assertNotNull(saved.get(moved.def.id));
        assertEquals(moved.cx, button(touch, moved.def.id).cx, 1f);
    }

    // The counter shows with its mode, a tap switches the mode, a drag moves it and the
    // place is kept.
    @Test public void fpsCounterShowsSwitchesAndMoves() {
        // fps_counter 1 makes the counter start visible in its first mode.
        prefs.edit().putInt("fps_counter", 1).commit();
        launch();
        FpsCounter counter = Ui.find(root(), FpsCounter.class);
        assertEquals(View.VISIBLE, counter.getVisibility());
        int small = counter.getLayoutParams().height;
        // Down, move and up at one point count as a tap: the mode goes to 2 and the view grows
        // taller.
        tapRaw(counter, 10f, 10f, 10f, 10f);
        assertEquals(2, prefs.getInt("fps_counter", 0));
        assertTrue(counter.getLayoutParams().height > small);
        frames();
        float x0 = counter.getX();
        // A drag from (10,10) to (300,120) must move the view 290 px in x; its left edge is then
        // stored as a fraction of the parent width, e.g. x 290 in a 1450 px parent stores 0.2.
        tapRaw(counter, 10f, 10f, 300f, 120f);
        assertEquals(x0 + 290, counter.getX(), 1f);
        assertEquals(counter.getX() / ((View) counter.getParent()).getWidth(), prefs.getFloat("counter_x", -1), 0.001f);
    }

    /** Down at one raw point, move and up at another. */
    private static void tapRaw(View v, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        for (Object[] s : new Object[][]{{MotionEvent.ACTION_DOWN, x0, y0}, {MotionEvent.ACTION_MOVE, x1, y1},
                {MotionEvent.ACTION_UP, x1, y1}}) {
            MotionEvent e = MotionEvent.obtain(now, now, (Integer) s[0], (Float) s[1], (Float) s[2], 0);
            // onTouchEvent is called on the counter itself, skipping dispatch and any parent
            // offset, so the given points reach it unchanged.
            v.onTouchEvent(e);
            e.recycle();
        }
    }
}
