/*
 * Holds the touch layer's preferences as public mutable fields with defaults and converts them to
 * and from a string-keyed map for persistence. toMap writes every field under its K_ key, with
 * gyroMode stored as its enum name. fromMap starts from a fresh default instance and overwrites a
 * field only when the map holds a usable value, clamping numbers into fixed ranges. A map produced
 * by toMap from in-range fields reads back through fromMap to the same values.
 */
package io.github.obleno.cod2recomp.touch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User preferences for the touch layer. Plain POJO, converted to and from a
 * map for persistence.
 */
public final class ControlSettings {

    /**
     * Persisted by name() and read back with valueOf, so renaming a constant makes previously
     * stored values fall back to the default OFF.
     */
    public enum GyroMode { OFF, ADS_ONLY, ALWAYS }

    // ---- master + opacity ----
    public boolean visible = true;
    /** 10..100 — drawn-pad opacity. */
    public int opacity = 55;
    /** 60..150 — global button size multiplier. */
    public int scale = 100;
    /** Preset name (see {@link Preset}). */
    public String preset = "right_one_fire";

    // ---- camera ----
    /** Hip-fire camera sensitivity. */
    public float lookSens = 1.0f;
    /** ADS camera sensitivity. */
    public float lookSensAds = 0.6f;
    public boolean invertY = false;

    // ---- behaviour ----
    /** ADS toggles instead of holds. */
    public boolean adsToggle = false;
    /** Dragging the FIRE button also aims. */
    public boolean fireDragLook = true;
    public GyroMode gyroMode = GyroMode.OFF;
    public float gyroSens = 1.0f;
    public boolean gyroInvertX = false;
    public boolean gyroInvertY = false;
    /** Gyro only counts while a finger is down. */
    public boolean gyroOnlyWhileTouching = false;
    public boolean autoHidePad = true;
    public boolean haptics = true;
    public boolean showLabels = false;

    // ---- map keys ----
    public static final String K_VISIBLE = "visible";
    public static final String K_OPACITY = "opacity";
    public static final String K_SCALE = "scale";
    public static final String K_PRESET = "preset";
    public static final String K_SENS_HIP = "look_sens";
    public static final String K_SENS_ADS = "look_sens_ads";
    public static final String K_INVERT_Y = "invert_y";
    public static final String K_ADS_TOGGLE = "ads_toggle";
    public static final String K_FIRE_DRAG = "fire_drag_look";
    public static final String K_GYRO_MODE = "gyro_mode";
    public static final String K_GYRO_SENS = "gyro_sens";
    public static final String K_GYRO_INV_X = "gyro_invert_x";
    public static final String K_GYRO_INV_Y = "gyro_invert_y";
    public static final String K_GYRO_TOUCH = "gyro_only_touching";
    public static final String K_AUTO_HIDE = "auto_hide_pad";
    public static final String K_HAPTICS = "haptics";
    public static final String K_LABELS = "show_labels";

    /** Snapshot as a map, keyed by the K_ constants. */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the snapshot always lists its keys in the order
        // written below.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(K_VISIBLE, visible);
        m.put(K_OPACITY, opacity);
        m.put(K_SCALE, scale);
        m.put(K_PRESET, preset);
        m.put(K_SENS_HIP, lookSens);
        m.put(K_SENS_ADS, lookSensAds);
        m.put(K_INVERT_Y, invertY);
        m.put(K_ADS_TOGGLE, adsToggle);
        m.put(K_FIRE_DRAG, fireDragLook);
        // Written as a String because fromMap only accepts a String for this key.
        m.put(K_GYRO_MODE, gyroMode.name());
        m.put(K_GYRO_SENS, gyroSens);
        m.put(K_GYRO_INV_X, gyroInvertX);
        m.put(K_GYRO_INV_Y, gyroInvertY);
        m.put(K_GYRO_TOUCH, gyroOnlyWhileTouching);
        m.put(K_AUTO_HIDE, autoHidePad);
        m.put(K_HAPTICS, haptics);
        m.put(K_LABELS, showLabels);
        return m;
    }

    /** Build settings from a (possibly partial) map; missing or unreadable
     *  fields keep their defaults. Out-of-range values are CLAMPED, never
     *  rejected. */
    public static ControlSettings fromMap(Map<String, ?> m) {
        ControlSettings s = new ControlSettings();
        s.visible = bool(m.get(K_VISIBLE), s.visible);
        // num yields a double, and the int cast truncates toward zero before clamping: "72.9"
        // becomes 72, and 5 is raised to 10.
        s.opacity = clamp((int) num(m.get(K_OPACITY), s.opacity), 10, 100);
        s.scale = clamp((int) num(m.get(K_SCALE), s.scale), 60, 150);
        // A missing or non-String preset keeps "right_one_fire"; any String is taken as is, with
        // no check that it names a known preset.
        if (m.get(K_PRESET) instanceof String) s.preset = (String) m.get(K_PRESET);
        // Hip sensitivity is held to 0.2..4.0 and ADS sensitivity below to 0.2..2.0, so a stored 5
        // reads back as 4.0 and 3.0 respectively.
        s.lookSens = clamp((float) num(m.get(K_SENS_HIP), s.lookSens), 0.2f, 4.0f);
        s.lookSensAds = clamp((float) num(m.get(K_SENS_ADS), s.lookSensAds), 0.2f, 2.0f);
        s.invertY = bool(m.get(K_INVERT_Y), s.invertY);
        s.adsToggle = bool(m.get(K_ADS_TOGGLE), s.adsToggle);
        s.fireDragLook = bool(m.get(K_FIRE_DRAG), s.fireDragLook);
        if (m.get(K_GYRO_MODE) instanceof String) {
            try {
                // valueOf is case-sensitive, so "always" throws and the mode stays at its default.
                s.gyroMode = GyroMode.valueOf((String) m.get(K_GYRO_MODE));
            } catch (IllegalArgumentException ignored) {
                // Unknown value keeps the default mode.
            }
        }
        s.gyroSens = clamp((float) num(m.get(K_GYRO_SENS), s.gyroSens), 0.2f, 4.0f);
        s.gyroInvertX = bool(m.get(K_GYRO_INV_X), s.gyroInvertX);
        s.gyroInvertY = bool(m.get(K_GYRO_INV_Y), s.gyroInvertY);
        s.gyroOnlyWhileTouching = bool(m.get(K_GYRO_TOUCH), s.gyroOnlyWhileTouching);
        s.autoHidePad = bool(m.get(K_AUTO_HIDE), s.autoHidePad);
        s.haptics = bool(m.get(K_HAPTICS), s.haptics);
        s.showLabels = bool(m.get(K_LABELS), s.showLabels);
        return s;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a String such as "yes" or "1"
     * yields false rather than def; a Number yields def.
     */
    private static boolean bool(Object v, boolean def) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        return def;
    }

    /** Accepts any Number or a numeric String; anything else yields def. */
    private static double num(Object v, double def) {
        // Integers and floats are both accepted here and converted to double, so a stored 55 or
        // 55.0 reads the same.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Bounds v to lo..hi; a value already inside the range comes back unchanged, e.g. clamp(150,
     * 60, 150) is 150.
     */
    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
