package io.github.obleno.cod2recomp.touch;

/**
 * A button resolved to absolute screen coordinates: drawing and hit-testing
 * read these instead of recomputing anchors.
 */
public final class ResolvedButton {

    public final ButtonDef def;
    public final float cx;       // centre, px
    public final float cy;
    /**
     * Set by LayoutResolver from the preset size, density, global SIZE and per-button scale.
     */
    public final float r;        // radius, px (already scaled by the user multiplier)
    public final float alpha;    // 0..1 (global opacity unless overridden)

    public ResolvedButton(ButtonDef def, float cx, float cy, float r, float alpha) {
        this.def = def;
        this.cx = cx;
        this.cy = cy;
        this.r = r;
        this.alpha = alpha;
    }

    /** True if (x,y) lies inside the circle grown by {@code slop} px. */
    public boolean contains(float x, float y, float slop) {
        float dx = x - cx;
        float dy = y - cy;
        float rr = r + slop;
        // Squared distances are compared, avoiding a square root. slop lets touches just outside
        // the drawn edge still count.
        return dx * dx + dy * dy <= rr * rr;
    }
}
