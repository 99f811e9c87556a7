package io.github.obleno.cod2recomp.touch;

/**
 * One on-screen control: an {@link Action} bound to a labelled, coloured slot
 * at an anchor + offset + size.
 */
public final class ButtonDef {

    /** Where the slot is pinned: a corner, or top/bottom centre. */
    public enum Anchor { TL, TR, BL, BR, TC, BC }

    public enum Behavior { HOLD, TOGGLE }

    /**
     * ControlsCore stores toggle state under this id, so two defs sharing an id share one toggle.
     */
    public final String id;          // stable, for persistence
    public final Action action;
    public final String label;
    public final Anchor anchor;
    public final float x;            // offset from the anchor
    public final float y;            // offset from the anchor
    public final float size;
    public final Behavior behavior;
    public final int color;

    public ButtonDef(String id, Action action, String label, Anchor anchor,
                     float x, float y, float size, Behavior behavior, int color) {
        this.id = id;
        this.action = action;
        this.label = label;
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        this.size = size;
        this.behavior = behavior;
        this.color = color;
    }

    /** A copy pinned to the mirrored edge. Top/bottom stay put; only the
     *  horizontal side swaps. */
    public ButtonDef mirrored() {
        // Corner anchors swap sides and keep x unchanged. Centred anchors keep their anchor and
        // negate x, so TC at x=40 becomes TC at x=-40. Mirroring twice restores the original
        // values.
        Anchor a = anchor;
        float ox = x;
        switch (anchor) {
            case TL: a = Anchor.TR; break;
            case TR: a = Anchor.TL; break;
            case BL: a = Anchor.BR; break;
            case BR: a = Anchor.BL; break;
            default: ox = -ox; break;   // TC/BC keep their anchor, negate the offset
        }
        return new ButtonDef(id, action, label, a, ox, y, size, behavior, color);
    }
}
