package io.github.obleno.cod2recomp.touch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The touch layer's core — no android.* types. Given pointer events and a
 * resolved layout, it answers WHAT IS PRESSED, where the move stick is, and
 * feeds look deltas into a {@link LookAccumulator}.
 *
 * <ul>
 *   <li>A pointer's role is fixed at {@link #down}: button, move stick, look,
 *       or nothing.</li>
 *   <li>Only ONE move-stick owner exists at a time; a second finger landing
 *       in the move zone does nothing.</li>
 * </ul>
 */
public final class ControlsCore {

    /** Inner dead-zone of the move stick, as a fraction of its radius. */
    private static final float DEAD = 0.12f;

    /** Extra hit margin (dp) around each button. */
    private static final float SLOP_DP = 6f;

    /** Move-stick radius in dp (scaled by density). */
    public static final float STICK_RADIUS_DP = 56f;

    /**
     * A pointer's role, fixed at down().
     */
    private enum Kind { BUTTON, MOVE, LOOK, NONE }

    private static final class Pointer {
        Kind kind = Kind.NONE;
        ResolvedButton button;
        float lastX, lastY;
        boolean alsoLook;   // fire-drag-also-looks
    }

    private final ControlSettings settings;
    private final LookAccumulator look;

    /**
     * Keyed by pointer id. Entries are added in down() and removed in up(), dropPointers() or cancelAll().
     */
    private final Map<Integer, Pointer> pointers = new HashMap<>();
    /** Toggled-on toggle buttons, by def id. */
    private final Set<String> toggled = new HashSet<>();

    private List<ResolvedButton> buttons = new ArrayList<>();

    // ---- move stick ----
    private int movePointer = -1;
    /**
     * The stick floats: its base is wherever the owning finger landed, not a fixed point on
     * screen.
     */
    private float baseX, baseY;   // where the pointer went DOWN
    private float stickX, stickY; // current thumb position

    private float density = 1f;
    /**
     * Placeholder values used until the first setLayout().
     */
    private float width = 1920f;
    private Preset.Side moveSide = Preset.Side.LEFT;
    private float moveZone = 0.5f;

    private boolean settingsRequested;
    private boolean enabled = true;

    public ControlsCore(ControlSettings settings, LookAccumulator look) {
        this.settings = settings;
        this.look = look;
    }

    /** Swap the whole resolved layout. */
    public void setLayout(List<ResolvedButton> resolved, float widthPx, float density,
                          Preset.Side side, float zone) {
        // The list is kept by reference and buttons() returns that same list. Live pointers keep
        // their old button, and held() compares defs by identity. A press therefore survives a
        // swap only if the new layout reuses the same ButtonDef objects.
        this.buttons = resolved;
        this.width = widthPx;
        this.density = density;
        this.moveSide = side;
        this.moveZone = zone;
    }

    public void setEnabled(boolean on) {
        this.enabled = on;
        // Dropping pointers, toggles and the stick owner ensures nothing stays pressed while the
        // layer is disabled.
        if (!on) cancelAll();
    }

    public List<ResolvedButton> buttons() {
        return buttons;
    }

    // ---- zones ----

    private boolean inMoveZone(float x) {
        // Example: width 1920 and zone 0.4 put the left-side zone at x < 768 and the right-side
        // zone at x > 1152.
        return moveSide == Preset.Side.LEFT
                ? x < width * moveZone
                : x > width * (1f - moveZone);
    }

    /** Button under the point; of overlapping buttons the nearest centre wins. */
    private ResolvedButton hit(float x, float y) {
        ResolvedButton best = null;
        float bestD = Float.MAX_VALUE;
        for (ResolvedButton b : buttons) {
            // The margin scales with density; at density 3 it is 18 px.
            if (!b.contains(x, y, SLOP_DP * density)) continue;
            // Squared distance is enough for comparison. On a tie, the earlier button in the list
            // wins.
            float d = (x - b.cx) * (x - b.cx) + (y - b.cy) * (y - b.cy);
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    private boolean isToggle(ButtonDef d) {
        // With adsToggle set, ADS toggles even if its def says HOLD. The setting is read on every
        // call, so changing it mid-press changes what counts as held.
        return d.behavior == ButtonDef.Behavior.TOGGLE
                || (d.action == Action.ADS && settings.adsToggle);
    }

    /** @return false only when the layer is disabled; otherwise the pointer
     *  is tracked and true is returned. */
    public boolean down(int id, float x, float y) {
        if (!enabled) return false;
        Pointer p = new Pointer();
        p.lastX = x;
        p.lastY = y;

        ResolvedButton b = hit(x, y);
        if (b != null) {
            p.kind = Kind.BUTTON;
            p.button = b;
            ButtonDef d = b.def;
            if (d.action == Action.SETTINGS) {
                settingsRequested = true;
            } else if (isToggle(d)) {
                // Toggles flip on down only; up() leaves them alone.
                if (toggled.contains(d.id)) toggled.remove(d.id);
                else toggled.add(d.id);
            }
            p.alsoLook = settings.fireDragLook
                    && (d.action == Action.FIRE || d.action == Action.FIRE2);
        } else if (inMoveZone(x) && movePointer < 0) {
            // First finger in the stick zone owns the stick for its lifetime.
            p.kind = Kind.MOVE;
            movePointer = id;
            baseX = stickX = x;
            baseY = stickY = y;
        } else if (!inMoveZone(x)) {
            // Everything outside the move zone is look.
            p.kind = Kind.LOOK;
        }
        // else: lost the stick race -> stays NONE and produces nothing.

        pointers.put(id, p);
        return true;
    }

    public void move(int id, float x, float y) {
        Pointer p = pointers.get(id);
        if (p == null || !enabled) return;
        float dx = x - p.lastX;
        float dy = y - p.lastY;
        p.lastX = x;
        p.lastY = y;

        if (p.kind == Kind.LOOK || (p.kind == Kind.BUTTON && p.alsoLook)) {
            // ads() is read on every move, so the sensitivity switches mid-drag when ADS changes.
            float[] deg = LookConverter.convert(dx, dy, density, settings, ads());
            look.add(deg[0], deg[1]);
        } else if (p.kind == Kind.MOVE) {
            float r = STICK_RADIUS_DP * density;
            float ox = x - baseX;
            float oy = y - baseY;
            float len = (float) Math.hypot(ox, oy);
            // Example: at density 3, r = 168 px. A thumb 336 px right of the base gives k = 0.5
            // and ox = 168.
            if (len > r) {           // thumb is clamped to the stick radius
                float k = r / len;
                ox *= k;
                oy *= k;
            }
            stickX = baseX + ox;
            stickY = baseY + oy;
        }
    }

    public void up(int id) {
        Pointer p = pointers.remove(id);
        if (p == null) return;
        // Releasing a toggle button leaves its toggle state as it is.
        if (p.kind == Kind.MOVE) movePointer = -1;
    }

    /** Drops every finger and the stick owner; toggles stay as they are. */
    public void dropPointers() {
        pointers.clear();
        movePointer = -1;
    }

    public void cancelAll() {
        dropPointers();
        // Toggles are cleared too, so a toggled ADS turns off. A pending settings request is kept.
        toggled.clear();
    }

    // ---- state read by the renderer and the game bridge ----

    private boolean held(ButtonDef d) {
        if (isToggle(d)) return toggled.contains(d.id);
        for (Pointer p : pointers.values()) {
            if (p.kind == Kind.BUTTON && p.button.def == d) return true;
        }
        return false;
    }

    public boolean isDown(ResolvedButton b) {
        return held(b.def);
    }

    /** SDL pad-button bitmask of all held PAD buttons. */
    public int padMask() {
        int mask = 0;
        for (ResolvedButton b : buttons) {
            if (b.def.action.kind == Action.Kind.PAD && held(b.def)) {
                // Two held buttons with the same id set the same bit once.
                mask |= 1 << b.def.action.padButton;
            }
        }
        return mask;
    }

    private boolean anyHeld(Action.Kind kind) {
        for (ResolvedButton b : buttons) {
            if (b.def.action.kind == kind && held(b.def)) return true;
        }
        return false;
    }

    public boolean leftTrigger() {
        return anyHeld(Action.Kind.LEFT_TRIGGER);
    }

    public boolean rightTrigger() {
        return anyHeld(Action.Kind.RIGHT_TRIGGER);
    }

    public boolean ads() {
        return leftTrigger();
    }

    /** Is any finger on a button or in the look zone. */
    public boolean touching() {
        for (Pointer p : pointers.values()) {
            // Move-stick and NONE pointers do not count as touching.
            if (p.kind != Kind.NONE && p.kind != Kind.MOVE) return true;
        }
        return false;
    }

    public boolean moveActive() {
        return movePointer >= 0;
    }

    /** Where the move stick's base is (px). */
    public float moveBaseX() { return baseX; }
    public float moveBaseY() { return baseY; }
    public float moveX() { return stickX; }
    public float moveY() { return stickY; }
    public float moveRadius() { return STICK_RADIUS_DP * density; }

    /**
     * Move vector in [-1,1], deadzoned and curved: zero inside the dead
     * radius, then eased so a small push moves slowly and a full push gives
     * full speed.
     */
    public float[] moveVector() {
        if (movePointer < 0) return new float[]{0f, 0f};
        float r = moveRadius();
        float vx = (stickX - baseX) / r;
        float vy = (stickY - baseY) / r;
        float len = (float) Math.hypot(vx, vy);
        if (len <= DEAD) return new float[]{0f, 0f};
        // Rescale [DEAD,1] -> [0,1] then ease (linear/quadratic mix).
        float t = Math.min(1f, (len - DEAD) / (1f - DEAD));
        float eased = 0.6f * t + 0.4f * t * t;
        float k = eased / len;
        return new float[]{vx * k, vy * k};
    }

    /** Settings button pressed? (one-shot). */
    public boolean takeSettingsRequest() {
        // Read-and-clear: several presses between reads collapse into one request.
        boolean r = settingsRequested;
        settingsRequested = false;
        return r;
    }
}
