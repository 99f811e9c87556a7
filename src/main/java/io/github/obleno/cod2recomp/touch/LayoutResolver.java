package io.github.obleno.cod2recomp.touch;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a {@link Preset} plus the global {@link ControlSettings} and the
 * user's {@link LayoutOverrides} into on-screen {@link ResolvedButton}s for the
 * current screen. Pure and deterministic, so it is unit-testable off-device.
 */
public final class LayoutResolver {

    private LayoutResolver() {
    }

    /**
     * @param preset  active preset (default layout)
     * @param ov      user overrides for that preset, or null for pure defaults
     * @param st      global slider settings (size multiplier + opacity)
     * @param m       current screen metrics (safe area + density)
     * @return resolved buttons, in the preset's declared order
     */
    public static List<ResolvedButton> resolve(Preset preset, LayoutOverrides ov,
                                               ControlSettings st, ScreenMetrics m) {
        List<ResolvedButton> out = new ArrayList<>();
        // Overrides apply only when unstamped or stamped with this preset's name; otherwise every
        // button uses preset defaults.
        boolean useOv = ov != null && (ov.preset.isEmpty() || ov.preset.equals(preset.name));
        for (ButtonDef b : preset.buttons) {
            LayoutOverrides.Entry e = useOv ? ov.get(b.id) : null;
            // Hidden buttons are left out of the result entirely, so they are neither drawn nor
            // hit-tested.
            if (e != null && e.hidden) continue;

            float dx = e != null ? e.dx : 0f;
            float dy = e != null ? e.dy : 0f;
            // Combines the per-button multiplier with the global SIZE percent: 1.5 with SIZE 80
            // gives 1.2.
            float k = (e != null ? e.scale : 1f) * st.scale / 100f;
            // size is a diameter in dp, and this yields a radius in px: size 48 at density 2 with
            // k 1.2 gives r 57.6.
            float r = b.size / 2f * m.density * k;
            float alpha = (e != null && e.alpha >= 0) ? e.alpha : st.opacity / 100f;

            float x = b.x + dx;   // dp, measured from the anchored edge
            float y = b.y + dy;
            float d = m.density;
            float midX = (m.safeLeft() + m.safeRight()) / 2f;
            float cx, cy;
            // x and y are measured inward from the anchored edge. Centre anchors measure x from
            // the safe-area midpoint, positive to the right.
            switch (b.anchor) {
                case TL:
                    cx = m.safeLeft() + x * d;
                    cy = m.safeTop() + y * d;
                    break;
                case TR:
                    cx = m.safeRight() - x * d;
                    cy = m.safeTop() + y * d;
                    break;
                case BL:
                    cx = m.safeLeft() + x * d;
                    cy = m.safeBottom() - y * d;
                    break;
                case BR:
                    cx = m.safeRight() - x * d;
                    cy = m.safeBottom() - y * d;
                    break;
                case TC:
                    cx = midX + x * d;
                    cy = m.safeTop() + y * d;
                    break;
                // Every other anchor is placed bottom-centre.
                default:
                    cx = midX + x * d;
                    cy = m.safeBottom() - y * d;
                    break;
            }

            // Clamp the centre so the whole circle stays inside the safe area no
            // matter how far a user dragged it.
            float clampedX = Math.max(m.safeLeft() + r, Math.min(m.safeRight() - r, cx));
            float clampedY = Math.max(m.safeTop() + r, Math.min(m.safeBottom() - r, cy));
            out.add(new ResolvedButton(b, clampedX, clampedY, r, alpha));
        }
        return out;
    }

    /**
     * Convert a pixel drag delta into the stored dp override. Axes measured from
     * the right or bottom edge are flipped, so the stored offset moves the button
     * the way it was dragged.
     */
    public static float[] offsetDelta(ButtonDef.Anchor a, float pxDx, float pxDy, float density) {
        // A TR button dragged 20px right at density 2 stores dx -10, because its x grows leftward
        // from the right edge.
        float dx = pxDx / density;
        float dy = pxDy / density;
        switch (a) {
            case TL:
                return new float[]{dx, dy};
            case TR:
                return new float[]{-dx, dy};
            case BL:
                return new float[]{dx, -dy};
            case BR:
                return new float[]{-dx, -dy};
            case TC:
                return new float[]{dx, dy};
            default:
                return new float[]{dx, -dy};
        }
    }
}
