/*
 * Edits a touch layout by keeping a private copy of the user's overrides and re-resolving every
 * button through LayoutResolver after each change. The toolbar, the look sliders and the
 * per-button steppers are rebuilt by chrome() on every call, and the same list serves drawing and
 * hit-testing. A down event claims a pointer for either a slider or a button drag and records
 * starting values. Later move events for that pointer read those values, and up releases them.
 * Reset and the sliders write into the shared ControlSettings object, so whoever holds it sees
 * those changes at once.
 */
package io.github.obleno.cod2recomp.touch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for the in-game layout editor: holds the working {@link LayoutOverrides}
 * and resolved buttons, and handles drag / resize / opacity actions. The view
 * renders {@link #buttons()} and {@link #chrome()}; every touch event is routed
 * through here so the editor stays testable and free of widget code.
 */
public final class LayoutEditor {

    public static final String BANNER = "DRAG TO MOVE";
    /**
     * Restored on reset; it lies inside the 10..100 range the opacity slider produces.
     */
    public static final int DEFAULT_OPACITY = 55;
    /**
     * Restored on reset; it lies inside the 60..150 range the size slider produces.
     */
    public static final int DEFAULT_SCALE = 100;

    // UI strings for the selected language; ids missing from the map fall back
    // to English.
    // Keys: banner, reset, exit, save, look, opacity, size, button_size,
    // button_opacity.
    private static final Map<String, String> TEXT = new HashMap<>();

    /**
     * Replaces the whole table, which is static and so shared by every editor instance.
     */
    public static void setText(Map<String, String> text) {
        TEXT.clear();
        TEXT.putAll(text);
    }

    /**
     * An id that is absent, or mapped to null, yields the English text.
     */
    private static String t(String id, String english) {
        String v = TEXT.get(id);
        return v != null ? v : english;
    }

    public static String banner() {
        return t("banner", BANNER);
    }

    private final Preset preset;
    private final ControlSettings settings;
    private final ScreenMetrics metrics;
    private final LayoutOverrides working;
    /**
     * Replaced by refresh() after every change, so buttons() must be read again after each event.
     */
    private List<ResolvedButton> resolved;
    private String selected;            // id of the highlighted button
    private boolean lookOpen;           // overlay sliders panel expanded

    // Drag state (single active touch).
    private int dragPointer = -1;
    /**
     * Snapshot taken from the resolved list at down time; its radius and definition are still used
     * after refresh() replaces that list.
     */
    private ResolvedButton dragButton;
    /**
     * The finger position, centre and stored dp offset at down time; each move is computed from
     * these rather than step by step.
     */
    private float dragStartX, dragStartY;
    private float startCx, startCy;
    private float startDx, startDy;
    /**
     * A slider hold and a button drag are tracked separately, so one finger can slide while
     * another drags.
     */
    private int sliderPointer = -1;
    private String sliderId;

    public LayoutEditor(Preset preset, LayoutOverrides current, ControlSettings settings,
                        ScreenMetrics metrics) {
        this.preset = preset;
        this.settings = settings;
        this.metrics = metrics;
        // Stamping the preset name makes the resolver apply these overrides to this preset.
        this.working = current != null ? current.copy() : new LayoutOverrides();
        this.working.preset = preset.name;
        // Resolves once up front so buttons() is never null before the first event.
        refresh();
    }

    public void refresh() {
        resolved = LayoutResolver.resolve(preset, working, settings, metrics);
    }

    public List<ResolvedButton> buttons() {
        return resolved;
    }

    public String selected() {
        return selected;
    }

    public LayoutOverrides overrides() {
        return working;
    }

    public boolean lookOpen() {
        return lookOpen;
    }

    /** A toolbar/overlay element the view should draw and the model hit-tests. */
    public static final class Chrome {
        public final String id;
        public final String label;
        public final float x, y, w, h;
        public final boolean slider;     // value 0..1 when true
        public final float value;
        public final boolean on;         // toggled state (e.g. LOOK open)

        Chrome(String id, String label, float x, float y, float w, float h) {
            this(id, label, x, y, w, h, false, 0f, false);
        }

        Chrome(String id, String label, float x, float y, float w, float h,
               boolean slider, float value, boolean on) {
            this.id = id;
            this.label = label;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.slider = slider;
            this.value = value;
            this.on = on;
        }

        /**
         * Edges are inclusive; when elements overlap, list order decides which one is hit.
         */
        boolean contains(float px, float py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }

        /** Labels and panel backgrounds are drawn but never hit. */
        public boolean decoration() {
            return id.endsWith("_label") || id.endsWith("_panel");
        }
    }

    /** Top bar: RESET / EXIT / SAVE AND USE / LOOK. Plus, when LOOK is open, the
     *  OPACITY and SIZE sliders. Plus, when a button is selected, the size and
     *  opacity steppers beneath. */
    public List<Chrome> chrome() {
        // For example, at density 2 each button is 216 px wide with 20 px gaps, giving a total of
        // 924; on a 0..2400 safe width, x0 = (2400 - 924) / 2 = 738.
        List<Chrome> c = new ArrayList<>();
        float d = metrics.density;
        float bw = 108f * d, bh = 36f * d, gap = 10f * d;
        float total = bw * 4 + gap * 3;
        float x0 = (metrics.safeLeft() + metrics.safeRight() - total) / 2f;
        float y0 = metrics.safeTop() + 44f * d;
        c.add(new Chrome("reset", t("reset", "RESET"),
                x0, y0, bw, bh));
        c.add(new Chrome("exit", t("exit", "EXIT"),
                x0 + (bw + gap), y0, bw, bh));
        c.add(new Chrome("save", t("save", "SAVE AND USE"),
                x0 + (bw + gap) * 2, y0, bw, bh));
        c.add(new Chrome("look", t("look", "LOOK"),
                x0 + (bw + gap) * 3, y0, bw, bh, false, 0f, lookOpen));

        if (lookOpen) {
            float pw = 320f * d, ph = 34f * d, pad = 12f * d, lbl = 118f * d;
            float px = (metrics.safeLeft() + metrics.safeRight() - pw) / 2f;
            float py = y0 + bh + 10f * d;
            c.add(new Chrome("g_panel", "", px, py, pw, ph * 2 + pad * 3));
            float ry = py + pad;
            c.add(new Chrome("g_opacity_label", t("opacity", "OPACITY") + " " + settings.opacity + "%",
                    px + pad, ry, lbl, ph));
            // Maps opacity 10..100 onto 0..1, so 55 gives 0.5.
            c.add(new Chrome("g_opacity", "", px + pad + lbl, ry, pw - lbl - pad * 2, ph,
                    true, (settings.opacity - 10) / 90f, false));
            ry += ph + pad;
            c.add(new Chrome("g_size_label", t("size", "SIZE") + " " + settings.scale + "%",
                    px + pad, ry, lbl, ph));
            // Maps scale 60..150 onto 0..1, so 100 gives about 0.44.
            c.add(new Chrome("g_size", "", px + pad + lbl, ry, pw - lbl - pad * 2, ph,
                    true, (settings.scale - 60) / 90f, false));
        }

        if (selected != null) {
            float sw = 44f * d, sh = 36f * d, sg = 8f * d;
            float lw = 78f * d;
            // Size and opacity steppers, centred just above the bottom safe edge.
            float rowW = sw * 2 + lw + sg * 2;
            // At density 1, rowW = 88 + 78 + 16 = 182, and the two rows plus a 30 px gap give 394.
            float blockW = rowW * 2 + 30f * d;
            float bx = (metrics.safeLeft() + metrics.safeRight()) / 2f - blockW / 2f;
            float by = metrics.safeBottom() - 52f * d;
            c.add(new Chrome("size_label", t("button_size", "SIZE"),
                    bx, by, lw, sh));
            c.add(new Chrome("size_minus", "-", bx + lw + sg, by, sw, sh));
            c.add(new Chrome("size_plus", "+", bx + lw + sg * 2 + sw, by, sw, sh));
            float ax = bx + rowW + 30f * d;
            c.add(new Chrome("alpha_label", t("button_opacity", "OPACITY"),
                    ax, by, lw, sh));
            c.add(new Chrome("alpha_minus", "-", ax + lw + sg, by, sw, sh));
            c.add(new Chrome("alpha_plus", "+", ax + lw + sg * 2 + sw, by, sw, sh));
        }
        return c;
    }

    /**
     * Labels are skipped, so a tap on a stepper label falls through to the button hit-test.
     */
    private Chrome chromeAt(float x, float y) {
        for (Chrome c : chrome()) {
            if (c.contains(x, y) && !c.decoration()) return c;
        }
        return null;
    }

    /** Result of a down event. */
    public enum Result { NONE, RESET, EXIT, SAVE }

    public Result down(int pointer, float x, float y) {
        Chrome c = chromeAt(x, y);
        if (c != null) {
            switch (c.id) {
                case "reset":
                    // Clearing the overrides and restoring the globals before refresh() puts every
                    // button back at its preset position.
                    working.clear();
                    settings.opacity = DEFAULT_OPACITY;
                    settings.scale = DEFAULT_SCALE;
                    refresh();
                    selected = null;
                    // A drag in progress would write its pre-reset offset back on the next move.
                    dragPointer = -1;
                    dragButton = null;
                    return Result.RESET;
                case "exit":
                    return Result.EXIT;
                case "save":
                    return Result.SAVE;
                case "look":
                    lookOpen = !lookOpen;
                    return Result.NONE;
                case "g_opacity":
                case "g_size":
                    // Only the first pointer claims a slider, and setSlider applies the value
                    // right away, so a tap without a move still sets it.
                    if (sliderPointer < 0) {
                        sliderPointer = pointer;
                        sliderId = c.id;
                        setSlider(c, x);
                    }
                    return Result.NONE;
                // Each stepper changes the selected button by 0.1 and does nothing when no button
                // is selected.
                case "size_minus": scale(-0.1f); return Result.NONE;
                case "size_plus": scale(0.1f); return Result.NONE;
                case "alpha_minus": alpha(-0.1f); return Result.NONE;
                case "alpha_plus": alpha(0.1f); return Result.NONE;
                default: return Result.NONE;
            }
        }
        // Panel background swallows the tap so it does not start a drag.
        if (lookOpen && panelContains(x, y)) return Result.NONE;

        // Otherwise: pick the nearest button under the finger, select and drag.
        ResolvedButton best = null;
        // Among buttons hit within their radius plus 6 dp of slop, the one with the closest centre
        // wins; ties keep the earlier button in preset order.
        float bestD = Float.MAX_VALUE;
        for (ResolvedButton b : resolved) {
            if (!b.contains(x, y, 6f * metrics.density)) continue;
            float d = (x - b.cx) * (x - b.cx) + (y - b.cy) * (y - b.cy);
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        // A tap on empty space clears the selection, which also removes the steppers.
        if (best == null) {
            selected = null;
            return Result.NONE;
        }
        // Selection moves to the tapped button even while another pointer is dragging, but a
        // second drag does not start.
        selected = best.def.id;
        if (dragPointer < 0) {
            dragPointer = pointer;
            dragButton = best;
            dragStartX = x;
            dragStartY = y;
            startCx = best.cx;
            startCy = best.cy;
            // No entry is created here; one is created only when the button actually moves.
            LayoutOverrides.Entry e = working.get(best.def.id);
            startDx = e != null ? e.dx : 0;
            startDy = e != null ? e.dy : 0;
        }
        return Result.NONE;
    }

    /**
     * The g_panel element exists only while LOOK is open; otherwise this returns false.
     */
    private boolean panelContains(float x, float y) {
        for (Chrome c : chrome()) {
            if (c.id.equals("g_panel")) return c.contains(x, y);
        }
        return false;
    }

    private void setSlider(Chrome c, float x) {
        // For example, a touch at the slider's midpoint gives frac 0.5, so opacity becomes 10 + 45
        // = 55 or scale becomes 60 + 45 = 105.
        float frac = Math.max(0f, Math.min(1f, (x - c.x) / c.w));
        if (c.id.equals("g_opacity")) settings.opacity = 10 + Math.round(frac * 90);
        else settings.scale = 60 + Math.round(frac * 90);
        refresh();
    }

    public void move(int pointer, float x, float y) {
        // If LOOK is closed mid-slide, the slider is no longer in chrome() and moves do nothing
        // until up.
        if (pointer == sliderPointer && sliderId != null) {
            for (Chrome c : chrome()) {
                if (c.id.equals(sliderId)) setSlider(c, x);
            }
            return;
        }
        if (pointer == dragPointer && dragButton != null) {
            // Clamp to the safe area so a button never lands under the status bar
            // or the gesture bar.
            float r = dragButton.r;
            // For example, with r = 50 and safeLeft 0, a target centre of 20 is pushed to 50, so
            // the whole circle stays visible.
            float tx = Math.max(metrics.safeLeft() + r, Math.min(metrics.safeRight() - r,
                    startCx + (x - dragStartX)));
            float ty = Math.max(metrics.safeTop() + r, Math.min(metrics.safeBottom() - r,
                    startCy + (y - dragStartY)));
            // The delta spans the whole gesture and is added to the down-time offset. For example,
            // with a BR anchor at density 2, a 100 px drag left becomes -50 dp, which is flipped
            // to +50 dp from the right edge.
            float[] delta = LayoutResolver.offsetDelta(dragButton.def.anchor,
                    tx - startCx, ty - startCy, metrics.density);
            LayoutOverrides.Entry e = working.edit(dragButton.def.id);
            e.dx = startDx + delta[0];
            e.dy = startDy + delta[1];
            // Re-stamped on each move so the resolver keeps applying this profile.
            working.preset = preset.name;
            refresh();
        }
    }

    /**
     * The two checks are independent; an unknown pointer changes nothing.
     */
    public void up(int pointer) {
        if (pointer == sliderPointer) {
            sliderPointer = -1;
            sliderId = null;
        }
        if (pointer == dragPointer) {
            dragPointer = -1;
            dragButton = null;
        }
    }

    private void scale(float step) {
        if (selected == null) return;
        LayoutOverrides.Entry e = working.edit(selected);
        // Rounding to hundredths keeps repeated steps exact: 1.0 becomes 1.1, not 1.1000001. The
        // result is kept within 0.5..2.0.
        e.scale = Math.max(0.5f, Math.min(2.0f, Math.round((e.scale + step) * 100f) / 100f));
        refresh();
    }

    private void alpha(float step) {
        if (selected == null) return;
        LayoutOverrides.Entry e = working.edit(selected);
        // A negative alpha means the button follows the global opacity, so the first step starts
        // from it: 55% gives 0.65. After that the button keeps its own value within 0.1..1.0.
        float cur = e.alpha >= 0 ? e.alpha : settings.opacity / 100f;
        e.alpha = Math.max(0.1f, Math.min(1.0f, Math.round((cur + step) * 100f) / 100f));
        refresh();
    }
}
