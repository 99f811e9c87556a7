/*
 * Describes one option row as plain data: the static factories fill in the row's kind and neutral
 * values for the fields that kind doesn't use, so only SLIDER carries a real range and only ACTION
 * an icon. when attaches a visibility condition to the same object and returns it for chaining.
 * isVisible evaluates that condition on every call, so a row can appear or vanish as other
 * settings change.
 */
package io.github.obleno.ds.core;

import java.util.function.BooleanSupplier;

/** One option row: its id, the kind of control and how it is drawn. */
public final class OptionSpec {

    /** The control a row carries. */
    public enum Kind { CHOICE, TOGGLE, SLIDER, ACTION, INFO }

    /** How a choice row is drawn: AUTO lets the screen pick, SELECT a picker, CARDS one card per choice. */
    public enum Style { AUTO, SELECT, CARDS }

    public final String id;
    public final Kind kind;
    public final Style style;
    /** The change takes effect on the next game start. */
    public final boolean restart;
    public final boolean experimental;
    /** Slider range; 0 for other kinds. */
    public final int min;
    public final int max;
    /** Slider step; 1 for other kinds, never 0. */
    public final int step;
    /** Icon of an ACTION row; null for other kinds. */
    public final String icon;
    /**
     * null means always shown; set only through when, and the only field that changes after
     * construction.
     */
    private BooleanSupplier visible;

    /**
     * Private, so every instance comes from a factory with values that fit its kind.
     */
    private OptionSpec(String id, Kind kind, Style style, boolean restart, int min, int max,
            int step, String icon) {
        this.id = id;
        this.kind = kind;
        this.style = style;
        this.restart = restart;
        this.experimental = false;
        this.min = min;
        this.max = max;
        this.step = step;
        this.icon = icon;
    }

    /**
     * The choice's values aren't held here, only its id, drawing style and restart flag.
     */
    public static OptionSpec choice(String id, Style style, boolean restart) {
        return new OptionSpec(id, Kind.CHOICE, style, restart, 0, 0, 1, null);
    }

    public static OptionSpec toggle(String id, boolean restart) {
        return new OptionSpec(id, Kind.TOGGLE, Style.AUTO, restart, 0, 0, 1, null);
    }

    /** A step of 0 or less is taken as 1, so (max - min) / step never divides by zero. */
    public static OptionSpec slider(String id, int min, int max, int step) {
        // Sliders never ask for a restart. Example: slider(id, 0, 100, 0) stores step 1, so the
        // range spans 100 steps.
        return new OptionSpec(id, Kind.SLIDER, Style.AUTO, false, min, max, Math.max(1, step), null);
    }

    public static OptionSpec action(String id, String icon) {
        return new OptionSpec(id, Kind.ACTION, Style.AUTO, false, 0, 0, 1, icon);
    }

    public static OptionSpec info(String id) {
        return new OptionSpec(id, Kind.INFO, Style.AUTO, false, 0, 0, 1, null);
    }

    /** Shows the row only while the condition holds; it is asked each time isVisible is. */
    public OptionSpec when(BooleanSupplier condition) {
        this.visible = condition;
        return this;
    }

    public boolean isVisible() {
        // With no condition the row is visible without evaluating anything.
        return visible == null || visible.getAsBoolean();
    }
}
