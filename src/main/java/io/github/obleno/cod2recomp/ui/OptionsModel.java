/*
 * Builds a fixed tree of option categories and rows once at construction, then turns keypresses
 * into either moves between the category list and the row list or steps of the selected row's
 * value. Row values are never held in the model: index reads the store on every call, nearest
 * snaps stored numbers onto the row's ladder, and step writes the neighbouring ladder entry back.
 * The fields cat, row and inRows hold the navigation state shared by nav, selectCategory,
 * selectRow and stepSelected. A PROFILE step writes all four gfx keys at once, so the scale, fsr,
 * aa and fps rows read back new values after it.
 */
package io.github.obleno.cod2recomp.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The platform-free options menu: the category→row tree plus every
 * navigation/stepping rule, with values persisted directly through the
 * {@link Store}.
 *
 * The PROFILE row's value is derived from the four gfx_* keys (Gfx.match),
 * never stored on its own.
 */
public final class OptionsModel {

    /**
     * The kind picks which value array a row uses and how count, index and step treat it; ACTION
     * and METER rows count zero values, so step never writes for them.
     */
    public enum Kind { BOOL, INTS, FLOATS, STRINGS, PROFILE, ACTION, METER }

    /** One settings row. A stored value the ladder doesn't contain snaps to
     *  the nearest entry. */
    public static final class Row {
        public final String key;        // row id
        public final String pref;       // persistence key (null for ACTION/METER)
        public final Kind kind;
        public final boolean restart;
        /**
         * Only the array that matches kind is set and the other two stay null, so count, index and
         * the value getters must only be used with the matching kind.
         */
        final int[] ints;
        final float[] floats;
        final String[] strings;
        /**
         * Used by index when the store has no value under pref; only the default matching kind is
         * read.
         */
        final int defInt;
        final float defFloat;
        final String defString;
        final boolean defBool;

        Row(String key, String pref, Kind kind, boolean restart, int[] ints, float[] floats,
            String[] strings, int defInt, float defFloat, String defString, boolean defBool) {
            this.key = key;
            this.pref = pref;
            this.kind = kind;
            this.restart = restart;
            this.ints = ints;
            this.floats = floats;
            this.strings = strings;
            this.defInt = defInt;
            this.defFloat = defFloat;
            this.defString = defString;
            this.defBool = defBool;
        }

        /**
         * For PROFILE the count is the number of profile constants (four), and the zero returned
         * for ACTION and METER makes step return false.
         */
        public int count() {
            switch (kind) {
                case BOOL:
                    return 2;
                case INTS:
                    return ints.length;
                case FLOATS:
                    return floats.length;
                case STRINGS:
                    return strings.length;
                case PROFILE:
                    return Gfx.Profile.values().length;
                default:
                    return 0;
            }
        }
    }

    public static final class Category {
        public final String key;
        public final List<Row> rows;

        Category(String key, List<Row> rows) {
            this.key = key;
            this.rows = rows;
        }
    }

    public enum Nav { UP, DOWN, LEFT, RIGHT, SELECT, BACK }

    /** What a keypress did. */
    public enum Outcome { NONE, MOVED, CHANGED, ACTION, CLOSE }

    private final Store store;
    private final List<Category> cats = new ArrayList<Category>();
    /**
     * Starts at 0 and is kept inside the category list by selectCategory's clamp.
     */
    private int cat;                 // selected category index
    private int row;                 // selected row within it
    /**
     * False means UP/DOWN move between categories; true means they move between the rows of the
     * selected category.
     */
    private boolean inRows;          // focus: category list vs row list
    /**
     * Set by stepSelected and cleared at the start of every nav call, so after a keypress it names
     * the row that key stepped, or is null.
     */
    private Row lastRow;             // row acted on by the last inner step
    // ── Enumerated ladders — every value is an exact step choice.
    // Opacity: 10..100 step 5.
    public static final int[] OPACITIES = ladder(10, 100, 5);
    // Size: 60..150 step 10.
    public static final int[] SIZES = ladder(60, 150, 10);
    // Counter modes: off, simple, full.
    public static final int[] COUNTERS = {Gfx.COUNTER_OFF, Gfx.COUNTER_SIMPLE, Gfx.COUNTER_FULL};
    // Sensitivity: 0.2 step 0.1 to 2.0, then 0.25 step to 4.
    public static final float[] SENS = sens();
    public static final float[] SENS_ADS = rangeF(0.2f, 2f, 0.1f);
    public static final String[] GYRO = {"OFF", "ADS_ONLY", "ALWAYS"};

    /**
     * Count is (hi - lo) / step + 1 with integer division, e.g. 10..100 step 5 gives 90 / 5 + 1 =
     * 19 entries 10, 15, ..., 100; a span that is not a multiple of step ends below hi.
     */
    static int[] ladder(int lo, int hi, int step) {
        int[] a = new int[(hi - lo) / step + 1];
        for (int i = 0; i < a.length; i++) a[i] = lo + i * step;
        return a;
    }

    /**
     * Rounding the count keeps float error in (hi - lo) / step from dropping the last entry, e.g.
     * (2 - 0.2) / 0.1 rounds to 18, giving 19 entries from 0.2 to 2.0.
     */
    static float[] rangeF(float lo, float hi, float step) {
        // Round to 0.01 so float steps land on clean values.
        int n = Math.round((hi - lo) / step) + 1;
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = Math.round((lo + i * step) * 100f) / 100f;
        return a;
    }

    /**
     * Joins the 19 fine steps with (4 - 2.25) / 0.25 + 1 = 8 coarse steps, 27 in all; the coarse
     * part starts at 2.25 so 2.0 appears only once.
     */
    private static float[] sens() {
        float[] lo = rangeF(0.2f, 2f, 0.1f);
        float[] hi = rangeF(2.25f, 4f, 0.25f);
        float[] a = new float[lo.length + hi.length];
        System.arraycopy(lo, 0, a, 0, lo.length);
        System.arraycopy(hi, 0, a, lo.length, hi.length);
        return a;
    }

    /**
     * @param presets layout names for the preset row; when empty, only the
     *     default layout is offered.
     */
    public OptionsModel(Store store, boolean inGame, List<String> presets) {
        this.store = store;
        // ── Perf ──
        List<Row> perf = new ArrayList<Row>();
        // Has no pref, since index and step reach the four gfx keys through Gfx.current and
        // Gfx.apply.
        perf.add(r("profile", null, Kind.PROFILE, false, null, null, null, 0, 0, null, false));
        perf.add(ints("scale", Gfx.KEY_SCALE, true, Gfx.SCALES, Gfx.defaultScale()));
        // Lanes 0..4, one per FSR_ENV name, so the stored FSR mode doubles as the index into that
        // array.
        int[] fsrLanes = ladder(0, Gfx.FSR_ENV.length - 1, 1);
        perf.add(ints("fsr", Gfx.KEY_FSR, true, fsrLanes, Gfx.defaultFsr()));
        perf.add(ints("aa", Gfx.KEY_AA, true, new int[]{0, 1}, Gfx.defaultAa()));
        perf.add(ints("fps", Gfx.KEY_FPS, false, Gfx.FPS_LIMITS, Gfx.defaultFps()));
        // Holds no value of its own; the meter figure comes from cost().
        perf.add(r("cost", null, Kind.METER, false, null, null, null, 0, 0, null, false));
        perf.add(ints("counter", Gfx.KEY_COUNTER, false, COUNTERS, Gfx.COUNTER_OFF));
        cats.add(new Category("perf", perf));
        // ── Image ──
        List<Row> image = new ArrayList<Row>();
        image.add(bool("fill", Gfx.KEY_FILL, true, true));
        image.add(ints("format", Gfx.KEY_FORMAT, true,
            ladder(0, Gfx.FORMAT_ENV.length - 1, 1), 0));
        image.add(r("rebuild", null, Kind.ACTION, false, null, null, null, 0, 0, null, false));
        cats.add(new Category("image", image));
        // ── Controls ──
        List<Row> ctl = new ArrayList<Row>();
        ctl.add(bool("touch", "visible", false, true));
        // With no presets the row has a single entry, so stepping it rewrites the same name; a
        // stored name not in the list reads back as entry 0.
        ctl.add(r("preset", "preset", Kind.STRINGS, false, null, null,
            presets.isEmpty() ? new String[]{"right_one_fire"} : presets.toArray(new String[0]),
            0, 0, "right_one_fire", false));
        ctl.add(ints("opacity", "opacity", false, OPACITIES, 55));
        // Persisted under "scale", a different key from the graphics scale "gfx_scale".
        ctl.add(ints("size", "scale", false, SIZES, 100));
        // Present only in a game, so in-game the later controls rows sit one index further down,
        // which matters to selectRow callers.
        if (inGame) ctl.add(r("edit", null, Kind.ACTION, false, null, null, null, 0, 0, null, false));
        ctl.add(r("reset", null, Kind.ACTION, false, null, null, null, 0, 0, null, false));
        ctl.add(flt("sens", "look_sens", SENS, 1f));
        ctl.add(flt("sens_ads", "look_sens_ads", SENS_ADS, 0.6f));
        ctl.add(bool("invert_y", "invert_y", false, false));
        ctl.add(bool("ads_toggle", "ads_toggle", false, false));
        ctl.add(bool("fire_drag", "fire_drag_look", false, true));
        ctl.add(r("gyro", "gyro_mode", Kind.STRINGS, false, null, null, GYRO, 0, 0, "OFF", false));
        ctl.add(flt("gyro_sens", "gyro_sens", SENS, 1f));
        ctl.add(bool("gyro_inv_x", "gyro_invert_x", false, false));
        ctl.add(bool("gyro_inv_y", "gyro_invert_y", false, false));
        ctl.add(bool("gyro_touch", "gyro_only_touching", false, false));
        ctl.add(bool("auto_hide", "auto_hide_pad", false, true));
        ctl.add(bool("haptics", "haptics", false, true));
        ctl.add(bool("labels", "show_labels", false, false));
        cats.add(new Category("controls", ctl));
        // ── Data ── (only outside a game)
        if (!inGame) {
            List<Row> data = new ArrayList<Row>();
            for (String k : new String[]{"folder", "backup", "restore"}) {
                data.add(r(k, null, Kind.ACTION, false, null, null, null, 0, 0, null, false));
            }
            cats.add(new Category("data", data));
        }
        // ── Diag ──
        List<Row> diag = new ArrayList<Row>();
        diag.add(r("diag", null, Kind.ACTION, false, null, null, null, 0, 0, null, false));
        cats.add(new Category("diag", diag));
    }

    /**
     * General row builder; the ints, flt and bool helpers below pass null for the arrays their
     * kind does not use.
     */
    private static Row r(String key, String pref, Kind kind, boolean restart, int[] ints,
                         float[] floats, String[] strings, int defInt, float defFloat,
                         String defString, boolean defBool) {
        return new Row(key, pref, kind, restart, ints, floats, strings, defInt, defFloat, defString, defBool);
    }

    private static Row ints(String key, String pref, boolean restart, int[] v, int def) {
        return r(key, pref, Kind.INTS, restart, v, null, null, def, 0, null, false);
    }

    private static Row flt(String key, String pref, float[] v, float def) {
        return r(key, pref, Kind.FLOATS, false, null, v, null, 0, def, null, false);
    }

    private static Row bool(String key, String pref, boolean restart, boolean def) {
        return r(key, pref, Kind.BOOL, restart, null, null, null, 0, 0, null, def);
    }

    // ── read-out ────────────────────────────────────────────────────────────

    public List<Category> categories() {
        return Collections.unmodifiableList(cats);
    }

    public Category category() {
        return cats.get(cat);
    }

    public int categoryIndex() {
        return cat;
    }

    public int rowIndex() {
        return row;
    }

    public boolean focusOnRows() {
        return inRows;
    }

    public Row selectedRow() {
        return cats.get(cat).rows.get(row);
    }

    public Row lastRow() {
        return lastRow;
    }

    /**
     * Linear scan where the strict less-than keeps the earlier entry on a tie, e.g. 65 in SIZES is
     * 5 from both 60 and 70 and snaps to 60.
     */
    private static int nearest(int[] v, int x) {
        int b = 0;
        for (int i = 1; i < v.length; i++) if (Math.abs(v[i] - x) < Math.abs(v[b] - x)) b = i;
        return b;
    }

    private static int nearest(float[] v, float x) {
        int b = 0;
        for (int i = 1; i < v.length; i++) if (Math.abs(v[i] - x) < Math.abs(v[b] - x)) b = i;
        return b;
    }

    /** Current value as an index into the row's values; -1 for a PROFILE row
     *  whose stored settings match no profile. */
    public int index(Row r) {
        // Off-ladder stored values are only snapped here, never rewritten, until a step stores a
        // ladder entry.
        switch (r.kind) {
            case BOOL:
                return store.getBool(r.pref, r.defBool) ? 1 : 0;
            case INTS:
                return nearest(r.ints, store.getInt(r.pref, r.defInt));
            case FLOATS:
                return nearest(r.floats, store.getFloat(r.pref, r.defFloat));
            case STRINGS: {
                String v = store.getString(r.pref, r.defString);
                // An unknown stored string falls back to index 0, the first entry.
                for (int i = 0; i < r.strings.length; i++) if (r.strings[i].equals(v)) return i;
                return 0;
            }
            case PROFILE: {
                // Matches the stored tuple against each profile; a free mix gives -1, which step
                // then handles specially.
                Gfx.Profile p = Gfx.current(store);
                return p == null ? -1 : p.ordinal();
            }
            default:
                return 0;
        }
    }

    public int intValue(Row r) {
        // Returns the ladder entry, not the raw stored number: a stored opacity of 12 reads back
        // as 10, which is 2 away against 3 for 15.
        return r.ints[index(r)];
    }

    public float floatValue(Row r) {
        return r.floats[index(r)];
    }

    public String stringValue(Row r) {
        return r.strings[index(r)];
    }

    public boolean boolValue(Row r) {
        // Relies on the BOOL index being 1 exactly when the stored flag is true.
        return index(r) == 1;
    }

    /** The scale row refuses steps while FSR is on, since FSR then decides
     *  the render scale. */
    public boolean disabled(Row r) {
        // Matched by row key, not pref; with nothing stored the FSR default is the SHARP profile's
        // 2, so the scale row starts out disabled.
        return r.key.equals("scale") && store.getInt(Gfx.KEY_FSR, Gfx.defaultFsr()) != 0;
    }

    // ── mutation ────────────────────────────────────────────────────────────

    /**
     * Step the row's value by ±1 (wrapping) and persist it through the store.
     * Returns false when nothing changed (disabled, action or meter row).
     */
    public boolean step(Row r, int dir) {
        // Checked first so that stepping the scale row while FSR is on writes nothing.
        if (disabled(r)) return false;
        int n = r.count();
        if (n == 0) return false;
        int cur = index(r);
        // Wraps both ways, e.g. cur 0, dir -1, n 6 gives ((-1 % 6) + 6) % 6 = 5; a PROFILE row
        // matching no profile (cur -1) goes to the first profile forward and the last one
        // backward.
        int next = cur < 0 ? (dir > 0 ? 0 : n - 1) : ((cur + dir) % n + n) % n;
        switch (r.kind) {
            case BOOL:
                store.putBool(r.pref, next == 1);
                break;
            case INTS:
                store.putInt(r.pref, r.ints[next]);
                break;
            case FLOATS:
                store.putFloat(r.pref, r.floats[next]);
                break;
            case STRINGS:
                store.putString(r.pref, r.strings[next]);
                break;
            case PROFILE:
                // Writes scale, FSR, AA and fps together, so afterwards index on this row returns
                // next.
                Gfx.apply(store, Gfx.Profile.values()[next]);
                break;
            default:
                return false;
        }
        // Returns true whenever a value was written, even when it equals the old one, as with a
        // one-entry preset row.
        return true;
    }

    /** Cost estimate of the stored graphics settings, for the Perf meter. */
    public float cost() {
        // Uses the same defaults as Gfx.current, so on an empty store the meter and the PROFILE
        // row describe the same settings.
        return Gfx.cost(store.getInt(Gfx.KEY_SCALE, Gfx.defaultScale()),
            store.getInt(Gfx.KEY_FSR, Gfx.defaultFsr()),
            store.getInt(Gfx.KEY_AA, Gfx.defaultAa()),
            store.getInt(Gfx.KEY_FPS, Gfx.defaultFps()));
    }

    // ── navigation ──────────────────────────────────────────────────────────

    public void selectCategory(int c) {
        // Resetting row to 0 keeps it valid for the newly chosen category; inRows is left as it
        // was.
        cat = Math.max(0, Math.min(cats.size() - 1, c));
        row = 0;
    }

    /** Open directly onto a row. */
    public void selectRow(int c, int r) {
        selectCategory(c);
        // Clamped after selectCategory so it is checked against the rows of the clamped category.
        row = Math.max(0, Math.min(cats.get(cat).rows.size() - 1, r));
        inRows = true;
    }

    public Outcome nav(Nav n) {
        // Cleared first so a keypress that only moves focus reports no acted-on row.
        lastRow = null;
        int rows = cats.get(cat).rows.size();
        switch (n) {
            case UP:
            case DOWN:
                int d = n == Nav.UP ? -1 : 1;
                // Row moves wrap, so UP on row 0 lands on the last row; category moves wrap the
                // same way and go through selectCategory, which puts row back at 0.
                if (inRows) row = ((row + d) % rows + rows) % rows;
                else selectCategory((cat + d + cats.size()) % cats.size());
                return Outcome.MOVED;
            case LEFT:
            case RIGHT:
                if (!inRows) {
                    // In the category list RIGHT enters the rows and LEFT does nothing.
                    if (n == Nav.RIGHT) {
                        inRows = true;
                        return Outcome.MOVED;
                    }
                    return Outcome.NONE;
                }
                return stepSelected(n == Nav.LEFT ? -1 : 1);
            case SELECT:
                if (!inRows) {
                    inRows = true;
                    return Outcome.MOVED;
                }
                // SELECT on a row is a forward step: it cycles a value row forward and fires an
                // action row.
                return stepSelected(1);
            case BACK:
            default:
                // BACK first leaves the row list; only a BACK from the category list returns
                // CLOSE.
                if (inRows) {
                    inRows = false;
                    return Outcome.MOVED;
                }
                return Outcome.CLOSE;
        }
    }

    /** Step or activate the selected row; actions only fire on a forward step. */
    public Outcome stepSelected(int dir) {
        Row r = selectedRow();
        // Recorded even when the step turns out to change nothing, e.g. for a meter row or a
        // disabled scale row.
        lastRow = r;
        if (r.kind == Kind.ACTION) {
            return dir > 0 ? Outcome.ACTION : Outcome.NONE;
        }
        if (r.kind == Kind.METER) return Outcome.NONE;
        // CHANGED only when step wrote to the store; disabled rows give NONE.
        return step(r, dir) ? Outcome.CHANGED : Outcome.NONE;
    }
}
