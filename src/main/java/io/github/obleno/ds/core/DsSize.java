/*
 * Fixed size scale with three immutable presets, L, M and S. Each preset bundles height, icon
 * size, font size, padding, minimum width, gap and an integer corner radius. The constructor is
 * private, so these three are the only instances.
 */
package io.github.obleno.ds.core;

/** Размерный ряд: три размера L/M/S. */
public final class DsSize {
    private DsSize(
            final float h,
            final float icon,
            final float font,
            final float pad,
            final float minW,
            final float gap,
            final int radius) {
        this.h = h;
        this.icon = icon;
        this.font = font;
        this.pad = pad;
        this.minW = minW;
        this.gap = gap;
        this.radius = radius;
    }

    // L — крупный, M — стандартный, S — компактный.
    public static final DsSize L = new DsSize(5.4f, 3.0f, 2.4f, 1.5f, 26f, 1.3f, 1);
    public static final DsSize M = new DsSize(4.4f, 2.4f, 1.8f, 1.6f, 12f, 0.9f, 1);
    public static final DsSize S = new DsSize(3.6f, 2.0f, 1.5f, 1.2f, 9f, 0.7f, 0);

    public final float h;
    public final float icon;
    public final float font;
    public final float pad;
    public final float minW;
    public final float gap;
    /**
     * Only S has radius 0; L and M both use 1.
     */
    public final int radius;
}
