/*
 * Turns finger input on a full-screen Android view into controller state for native code. Touches
 * go into a ControlsCore, which hit-tests them against a layout resolved from a JSON preset asset,
 * the user's overrides and the screen's safe insets. A Choreographer callback re-queues itself
 * every frame while attached; it drains look deltas and pushes the mask, move vector and triggers,
 * but only when these differ from what was last sent. applyPreferences must run before core and
 * preset exist; until then touch, drawing and the pump return early. A non-null editor routes
 * touches and drawing to the layout editor, and a detected gamepad hides the overlay until a touch
 * brings it back.
 */
package io.github.obleno.cod2recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.Choreographer;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import io.github.obleno.cod2recomp.touch.ControlSettings;
import io.github.obleno.cod2recomp.touch.ControlsCore;
import io.github.obleno.cod2recomp.touch.GyroAim;
import io.github.obleno.cod2recomp.touch.LayoutEditor;
import io.github.obleno.cod2recomp.touch.LayoutOverrides;
import io.github.obleno.cod2recomp.touch.LayoutResolver;
import io.github.obleno.cod2recomp.touch.LookAccumulator;
import io.github.obleno.cod2recomp.touch.MiniJson;
import io.github.obleno.cod2recomp.touch.Preset;
import io.github.obleno.cod2recomp.touch.ResolvedButton;
import io.github.obleno.cod2recomp.touch.ScreenMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The touch overlay: resolves a {@link Preset} + the user's customisation for
 * the current screen, hit-tests fingers, draws a flat translucent shell, and
 * streams state to the native input layer.
 *
 * <p>Sends pure state — the analog stick as a vector, triggers as 0/1, buttons
 * as a bitmask. State goes to native <em>only when it changes</em> (and at most
 * once per vsync via {@link Choreographer}).
 *
 * <p>Fingers are handled by {@link ControlsCore}, presets by {@link Preset},
 * layout by {@link LayoutResolver}/{@link LayoutEditor}, motion aim by
 * {@link GyroAim} — what remains here is Android glue: views, touch events,
 * gyroscope, assets and drawing. Editor text flows through {@link Lang} /
 * {@link LayoutEditor#setText}.
 */
public class TouchControls extends View implements SensorEventListener, InputManager.InputDeviceListener {

    /**
     * Log tag for the warning and info lines written by preset loading, the gyro gate and pad
     * detection.
     */
    private static final String TAG = "Cod2Touch";

    /** Shared preferences file and keys for the controls. */
    static final String PREFS = "controls";
    /**
     * Holds the overrides as a JSON string; resetLayout removes it, so the next applyPreferences
     * parses an empty string.
     */
    static final String KEY_OVERRIDES = "layout_overrides";
    static final String KEY_OPACITY = "opacity";
    static final String KEY_SCALE = "scale";
    static final String KEY_VISIBLE = "visible";

    /**
     * Fetched once in the constructor; sensors may be null, which updateSensors and
     * onDetachedFromWindow both check before use.
     */
    private final InputManager inputManager;
    private final SensorManager sensors;
    private final SharedPreferences prefs;

    /**
     * Replaced wholesale by applyPreferences; this default instance lets refreshPad and shown read
     * fields before prefs are first loaded.
     */
    private ControlSettings settings = new ControlSettings();
    private LayoutOverrides overrides = new LayoutOverrides();
    /**
     * Null until applyPreferences runs; relayout and startEditor do nothing while it is null.
     */
    private Preset preset;
    /**
     * Null until applyPreferences; onTouchEvent, onDraw, pump and pushState all return early
     * without it, so the overlay is inert before prefs load.
     */
    private ControlsCore core;
    /**
     * Non-null exactly while the layout editor is open; touch handling, drawing, look sending and
     * state pushes all branch on it.
     */
    private LayoutEditor editor;

    /** Whether the gyroscope listener is currently registered. */
    private boolean gyroOn;
    /**
     * Lets the frame callback stop re-queuing after detach and keeps the gyroscope from
     * registering while off-window.
     */
    private boolean attached;

    /**
     * Safe-area insets in pixels, each at least 10dp once readInsets has run; they are zero before
     * the first insets dispatch.
     */
    private float insetT, insetB, insetL, insetR;

    /**
     * Physical gamepad attached → overlay auto-hidden. {@code padOverride} is
     * the touch redemption valve (see {@link #onTouchEvent}).
     */
    private boolean padPresent;
    /**
     * Cleared whenever pad presence flips or prefs are reapplied, so a newly attached pad hides
     * the overlay again.
     */
    private boolean padOverride;
    /** Extra button bits OR-ed into the sent mask; used for the short START pulse. */
    private int forceMask;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /** Icon drawables cache keyed by the lower-case action name. */
    private final Map<String, Drawable> icons = new HashMap<>();

    /**
     * Last values given to sendState, compared in pushState to skip unchanged frames; starting at
     * -1 means a first unforced push with mask 0 still goes out.
     */
    private int sentMask = -1;
    private float sentLx, sentLy;
    private boolean sentLt, sentRt;

    /** Look deltas collect here; the per-vsync pump sends them to native. */
    private final LookAccumulator look = new LookAccumulator();
    /**
     * Both the core and the gyro get this accumulator, so touch look and motion aim are summed
     * into one sendLook per frame.
     */
    private final GyroAim gyro = new GyroAim(look);

    /**
     * Guards against posting the frame callback twice, which would run the pump more than once per
     * vsync.
     */
    private boolean frameQueued;
    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            // Cleared first so queueFrame can post again; once detached, the early return leaves
            // nothing queued and the loop ends.
            frameQueued = false;
            if (!attached) return;
            pump();
            queueFrame();
        }
    };

    private SettingsListener settingsListener;

    public TouchControls(Context ctx) {
        super(ctx);
        // Private prefs file read by applyPreferences and written by saveSettings and the editor's
        // save path.
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        inputManager = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        ring.setStyle(Paint.Style.STROKE);
        setFocusable(false);
        // Every insets dispatch recomputes the safe area and re-lays out; returning the insets
        // unchanged lets them continue to propagate.
        setOnApplyWindowInsetsListener((v, insets) -> {
            readInsets(insets); relayout(); return insets;
        });
    }

    /**
     * Returns the live settings object, not a copy; it is replaced on every applyPreferences.
     */
    ControlSettings settings() { return settings; }

    // ---- settings ------------------------------------------------------------

    /** Re-read everything from prefs and re-lay out (cheap). */
    void applyPreferences() {
        // Settings load first because the preset choice, the new core, pad auto-hide and the gyro
        // gate all read them.
        settings = ControlSettings.fromMap(prefs.getAll());
        overrides = LayoutOverrides.fromJson(prefs.getString(KEY_OVERRIDES, ""));
        preset = loadPreset(settings.preset);
        // A fresh core drops any fingers held under the old one.
        core = new ControlsCore(settings, look);
        // Pad detection counts only when auto-hide is on; otherwise the overlay is never hidden by
        // a controller.
        padPresent = settings.autoHidePad && physicalPadPresent();
        padOverride = false;
        relayout();
        updateSensors();
        pushEnabled();
        // Forced so native receives the rebuilt state even if it matches the last values sent.
        pushState(true);
        invalidate();
    }

    /** Writes each settings field to prefs with its matching type. */
    void saveSettings(ControlSettings s) {
        SharedPreferences.Editor e = prefs.edit();
        // Booleans, Integers and Floats keep their prefs type; anything else, including null, is
        // stored as String.valueOf, so null becomes the text "null".
        for (Map.Entry<String, Object> entry : s.toMap().entrySet()) {
            Object v = entry.getValue();
            if (v instanceof Boolean) e.putBoolean(entry.getKey(), (Boolean) v);
            else if (v instanceof Integer) e.putInt(entry.getKey(), (Integer) v);
            else if (v instanceof Float) e.putFloat(entry.getKey(), (Float) v);
            else e.putString(entry.getKey(), String.valueOf(v));
        }
        // apply commits in memory at once and writes to disk asynchronously.
        e.apply();
    }

    private Preset loadPreset(String id) {
        // Tries the requested id, then the built-in fallback; if the requested id is the fallback,
        // it is simply tried twice.
        for (String candidate : new String[] { id, "right_one_fire" }) {
            try {
                return Preset.parse(readAsset("presets/" + candidate + ".json"),
                        name -> {
                            // Preset.parse can ask for other presets by name; an unreadable one is
                            // rethrown unchecked, which the catch below also covers.
                            try { return readAsset("presets/" + name + ".json"); }
                            catch (IOException e) { throw new RuntimeException(e); }
                        });
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "preset " + candidate + ": " + e);
            }
        }
        // Reached only when both candidates failed to read or parse.
        throw new IllegalStateException("no layout preset in the APK");
    }

    private String readAsset(String path) throws IOException {
        // Reads the whole asset in 4 KB chunks until read returns no bytes, then decodes the
        // collected bytes as UTF-8.
        try (InputStream in = getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** The built-in layout ids for the settings sheet's preset picker. */
    List<String> presetNames() {
        List<String> names = new ArrayList<>();
        try {
            // A missing or non-list "presets" entry yields an empty list; only a read or parse
            // exception adds the fallback id.
            Object o = MiniJson.parseObject(readAsset("presets/index.json")).get("presets");
            if (o instanceof List) for (Object e : (List<?>) o) names.add(String.valueOf(e));
        } catch (IOException | RuntimeException e) {
            names.add("right_one_fire");
        }
        return names;
    }

    // ---- layout --------------------------------------------------------------

    /** Safe area: cutout, 30% of the largest rounded corner, and a 10dp floor. */
    private void readInsets(WindowInsets wi) {
        // Example at density 3 with a top cutout of 80px and a largest corner radius of 100px:
        // inflate is max(30, 30) = 30, so insetT = 80 and the other three sides are 30.
        float dp = getResources().getDisplayMetrics().density;
        float l = 0, t = 0, r = 0, b = 0;
        DisplayCutout cut = wi.getDisplayCutout();
        if (cut != null) {
            l = cut.getSafeInsetLeft(); t = cut.getSafeInsetTop();
            r = cut.getSafeInsetRight(); b = cut.getSafeInsetBottom();
        }
        float corner = 0f;
        // getRoundedCorner returns null where the display reports no rounding, and those corners
        // are skipped.
        for (int pos : new int[] {
                RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
                RoundedCorner.POSITION_BOTTOM_LEFT, RoundedCorner.POSITION_BOTTOM_RIGHT }) {
            RoundedCorner rc = wi.getRoundedCorner(pos);
            if (rc != null) corner = Math.max(corner, rc.getRadius());
        }
        float inflate = Math.max(10 * dp, corner * 0.3f);
        insetL = Math.max(l, inflate); insetR = Math.max(r, inflate);
        insetT = Math.max(t, inflate); insetB = Math.max(b, inflate);
    }

    private ScreenMetrics metrics() {
        float dp = getResources().getDisplayMetrics().density;
        // Clamps again at 10dp because the insets stay zero until the first insets dispatch, which
        // can come after the first layout.
        float floor = 10 * dp;
        return new ScreenMetrics(getWidth(), getHeight(), dp,
                Math.max(insetL, floor), Math.max(insetT, floor),
                Math.max(insetR, floor), Math.max(insetB, floor));
    }

    private void relayout() {
        // Does nothing until prefs are loaded and the view is measured; onSizeChanged and the
        // insets listener call it again once both are true.
        if (core == null || preset == null || getWidth() == 0) return;
        ScreenMetrics m = metrics();
        // Besides the resolved buttons, the core gets the width, density and the preset's side and
        // zone for the moving stick.
        core.setLayout(LayoutResolver.resolve(preset, overrides, settings, m),
                m.width, m.density, preset.moveSide, preset.moveZone);
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        relayout();
    }

    // ---- in-game layout editor ----------------------------------------------

    private static Map<String, String> editorText() {
        // Keys are the ones LayoutEditor looks up; Lang.s is given the English and Portuguese text
        // for each.
        Map<String, String> t = new HashMap<>();
        t.put("banner", Lang.s("DRAG TO MOVE", "ARRASTE PARA MOVER"));
        t.put("reset", Lang.s("RESET", "RESTAURAR"));
        t.put("exit", Lang.s("EXIT", "SAIR"));
        t.put("save", Lang.s("SAVE AND USE", "SALVAR E USAR"));
        t.put("look", Lang.s("LOOK", "APARÊNCIA"));
        t.put("opacity", Lang.s("OPACITY", "OPACIDADE"));
        t.put("size", Lang.s("SIZE", "TAMANHO"));
        t.put("button_size", Lang.s("SIZE", "TAMANHO"));
        t.put("button_opacity", Lang.s("OPACITY", "OPACIDADE"));
        return t;
    }

    boolean editing() { return editor != null; }

    void exitEditor() {
        // EXIT discards the editor's changes: finishEditor re-reads everything from prefs.
        if (editor != null) finishEditor(LayoutEditor.Result.EXIT);
    }

    void startEditor() {
        // Needs a preset and a measured view; releaseAll first so no finger keeps a button held
        // once touches go to the editor.
        if (preset == null || getWidth() == 0) return;
        releaseAll();
        LayoutEditor.setText(editorText());
        editor = new LayoutEditor(preset, overrides, settings, metrics());
        // Keeps the core enabled during editing, the same rule pushEnabled applies.
        if (core != null) core.setEnabled(true);
        invalidate();
    }

    private void finishEditor(LayoutEditor.Result r) {
        if (r == LayoutEditor.Result.RESET) return; // reset keeps the editor open
        // SAVE adopts the editor's overrides, stamps them with the current preset name, persists
        // them and writes the current settings as well.
        if (r == LayoutEditor.Result.SAVE) {
            overrides = editor.overrides();
            overrides.preset = preset.name;
            prefs.edit().putString(KEY_OVERRIDES, overrides.toJson()).apply();
            saveSettings(settings);
        }
        editor = null;
        // EXIT rebuilds settings, overrides and core from prefs, undoing unsaved changes; SAVE
        // keeps the in-memory state and only re-lays out.
        if (r == LayoutEditor.Result.EXIT) applyPreferences();
        else relayout();
        pushEnabled();
        // The listener hears about every close except RESET, which returns before reaching here.
        if (settingsListener != null) settingsListener.onEditorClosed();
    }

    // ---- gate + gamepad interplay -------------------------------------------

    /** Briefly presses START (mask bit 64) while the overlay is shown and not editing. */
    boolean pulseStart() {
        if (!shown() || editor != null) return false;
        // forceMask is OR-ed in even when the state is otherwise inactive, so the press reaches
        // native.
        forceMask = 64;
        pushState(true);
        // 160 ms later the bit is cleared and a forced push sends the release.
        postDelayed(() -> { forceMask = 0; pushState(true); }, 160L);
        return true;
    }

    void resetLayout() {
        // Clearing prefs and memory together means a later applyPreferences also starts from no
        // overrides.
        overrides = new LayoutOverrides();
        prefs.edit().remove(KEY_OVERRIDES).apply();
        relayout();
    }

    // Skip virtual devices; a real pad reports gamepad or joystick sources and
    // has both the A and B face buttons.
    private InputDevice physicalPad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Null ids, which can occur if a device disappears between the two calls, and virtual
            // devices are skipped.
            if (d == null || d.isVirtual()) continue;
            int src = d.getSources();
            boolean pad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            if (!pad) continue;
            // hasKeys returns one flag per keycode, so both entries must be true.
            boolean[] face = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
            if (face.length == 2 && face[0] && face[1]) return d;
        }
        return null;
    }

    private boolean physicalPadPresent() { return physicalPad() != null; }

    /** One attachment line: "'DualSense' id 5 vendor 1356 product 3302 sources 0x401". */
    private static String describe(InputDevice d) {
        // Builds the log line refreshPad writes when a controller hides the overlay.
        return "'" + d.getName() + "' id " + d.getId()
                + " vendor " + d.getVendorId() + " product " + d.getProductId()
                + " sources 0x" + Integer.toHexString(d.getSources());
    }

    /**
     * Any add, remove or change re-runs detection, since a change can alter a device's sources or
     * keys.
     */
    @Override public void onInputDeviceAdded(int id) { refreshPad(); }
    @Override public void onInputDeviceRemoved(int id) { refreshPad(); }
    @Override public void onInputDeviceChanged(int id) { refreshPad(); }

    private void refreshPad() {
        // With auto-hide off the pad is treated as absent.
        InputDevice pad = settings.autoHidePad ? physicalPad() : null;
        boolean now = pad != null;
        // Only a flip in presence acts; repeated device events with the same result change
        // nothing.
        if (now == padPresent) return;
        padPresent = now;
        padOverride = false;
        if (now) Log.i(TAG, "touch overlay hidden by a controller: "
                + describe(pad) + " (a touch on the screen shows it again)");
        // Cancelling fingers means no button stays pressed after the overlay hides or reappears.
        if (core != null) core.cancelAll();
        pushEnabled();
        pushState(true);
        updateSensors();
        invalidate();
    }

    private boolean shown() {
        // Example: visible on, pad present and no override means hidden; one touch sets the
        // override and shows it again.
        return settings.visible && (!padPresent || padOverride);
    }

    /**
     * The core stays enabled while the overlay or the editor is up; the native
     * side follows the overlay's visibility only.
     */
    private void pushEnabled() {
        // Native is told to enable only when the overlay is shown, while the core also stays on
        // for the editor.
        boolean want = shown();
        if (core != null) core.setEnabled(want || editor != null);
        sendEnabled(want);
    }

    // ---- gyro lifecycle ------------------------------------------------------

    /**
     * The single gyro gate: registered only while attached, with gyro aim
     * enabled and the overlay shown.
     */
    private void updateSensors() {
        // With no gyroscope, gyroOn stays false, so every later call looks the sensor up again.
        boolean want = attached && settings.gyroMode != ControlSettings.GyroMode.OFF && shown();
        if (want == gyroOn || sensors == null) return;
        if (want) {
            Sensor s = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (s == null) { Log.w(TAG, "no gyroscope"); return; }
            // Clears GyroAim state left from the previous registration before samples resume.
            gyro.reset();
            sensors.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensors.unregisterListener(this);
        }
        gyroOn = want;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // Samples are ignored before prefs load and while editing.
        if (core == null || editor != null) return;
        // Only two rotations are passed: ROTATION_270 gives 270 and anything else, or no display
        // yet, gives 90.
        int rotation = 90;
        if (getDisplay() != null) {
            rotation = getDisplay().getRotation() == Surface.ROTATION_270 ? 270 : 90;
        }
        // Passes the raw three axes, the sample timestamp in nanoseconds, and the core's ads and
        // touching flags.
        gyro.onSample(settings, event.values[0], event.values[1], event.values[2],
                event.timestamp, rotation, core.ads(), core.touching());
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

    // ---- lifecycle -----------------------------------------------------------

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before refreshPad and updateSensors, since the gyro gate requires attached.
        attached = true;
        inputManager.registerInputDeviceListener(this, null);
        // Triggers the insets listener so the safe area is known for layout.
        requestApplyInsets();
        refreshPad();
        updateSensors();
        queueFrame();
    }

    @Override protected void onDetachedFromWindow() {
        // Cleared first so a pending frame callback returns without re-queuing.
        attached = false;
        inputManager.unregisterInputDeviceListener(this);
        if (sensors != null) sensors.unregisterListener(this);
        // Reset by hand because unregisterListener bypasses updateSensors.
        gyroOn = false;
        // Releases held fingers and sends a forced released state so nothing stays held in native
        // after detach.
        releaseAll();
        super.onDetachedFromWindow();
    }

    // ---- per-vsync pump ------------------------------------------------------

    private void queueFrame() {
        // Posts at most one callback; doFrame clears the flag and re-posts.
        if (frameQueued) return;
        frameQueued = true;
        Choreographer.getInstance().postFrameCallback(frame);
    }

    private void pump() {
        if (core == null) return;
        // Drained every frame even when not sent, so look gathered while hidden or editing is
        // discarded rather than delivered later.
        float[] lk = look.drain();
        if ((lk[0] != 0 || lk[1] != 0) && shown() && editor == null) sendLook(lk[0], lk[1]);
        // The settings request is consumed once; fingers are released first so nothing stays held
        // behind the settings sheet.
        if (core.takeSettingsRequest()) {
            releaseAll();
            if (settingsListener != null) settingsListener.onOpenSettings();
        }
        // Unforced, so it sends only if something changed since the last push.
        pushState(false);
        // Only redraw while the stick or a held button needs to follow the finger.
        if (core.moveActive() || anyDown()) invalidate();
    }

    private boolean anyDown() {
        // True as soon as any resolved button is held.
        for (ResolvedButton b : core.buttons()) if (core.isDown(b)) return true;
        return false;
    }

    /** Send controls state to native only when it actually changed. */
    private void pushState(boolean force) {
        if (core == null) return;
        // While hidden or editing, state is sent as neutral: no buttons, a zero vector and both
        // triggers off.
        boolean active = shown() && editor == null;
        int mask = (active ? core.padMask() : 0) | forceMask;
        float[] mv = active ? core.moveVector() : new float[] { 0f, 0f };
        boolean lt = active && core.leftTrigger();
        boolean rt = active && core.rightTrigger();
        // Compares floats exactly; any stick change, however small, counts as a change.
        if (!force && mask == sentMask && mv[0] == sentLx && mv[1] == sentLy
                && lt == sentLt && rt == sentRt) return;
        sentMask = mask; sentLx = mv[0]; sentLy = mv[1]; sentLt = lt; sentRt = rt;
        // Triggers go out as 1 or 0.
        sendState(mask, mv[0], mv[1], lt ? 1f : 0f, rt ? 1f : 0f);
    }

    // ---- chrome requests -----------------------------------------------------

    /** Receives the overlay's request to open the settings sheet. */
    interface SettingsListener {
        /**
         * Called from pump after releaseAll when the core asks for the settings sheet.
         */
        void onOpenSettings();
        /** Called after the editor closes. */
        default void onEditorClosed() {}
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    void setSettingsListener(SettingsListener l) { settingsListener = l; }

    /** Drop every held finger and pending look delta, then send the released state. */
    void releaseAll() {
        // Forced push so native sees the release even if the last sent state already matched.
        if (core != null) core.cancelAll();
        look.reset();
        pushState(true);
        invalidate();
    }

    // ---- input ---------------------------------------------------------------

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning false before prefs load leaves the touches for other views.
        if (core == null) return false;
        int action = e.getActionMasked(), idx = e.getActionIndex();

        // While editing, every touch goes to the editor and none reaches the core.
        if (editor != null) return onEditorTouch(e, action, idx);

        // Touch redemption valve: a touch is itself the strongest proof the
        // user is using the screen, so one down gesture shows the overlay
        // again while a pad is attached. In-memory only — never persisted.
        if (!shown() && settings.visible && padPresent
                && action == MotionEvent.ACTION_DOWN) {
            // Only an ACTION_DOWN while hidden by a pad counts, so a gesture already in progress
            // cannot flip it mid-stream.
            padOverride = true;
            Log.i(TAG, "touch overlay shown again by a touch (a controller was hiding it)");
            core.cancelAll();
            pushEnabled();
            pushState(true);
            updateSensors();
            invalidate();
        }
        // Returning false lets touches reach views underneath while hidden.
        if (!shown()) return false; // hidden overlay owns no pointers
        switch (action) {
            // Falls through on purpose: a fresh gesture first drops any fingers left from a lost
            // UP, keeping the toggles, then is handled like any other pointer down.
            case MotionEvent.ACTION_DOWN: core.dropPointers(); // drop stale fingers
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Example: a finger landing on empty screen changes no bit or trigger, so there is
                // no vibration; landing on a button that sets a bit vibrates once.
                int before = core.padMask();
                boolean ltBefore = core.leftTrigger(), rtBefore = core.rightTrigger();
                core.down(e.getPointerId(idx), e.getX(idx), e.getY(idx));
                if (settings.haptics && (core.padMask() != before
                        || core.leftTrigger() != ltBefore || core.rightTrigger() != rtBefore)) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Batched historical samples are replayed oldest first before the current
                // position, so the core sees the whole path.
                int hist = e.getHistorySize();
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    for (int h = 0; h < hist; h++) core.move(id, e.getHistoricalX(i, h), e.getHistoricalY(i, h));
                    core.move(id, e.getX(i), e.getY(i));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On UP or CANCEL every pointer still in the event is released, covering a gesture
                // cancelled with several fingers down.
                for (int i = 0; i < e.getPointerCount(); i++) core.up(e.getPointerId(i));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                core.up(e.getPointerId(idx));
                break;
        }
        // Unforced, so unchanged touches send nothing; redraw happens on every event.
        pushState(false);
        invalidate();
        return true;
    }

    private boolean onEditorTouch(MotionEvent e, int action, int idx) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Any non-NONE result goes to finishEditor; RESET returns there and leaves the
                // editor open.
                LayoutEditor.Result r =
                        editor.down(e.getPointerId(idx), e.getX(idx), e.getY(idx));
                if (r != LayoutEditor.Result.NONE) finishEditor(r);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    editor.move(e.getPointerId(i), e.getX(i), e.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < e.getPointerCount(); i++) editor.up(e.getPointerId(i));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                editor.up(e.getPointerId(idx));
                break;
        }
        invalidate();
        return true;
    }

    // ---- drawing: flat pill shell, faint held fill, thin ring ----------------

    @Override protected void onDraw(Canvas c) {
        // Draws nothing before prefs load; the editor replaces the overlay entirely, and a hidden
        // overlay draws nothing.
        if (core == null) return;
        if (editor != null) { drawEditor(c); return; }
        if (!shown()) return;
        float dp = getResources().getDisplayMetrics().density;
        // The active stick draws a faint filled base at full radius with a ring, plus a knob at
        // half the radius at the finger.
        if (core.moveActive()) {
            float r = core.moveRadius();
            ring.setColor(0xFFFFFFFF); ring.setStrokeWidth(2 * dp);
            fill.setColor(0xFFFFFFFF); fill.setAlpha(alpha(0.08f));
            c.drawCircle(core.moveBaseX(), core.moveBaseY(), r, fill);
            ring.setAlpha(alpha(0.55f));
            c.drawCircle(core.moveBaseX(), core.moveBaseY(), r, ring);
            fill.setColor(0xFFFFFFFF); fill.setAlpha(alpha(0.45f));
            c.drawCircle(core.moveX(), core.moveY(), r * 0.5f, fill);
        }
        for (ResolvedButton b : core.buttons()) drawButton(c, b, core.isDown(b), false);
    }

    private int alpha(float a) {
        // Clamps to 0..1 and scales to 0..255; for example 0.55 gives 140.
        return Math.round(255 * Math.max(0f, Math.min(1f, a)));
    }

    /** Icon for a button, cached; null falls back to a centred text label. */
    private Drawable iconFor(ResolvedButton b) {
        // Looks up a drawable named ic_btn_ plus the lower-case action; misses are cached as null
        // so the lookup runs once.
        String name = b.def.action.name().toLowerCase(Locale.ROOT);
        if (name.equals("fire2")) name = "fire"; // shares the fire icon
        // containsKey rather than a null check, because a cached null marks an icon that does not
        // exist.
        if (icons.containsKey(name)) return icons.get(name);
        int res = getResources().getIdentifier("ic_btn_" + name, "drawable",
                getContext().getPackageName());
        Drawable d = null;
        if (res != 0) {
            // mutate lets the per-button tint, alpha and bounds apply to this drawable alone.
            d = getResources().getDrawable(res, null).mutate();
        }
        icons.put(name, d);
        return d;
    }

    private void drawButton(Canvas c, ResolvedButton b, boolean down, boolean selected) {
        float dp = getResources().getDisplayMetrics().density;
        // Example: a button alpha of 0.275 gives dim 0.5; 0.8 caps at 1.
        float dim = Math.min(1f, b.alpha / 0.55f); // opacity 0.55 ↔ fully opaque
        // A held button shrinks by 6 percent.
        float r = b.r * (down ? 0.94f : 1f);
        fill.setColor(down ? 0xFFFFFFFF : 0xFF0E0E0E);
        // The held fill has a floor of 0.6 on dim so presses stay visible at low opacity: dim 0.5
        // gives 0.88 × 0.6 ≈ 0.53, alpha 135.
        fill.setAlpha(alpha(down ? 0.88f * Math.max(dim, 0.6f) : 0.58f * dim));
        c.drawCircle(b.cx, b.cy, r, fill);

        ring.setColor(selected ? 0xFFFFD54A : 0xFFFFFFFF);
        ring.setStrokeWidth(selected ? 3.5f * dp : 2 * dp);
        ring.setAlpha(alpha(selected ? 1f : 0.7f * dim));
        c.drawCircle(b.cx, b.cy, r, ring);

        Drawable icon = iconFor(b);
        if (icon != null) {
            // Icons on buttons with a radius of at least 30dp fill 46 percent of the radius per
            // side, smaller ones 54 percent.
            float half = r * (b.r >= 30 * dp ? 0.46f : 0.54f);
            icon.setBounds(Math.round(b.cx - half), Math.round(b.cy - half),
                    Math.round(b.cx + half), Math.round(b.cy + half));
            icon.setTint(down ? 0xFF111111 : 0xFFFFFFFF);
            icon.setAlpha(alpha(Math.max(dim, 0.7f)));
            icon.draw(c);
        }

        // Labels: always in the editor, in play only when the user opted in —
        // or when the icon failed to load.
        if (settings.showLabels || editor != null || icon == null) {
            text.setColor(0xFFFFFFFF); text.setAlpha(alpha(Math.max(dim, 0.7f)));
            text.setShadowLayer(3 * dp, 0, dp, 0xFF000000);
            if (icon == null) { // broken asset: a letter beats a hole
                // The fallback letter is centred on the button, at most 15dp or 42 percent of the
                // radius.
                text.setTextSize(Math.min(b.r * 0.42f, 15 * dp));
                c.drawText(b.def.label, b.cx, b.cy + text.getTextSize() * 0.35f, text);
            } else {
                text.setTextSize(Math.min(10 * dp, b.r * 0.42f));
                // With an icon, the label sits below the circle, at most 10dp.
                c.drawText(b.def.label, b.cx, b.cy + b.r + text.getTextSize() + 2 * dp, text);
            }
            // The paint is shared with the editor banner and chrome, so the shadow is cleared
            // after use.
            text.clearShadowLayer();
        }
    }

    /** In-game layout editor: scrim, draggable buttons, chrome from {@link LayoutEditor}. */
    private void drawEditor(Canvas c) {
        float dp = getResources().getDisplayMetrics().density;
        c.drawColor(0x66000000); // dim the live game so drag targets dominate
        for (ResolvedButton b : editor.buttons()) {
            // The selected button is outlined with the thicker ring.
            drawButton(c, b, false, b.def.id.equals(editor.selected()));
        }
        text.setColor(0xFFFFFFFF); text.setAlpha(255); text.setTextSize(18 * dp);
        ScreenMetrics m = metrics();
        // The banner is centred between the safe edges, 28dp below the safe top.
        c.drawText(LayoutEditor.banner(), (m.safeLeft() + m.safeRight()) / 2f,
                m.safeTop() + 28 * dp, text);
        for (LayoutEditor.Chrome ch : editor.chrome()) {
            rect.set(ch.x, ch.y, ch.x + ch.w, ch.y + ch.h);
            // The style comes from the chrome id and flags: ids ending in _panel are backgrounds,
            // slider entries are tracks, ids ending in _label are text only, and save and on pick
            // the button fill.
            boolean isPanel = ch.id.endsWith("_panel");
            if (isPanel) {
                fill.setColor(0xFF0B0B0B); fill.setAlpha(235);
                c.drawRoundRect(rect, 8 * dp, 8 * dp, fill);
                continue;
            }
            if (ch.slider) {
                // The knob x is x + w × value; with x 100, w 200 and value 0.5 it sits at 200.
                float cy = ch.y + ch.h / 2f, tr = 5 * dp, kx = ch.x + ch.w * ch.value;
                fill.setColor(0xFFFFFFFF); fill.setAlpha(90);
                c.drawRoundRect(ch.x, cy - tr / 2f, ch.x + ch.w, cy + tr / 2f, tr, tr, fill);
                fill.setColor(0xFFDCC38F); fill.setAlpha(255);
                // The filled part keeps at least the track's height in width, so a value of 0
                // still shows a rounded cap.
                c.drawRoundRect(ch.x, cy - tr / 2f, Math.max(ch.x + tr, kx), cy + tr / 2f, tr, tr, fill);
                fill.setColor(0xFFFFFFFF);
                c.drawCircle(kx, cy, 11 * dp, fill);
                continue;
            }
            boolean isLabel = ch.id.endsWith("_label");
            fill.setColor(isLabel ? 0x00000000
                    : ch.id.equals("save") ? 0xFF2E7D32 : (ch.on ? 0xFF8A7A4F : 0xFF33415C));
            fill.setAlpha(isLabel ? 0 : 235);
            c.drawRoundRect(rect, 6 * dp, 6 * dp, fill);
            text.setTextSize((isLabel ? 12 : 13) * dp); text.setAlpha(255);
            // Labels with ids starting with g_ are left-aligned at the rect's left edge;
            // everything else is centred.
            text.setTextAlign(isLabel && ch.id.startsWith("g_")
                    ? Paint.Align.LEFT : Paint.Align.CENTER);
            c.drawText(ch.label,
                    isLabel && ch.id.startsWith("g_") ? ch.x : ch.x + ch.w / 2f,
                    ch.y + ch.h / 2f + 5 * dp, text);
            // Restores centre alignment, which drawButton and the banner rely on.
            text.setTextAlign(Paint.Align.CENTER);
        }
    }

    // ---- native interface (KEEP: symbol names are API) ----

    /** Set once the native symbols are known to be missing: further calls
     *  short-circuit instead of throwing on every frame. */
    private static boolean nativeLinked = true;

    private static void sendEnabled(boolean enabled) {
        if (!nativeLinked) return;
        // The first missing symbol flips the flag; later calls return without touching native.
        try { nativeSetEnabled(enabled); }
        catch (UnsatisfiedLinkError e) { nativeLinked = false; }
    }

    private static void sendState(int buttons, float moveX, float moveY, float lt, float rt) {
        if (!nativeLinked) return;
        // Look slots go as zero here, because look travels separately through nativeLook each
        // frame.
        try { nativeSetState(buttons, moveX, moveY, 0f, 0f, lt, rt); }
        catch (UnsatisfiedLinkError e) { nativeLinked = false; }
    }

    private static void sendLook(float dx, float dy) {
        if (!nativeLinked) return;
        try { nativeLook(dx, dy); }
        catch (UnsatisfiedLinkError e) { nativeLinked = false; }
    }

    /**
     * Names and signatures must match the native library's exported symbols.
     */
    static native void nativeSetState(int buttonMask, float moveX, float moveY,
                                      float lookX, float lookY, float lt, float rt);
    static native void nativeLook(float dx, float dy);
    static native void nativeSetEnabled(boolean enabled);
}
