package io.github.obleno.cod2recomp.touch;

/**
 * Screen geometry the layout model resolves against, in physical pixels.
 *
 * Keeps Android state out of the model, so drag-clamping, anchoring and the
 * safe-area rule can be verified without a device.
 */
public final class ScreenMetrics {

    /**
     * The whole screen in px, including insets.
     */
    public final float width;
    public final float height;
    /** Drawable density: dp * density = px. */
    public final float density;
    /** Insets that must never host a button (status bar, gesture bar, display cutout). */
    public final float insetLeft;
    public final float insetTop;
    public final float insetRight;
    public final float insetBottom;

    /**
     * Insets are given in left, top, right, bottom order.
     */
    public ScreenMetrics(float width, float height, float density,
                         float insetLeft, float insetTop, float insetRight, float insetBottom) {
        this.width = width;
        this.height = height;
        this.density = density;
        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.insetRight = insetRight;
        this.insetBottom = insetBottom;
    }

    /**
     * Safe edges are absolute pixel coordinates, not widths.
     */
    public float safeLeft() {
        return insetLeft;
    }

    public float safeTop() {
        return insetTop;
    }

    /**
     * Width 2400 with insetRight 96 gives a right edge at 2304.
     */
    public float safeRight() {
        return width - insetRight;
    }

    public float safeBottom() {
        return height - insetBottom;
    }
}
