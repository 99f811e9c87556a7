/*
 * Declares the settings overlay as tabs of rows, each paired with a Def that says which preference
 * it stores in, how the stored value maps to choices and what its default is. The constructor
 * builds both lists once, in the same order, and later calls find a row's Def by matching ids.
 * Renderer queries (labels, value texts, choice lists) read the Store through that Def; setChoice,
 * step, setRange and resetTab write back through it. A mutable cursor (tab, row, and whether focus
 * is on the rows or the tab strip) is moved by nav and selectRow. stepSelected records the row it
 * acted on for lastOption.
 */
package io.github.obleno.cod2recomp;

import io.github.obleno.cod2recomp.touch.LayoutEditor;
import io.github.obleno.cod2recomp.ui.Gfx;
import io.github.obleno.cod2recomp.ui.Store;
import io.github.obleno.ds.core.OptionSpec;
import io.github.obleno.ds.core.OptionsPresenter;
import io.github.obleno.ds.core.TabSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Presentation model of the settings overlay: which tabs exist (Video /
 * Performance / Controls / Data / Diag / About), what each row holds, the
 * current value, the cursor and the controller/keyboard navigation.
 *
 * <p>Pure logic over the {@link Store}; the values themselves are read and
 * written through the preference keys declared below.
 */
public final class OptionsModel implements OptionsPresenter {
    // ---------------- preference keys ----------------------------------------

    static final String KEY_APP_LANG = "app_language";
    static final String KEY_GAME_LANG = "game_language";
    static final String KEY_ONLINE_CHANNELS = "online_channels";
    static final String KEY_CONFIRM_LINKS = "confirm_links";
    static final String KEY_NATIVE_BC = "native_bc";

    /**
     * Stored strings in choice order; a stored value not in this list reads as index 0, so it
     * displays as the first entry.
     */
    static final String[] LANGS = {"auto", "en", "pt"};
    static final String[] GAME_LANGS = {"EN", "PT"};

    /** How an option's current value is read, written and rendered. */
    enum Type { BOOL, INT_BOOL, INTS, FLOATS, STRINGS, SLIDER, PROFILE, INFO, ACTION }

    /**
     * What the model needs from its host: runtime capabilities, external
     * labels such as the version string, and the available control presets.
     */
    interface Env {
        /** Gates the feedback rows of the Diag tab. */
        boolean feedbackAvailable();
        /** Gates the game-language row. */
        boolean localeAvailable();
        /** Gates the online-channels row of the About tab. */
        boolean channelsAvailable();
        /** Runtime-only values such as the version/build strings. */
        String external(String id);
        /** The control preset ids offered by the preset row. */
        List<String> presets();
    }

    // ---------------- the declared surface ----------------------------------

    /** One option's declaration: where it stores, how it renders, its default. */
    static final class Def {
        /**
         * Row id; defOf matches it against OptionSpec.id, so it must equal the id given to the
         * matching OptionSpec builder.
         */
        final String id;
        /**
         * Store key; null for PROFILE, INFO and ACTION defs, which keep no value of their own.
         */
        final String pref;
        final Type type;
        /**
         * Only the array matching the type is set: ints for INTS and SLIDER, floats for FLOATS,
         * strings for STRINGS; the others stay null.
         */
        final int[] ints;
        final float[] floats;
        final String[] strings;
        /**
         * Only the default field matching the type is meaningful; resetOne and the Store reads use
         * it as the fallback value.
         */
        final int defInt;
        final float defFloat;
        final String defString;
        final boolean defBool;

        Def(String id, String pref, Type type, int[] ints, float[] floats,
            String[] strings, int defInt, float defFloat, String defString,
            boolean defBool) {
            this.id = id;
            this.pref = pref;
            this.type = type;
            this.ints = ints;
            this.floats = floats;
            this.strings = strings;
            this.defInt = defInt;
            this.defFloat = defFloat;
            this.defString = defString;
            this.defBool = defBool;
        }

        /**
         * Number of choices; 0 for toggle, slider, info and action types, which makes step and
         * setChoice refuse to pick an index for them.
         */
        int count() {
            switch (type) {
                case INTS: return ints.length;
                case FLOATS: return floats.length;
                case STRINGS: return strings.length;
                // Profile choices come from the enum rather than an array, so their count tracks
                // Gfx.Profile.
                case PROFILE: return Gfx.Profile.values().length;
                default: return 0;
            }
        }
    }

    private final Store store;
    private final Env env;

    /**
     * Both lists are filled only by the constructor; afterwards only the cursor fields below
     * change.
     */
    private final List<TabSpec> tabs = new ArrayList<>();
    private final List<Def> defs = new ArrayList<>();

    /**
     * Index into tabs, kept in range by selectTab.
     */
    private int tab;
    /**
     * Index into the current tab's options; selectTab resets it to 0.
     */
    private int row;
    /**
     * True when focus is on the option rows, false when it is on the tab strip; nav uses it to
     * decide what each input does.
     */
    private boolean inRows;
    /** The row the last {@link #stepSelected} acted on; null after a plain
     *  cursor move. */
    private OptionSpec lastRow;

    OptionsModel(Store store, Env env) {
        this.store = store;
        // Assigned before the rows are built, because presetValues and the when gates below read
        // env.
        this.env = env;
        OptionSpec.Style cards = OptionSpec.Style.CARDS;
        OptionSpec.Style select = OptionSpec.Style.SELECT;
        OptionSpec.Style auto = OptionSpec.Style.AUTO;

        // ---- Video ---------------------------------------------------------
        List<OptionSpec> v = new ArrayList<>();
        // The profile row has no preference and no builder of its own, so its Def is registered
        // directly before its OptionSpec.
        def("profile", null, Type.PROFILE, null, null, null, 0, 0, null, false);
        v.add(OptionSpec.choice("profile", cards, false));
        v.add(ints("scale", "gfx_scale", true, Gfx.SCALES,
            Gfx.defaultScale(), select));
        // The stored FSR value is a position in FSR_ENV; e.g. a 4-entry FSR_ENV gives ladder(0, 3,
        // 1) = {0, 1, 2, 3}.
        v.add(ints("fsr", "gfx_fsr", true, ladder(0, Gfx.FSR_ENV.length - 1, 1),
            Gfx.defaultFsr(), select));
        v.add(intToggle("aa", "gfx_aa", true, Gfx.defaultAa()));
        v.add(ints("fps", "gfx_fps", false, Gfx.FPS_LIMITS,
            Gfx.defaultFps(), select));
        v.add(toggle("fill", "fill_screen", true, true));
        v.add(ints("format", "image_format", true,
            ladder(0, Gfx.FORMAT_ENV.length - 1, 1), 0, auto));
        v.add(action("reset"));
        tabs.add(new TabSpec("video", tabIcon("video"), v));

        // ---- Performance ---------------------------------------------------
        List<OptionSpec> p = new ArrayList<>();
        p.add(info("cost"));
        // Fully qualified because the simple name OptionsModel refers to this class here, while
        // the value tables live in the ui package's class of that name.
        p.add(ints("counter", "fps_counter", false, io.github.obleno.cod2recomp.ui
                .OptionsModel.COUNTERS, Gfx.COUNTER_OFF, auto));
        p.add(action("rebuild"));
        p.add(toggle("nativebc", KEY_NATIVE_BC, true, true));
        p.add(action("reset"));
        tabs.add(new TabSpec("perf", tabIcon("perf"), p));

        // ---- Controls ------------------------------------------------------
        List<OptionSpec> c = new ArrayList<>();
        c.add(toggle("touch", "visible", false, true));
        c.add(strings("preset", "preset", presetValues(),
            "right_one_fire", select));
        c.add(action("edit"));
        c.add(action("resetlayout"));
        c.add(floats("sens", "look_sens", io.github.obleno.cod2recomp.ui
            .OptionsModel.SENS, 1.0f));
        c.add(floats("sens_ads", "look_sens_ads", io.github.obleno.cod2recomp
                .ui.OptionsModel.SENS_ADS, 0.6f));
        c.add(toggle("invert_y", "invert_y", false, false));
        c.add(toggle("ads_toggle", "ads_toggle", false, false));
        c.add(toggle("fire_drag", "fire_drag_look", false, true));
        c.add(strings("gyro", "gyro_mode", io.github.obleno.cod2recomp.ui
            .OptionsModel.GYRO, "OFF", auto));
        c.add(floats("gyro_sens", "gyro_sens", io.github.obleno.cod2recomp
            .ui.OptionsModel.SENS, 1.0f));
        c.add(toggle("gyro_inv_x", "gyro_invert_x", false, false));
        c.add(toggle("gyro_inv_y", "gyro_invert_y", false, false));
        c.add(toggle("gyro_touch", "gyro_only_touching", false, false));
        c.add(toggle("auto_hide", "auto_hide_pad", false, true));
        c.add(toggle("haptics", "haptics", false, true));
        c.add(toggle("labels", "show_labels", false, false));
        c.add(action("reset"));
        tabs.add(new TabSpec("controls", tabIcon("controls"), c));

        // ---- Data ----------------------------------------------------------
        List<OptionSpec> d = new ArrayList<>();
        d.add(action("folder"));
        d.add(action("backup"));
        d.add(action("restore"));
        tabs.add(new TabSpec("data", tabIcon("data"), d));

        // ---- Diag ----------------------------------------------------------
        List<OptionSpec> g = new ArrayList<>();
        g.add(action("diag"));
        g.add(action("share"));
        g.add(action("logpath"));
        // Passed as method references, so the capability is asked of env whenever the gate is
        // consulted, not fixed when the row is built.
        g.add(action("report").when(env::feedbackAvailable));
        g.add(action("reportdel").when(env::feedbackAvailable));
        g.add(action("consent").when(env::feedbackAvailable));
        tabs.add(new TabSpec("diag", tabIcon("diag"), g));

        // ---- About ---------------------------------------------------------
        List<OptionSpec> a = new ArrayList<>();
        a.add(strings("lang", KEY_APP_LANG, LANGS, "auto", auto));
        a.add(strings("gamelang", KEY_GAME_LANG, GAME_LANGS, "EN", select)
            .when(env::localeAvailable));
        a.add(info("version"));
        a.add(info("build"));
        a.add(action("credits"));
        a.add(action("yt_maker"));
        a.add(action("yt_helper"));
        a.add(toggle("channels", KEY_ONLINE_CHANNELS, false, true)
            .when(env::channelsAvailable));
        a.add(toggle("linkconfirm", KEY_CONFIRM_LINKS, false, false));
        a.add(action("licenses"));
        a.add(action("gamedir"));
        a.add(action("reset"));
        tabs.add(new TabSpec("about", tabIcon("about"), a));
    }

    // ---------------- declaration builders ----------------------------------

    private Def def(String id, String pref, Type type, int[] ints,
        float[] floats, String[] strings, int defInt, float defFloat,
        String defString, boolean defBool) {
        // Every builder goes through here, so defs gains one entry per declared row; repeated ids
        // such as "reset" each get their own entry.
        Def f = new Def(id, pref, type, ints, floats, strings, defInt, defFloat,
            defString, defBool);
        defs.add(f);
        return f;
    }

    private OptionSpec toggle(String id, String pref, boolean restart, boolean def) {
        def(id, pref, Type.BOOL, null, null, null, 0, 0, null, def);
        return OptionSpec.toggle(id, restart);
    }

    /** An integer preference rendered as a two-state toggle (1 = on). */
    private OptionSpec intToggle(String id, String pref, boolean restart, int def) {
        def(id, pref, Type.INT_BOOL, null, null, null, def, 0, null, false);
        return OptionSpec.toggle(id, restart);
    }

    private OptionSpec ints(String id, String pref, boolean restart,
        int[] values, int def, OptionSpec.Style style) {
        def(id, pref, Type.INTS, values, null, null, def, 0, null, false);
        return OptionSpec.choice(id, style, restart);
    }

    private OptionSpec floats(String id, String pref, float[] values, float def) {
        def(id, pref, Type.FLOATS, null, values, null, 0, def, null, false);
        return OptionSpec.choice(id, OptionSpec.Style.SELECT, false);
    }

    private OptionSpec strings(String id, String pref, String[] values,
        String def, OptionSpec.Style style) {
        def(id, pref, Type.STRINGS, null, null, values, 0, 0, def, false);
        return OptionSpec.choice(id, style, false);
    }

    @SuppressWarnings("unused")
    private OptionSpec slider(String id, String pref, int[] ladder, int def) {
        def(id, pref, Type.SLIDER, ladder, null, null, def, 0, null, false);
        // Min and max are the ladder's ends and the step is its first gap, so the ladder needs at
        // least two evenly spaced entries; e.g. {0, 25, 50, 75, 100} gives 0..100 step 25.
        return OptionSpec.slider(id, ladder[0], ladder[ladder.length - 1],
            ladder[1] - ladder[0]);
    }

    private OptionSpec action(String id) {
        def(id, null, Type.ACTION, null, null, null, 0, 0, null, false);
        return OptionSpec.action(id, actionIcon(id));
    }

    private OptionSpec info(String id) {
        def(id, null, Type.INFO, null, null, null, 0, 0, null, false);
        return OptionSpec.info(id);
    }

    /** Icon name shown on an action row. */
    static String actionIcon(String id) {
        // Ids without a case, including ids not declared here, get the "go" icon.
        switch (id) {
            case "edit": return "pad";
            case "reset":
            case "resetlayout": return "reset";
            case "folder":
            case "gamedir": return "folder";
            case "backup": return "backup";
            case "restore": return "upload";
            case "diag": return "archive";
            case "share":
            case "report": return "share";
            case "reportdel": return "trash";
            case "consent": return "about";
            case "rebuild": return "eraser";
            case "credits": return "heart";
            case "yt_maker":
            case "yt_helper": return "link";
            case "logpath":
            case "licenses": return "eye";
            default: return "go";
        }
    }

    static String tabIcon(String tab) {
        // Any id not listed, "about" included, gets the "about" icon.
        switch (tab) {
            case "video": return "video";
            case "perf": return "perf";
            case "controls": return "pad";
            case "data": return "folder";
            case "diag": return "diag";
            default: return "about";
        }
    }

    static int[] ladder(int lo, int hi, int step) {
        // Length is (hi - lo) / step + 1 with integer division; e.g. ladder(0, 10, 5) gives {0, 5,
        // 10}, and ladder(0, 9, 5) gives {0, 5}.
        int[] out = new int[(hi - lo) / step + 1];
        for (int i = 0; i < out.length; i++) out[i] = lo + i * step;
        return out;
    }

    private String[] presetValues() {
        List<String> ids = env.presets();
        // With no presets from env the row still has one choice, equal to the row's default value.
        return ids.isEmpty() ? new String[]{"right_one_fire"}
            : ids.toArray(new String[0]);
    }

    // ---------------- lookups -------------------------------------------------

    @Override
    public List<TabSpec> tabs() {
        // A read-only view; callers cannot add or remove tabs.
        return Collections.unmodifiableList(tabs);
    }

    TabSpec tab() {
        return tabs.get(tab);
    }

    @Override
    public int tabIndex() {
        return tab;
    }

    @Override
    public int rowIndex() {
        return row;
    }

    @Override
    public boolean focusOnRows() {
        return inRows;
    }

    OptionSpec selectedRow() {
        // Assumes row is a valid index into the current tab, which selectTab and selectRow
        // maintain.
        return tabs.get(tab).options.get(row);
    }

    @Override
    public OptionSpec lastOption() {
        return lastRow;
    }

    Def defOf(String id) {
        // Linear scan returning the first match, or null for an id that has no Def; duplicate
        // "reset" Defs are all ACTION, so the first one serves for every tab.
        for (Def d : defs) if (d.id.equals(id)) return d;
        return null;
    }

    /** Every declared option id, in declaration order across tabs. */
    List<String> allKeys() {
        List<String> out = new ArrayList<>();
        for (TabSpec t : tabs) {
            // "reset" appears in several tabs, so the contains check keeps each id once, at its
            // first position.
            for (OptionSpec o : t.options) if (!out.contains(o.id)) out.add(o.id);
        }
        return out;
    }

    /** Every preference key the surface reads or writes. */
    List<String> prefKeys() {
        List<String> out = new ArrayList<>();
        for (Def d : defs) {
            // Rows without a preference (actions, info, profile) are skipped, and shared keys are
            // listed once.
            if (d.pref != null && !out.contains(d.pref)) out.add(d.pref);
        }
        return out;
    }

    // ---------------- rendering data (read by the widget renderer) ---------------

    @Override
    public String tabTitle(TabSpec t) {
        return OptionsText.tabName(t.id);
    }

    @Override
    public String tabNote(TabSpec t) {
        return OptionsText.tabNote(t.id);
    }

    @Override
    public String tabWarning(TabSpec t) {
        return null;
    }

    @Override
    public String label(OptionSpec o) {
        return OptionsText.label(o.id);
    }

    @Override
    public String description(OptionSpec o) {
        return OptionsText.sub(o.id);
    }

    @Override
    public String onOffText(boolean on) {
        return OptionsText.onOff(on);
    }

    @Override
    public String versionText() {
        String v = env.external("version");
        // A missing version leaves just the localized prefix.
        return Lang.s("Version ", "Versão ") + (v == null ? "" : v);
    }

    @Override
    public boolean restartPending() {
        return false;
    }

    @Override
    public String[] cardIcons(OptionSpec o) {
        return new String[]{"eco", "bal", "sharp", "perf"};
    }

    @Override
    public String[] cardNotes(OptionSpec o) {
        // One note per profile, in enum order, matching the card indices used by index and
        // setChoice.
        Gfx.Profile[] profiles = Gfx.Profile.values();
        String[] out = new String[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            Gfx.Profile p = profiles[i];
            // Example: a profile with fsr 0, scale 75, aa 1 and fps 30 yields "75% · FXAA · 30
            // fps"; a nonzero fsr replaces the percentage with the FSR name.
            out[i] = (p.fsr > 0 ? "FSR " + OptionsText.fsrName(p.fsr)
                : p.scale + "%")
                + (p.aa == 1 ? " · FXAA" : "")
                + (p.fps > 0 ? " · " + p.fps + " fps" : "");
        }
        return out;
    }

    // ---------------- values -----------------------------------------------------

    private int nearest(int[] values, int value) {
        // Returns the index of the closest table entry, so a stored value not in the table still
        // maps to a choice; ties keep the lower index because the comparison is strict. E.g. {50,
        // 75, 100} with 90 gives index 2, since |100 - 90| = 10 beats |75 - 90| = 15.
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) best = i;
        }
        return best;
    }

    private int nearest(float[] values, float value) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) best = i;
        }
        return best;
    }

    /** The current choice index of a row (-1 when no profile matches the
     *  stored values, or for rows without choices). */
    int index(OptionSpec o) {
        // Each branch reads the Store with the Def's default, so an unset preference shows as its
        // default choice.
        Def d = defOf(o.id);
        switch (d.type) {
            case INTS:
                return nearest(d.ints, store.getInt(d.pref, d.defInt));
            case FLOATS:
                return nearest(d.floats, store.getFloat(d.pref, d.defFloat));
            case STRINGS: {
                String v = store.getString(d.pref, d.defString);
                for (int i = 0; i < d.strings.length; i++) {
                    if (d.strings[i].equals(v)) return i;
                }
                return 0;
            }
            case PROFILE: {
                Gfx.Profile cur = Gfx.current(store);
                // Any stored combination that matches no profile reads as -1, which valueText
                // shows as "Custom".
                return cur == null ? -1 : cur.ordinal();
            }
            default:
                return -1;
        }
    }

    /** The display name of a choice value. */
    private String nameOf(Def d, int i) {
        // Chooses the display form by row id, not by type; ids without a case show the bare index.
        switch (d.id) {
            case "profile": return OptionsText.profileName(i);
            case "scale": return d.ints[i] + "%";
            case "fsr": return OptionsText.fsrName(d.ints[i]);
            case "fps": return OptionsText.fpsName(d.ints[i]);
            case "counter": return OptionsText.counterName(i);
            case "format": return OptionsText.formatName(d.ints[i]);
            case "gyro": return OptionsText.gyroName(i);
            case "preset": return d.strings[i].replace('_', ' ');
            case "lang":
                return d.strings[i].equals("en") ? "English"
                    : d.strings[i].equals("pt") ? "Português"
                    : Lang.s("Automatic", "Automático");
            case "gamelang":
                return d.strings[i].equals("PT") ? "Português (Brasil)" : "English";
            case "sens":
            case "sens_ads":
            case "gyro_sens":
                // Two decimals with one trailing zero stripped: 1.0 becomes "1.00" then "1.0", 0.6
                // becomes "0.6", and 0.75 stays "0.75".
                return String.format(Locale.US, "%.2f", d.floats[i]).replaceAll("0$", "");
            default: return String.valueOf(i);
        }
    }

    @Override
    public boolean toggleOn(OptionSpec o) {
        Def d = defOf(o.id);
        // An INT_BOOL is on only when the stored value is exactly 1; any other number reads as
        // off.
        if (d.type == Type.INT_BOOL) return store.getInt(d.pref, d.defInt) == 1;
        return store.getBool(d.pref, d.defBool);
    }

    @Override
    public boolean toggleLike(OptionSpec o) {
        return false;
    }

    @Override
    public int intValue(OptionSpec o) {
        Def d = defOf(o.id);
        // Non-slider rows report 0; a slider's stored value is clamped to the row's min..max, so
        // an out-of-range value never reaches the renderer.
        return d.type == Type.SLIDER
            ? Math.max(o.min, Math.min(o.max, store.getInt(d.pref, d.defInt))) : 0;
    }

    @Override
    public String valueText(OptionSpec o) {
        Def d = defOf(o.id);
        switch (o.id) {
            case "profile": {
                // index is -1 when no profile matches the stored video values, so this branch must
                // run before nameOf, which would fail on a negative index.
                int i = index(o);
                return i < 0 ? Lang.s("Custom", "Personalizado") : nameOf(d, i);
            }
            case "scale":
                // While FSR is active the scale value is not used, so the
                // value text says so instead of showing a number.
                return store.getInt("gfx_fsr", Gfx.defaultFsr()) != 0
                    ? Lang.s("Auto (FSR)", "Auto (FSR)") : nameOf(d, index(o));
            case "cost": {
                // Shows the Gfx square rating next to the raw estimate; e.g. a cost of 2.5 prints
                // its squares followed by " / 5  (2.50)".
                float c = cost();
                return Gfx.squares(c) + " / 5  (" + String.format(Locale.US,
                    "%.2f", c) + ")";
            }
            case "layout_hint":
                return Lang.s("In the game", "No jogo");
            default:
                break;
        }
        // Rows not handled by id fall through by type: choices show their current name, toggles
        // On/Off, sliders a percentage.
        if (d.type == Type.INTS || d.type == Type.FLOATS || d.type == Type.STRINGS) {
            return nameOf(d, index(o));
        }
        if (d.type == Type.BOOL || d.type == Type.INT_BOOL) {
            return OptionsText.onOff(toggleOn(o));
        }
        if (d.type == Type.SLIDER) return intValue(o) + "%";
        // Info and action rows can take text from env (the version and build rows do); otherwise
        // action rows show their caption and info rows an empty string.
        String external = env.external(o.id);
        if (external != null && !external.isEmpty()) return external;
        return o.kind == OptionSpec.Kind.ACTION
            ? OptionsText.actionCaption(o.id) : "";
    }

    @Override
    public List<String> choiceNames(OptionSpec o) {
        List<String> out = new ArrayList<>();
        if (o.kind != OptionSpec.Kind.CHOICE) return out;
        Def d = defOf(o.id);
        // Names come out in index order, so list position i is the value that setChoice(o, i)
        // writes.
        for (int i = 0; i < d.count(); i++) out.add(nameOf(d, i));
        return out;
    }

    @Override
    public int choiceIndex(OptionSpec o) {
        return o.kind == OptionSpec.Kind.CHOICE ? index(o) : -1;
    }

    @Override
    public boolean setChoice(OptionSpec o, int index) {
        // Disabled rows refuse changes here as well as in step, so direct taps and nav steps obey
        // the same rule.
        if (o.kind != OptionSpec.Kind.CHOICE || disabled(o)) return false;
        Def d = defOf(o.id);
        // Picking the current index writes nothing and reports no change; e.g. a one-entry preset
        // list never changes.
        if (index < 0 || index >= d.count() || index == index(o)) return false;
        switch (d.type) {
            case INTS: store.putInt(d.pref, d.ints[index]); break;
            case FLOATS: store.putFloat(d.pref, d.floats[index]); break;
            case STRINGS: store.putString(d.pref, d.strings[index]); break;
            // A profile choice sets several video preferences at once through Gfx.apply rather
            // than a single key.
            case PROFILE: Gfx.apply(store, Gfx.Profile.values()[index]); break;
            default: return false;
        }
        return true;
    }

    @Override
    public boolean disabled(OptionSpec o) {
        if (o.kind == OptionSpec.Kind.INFO) return true;
        // Resolution scale does nothing while FSR is active, so the row is
        // disabled then.
        return o.id.equals("scale")
            && store.getInt("gfx_fsr", Gfx.defaultFsr()) != 0;
    }

    /** The estimated renderer cost of the current video settings. */
    float cost() {
        // Reads the same keys with the same defaults as the video rows, so the estimate matches
        // what those rows display even before anything is stored.
        return Gfx.cost(store.getInt("gfx_scale", Gfx.defaultScale()),
            store.getInt("gfx_fsr", Gfx.defaultFsr()),
            store.getInt("gfx_aa", Gfx.defaultAa()),
            store.getInt("gfx_fps", Gfx.defaultFps()));
    }

    // ---------------- stepping -----------------------------------------------------

    /** Steps a CHOICE/TOGGLE/SLIDER row by {@code dir} notches (wraps for
     *  choices). Returns whether the store changed; INFO/ACTION rows never
     *  step. */
    boolean step(OptionSpec o, int dir) {
        // INFO rows are already disabled, but the explicit kind checks keep actions from stepping
        // whatever disabled returns.
        if (o.kind == OptionSpec.Kind.ACTION || o.kind == OptionSpec.Kind.INFO
            || disabled(o)) return false;
        Def d = defOf(o.id);
        if (o.kind == OptionSpec.Kind.SLIDER) {
            return setRange(o, intValue(o) + o.step * dir);
        }
        if (o.kind == OptionSpec.Kind.TOGGLE) {
            if (d.type == Type.INT_BOOL) {
                // Writes 0 or 1 from the current reading, so a stored value such as 2 reads as off
                // and toggles to 1.
                store.putInt(d.pref, toggleOn(o) ? 0 : 1);
            } else {
                store.putBool(d.pref, !toggleOn(o));
            }
            return true;
        }
        int n = d.count();
        if (n == 0) return false;
        int cur = index(o);
        // Wraps in both directions: with n = 3, cur = 0 and dir = -1 gives ((-1 % 3) + 3) % 3 = 2.
        // A row with no current choice (custom profile) goes to the first choice when stepping
        // forward and the last when stepping back.
        int next = cur < 0 ? (dir > 0 ? 0 : n - 1) : ((cur + dir) % n + n) % n;
        return setChoice(o, next);
    }

    @Override
    public boolean setRange(OptionSpec o, int value) {
        Def d = defOf(o.id);
        if (d == null || d.type != Type.SLIDER) return false;
        // Snaps to the nearest step then clamps; e.g. min 0, max 100, step 10 and value 57 gives
        // round(5.7) = 6, so 60.
        int snapped = Math.max(o.min, Math.min(o.max, Math.round((float) value / o.step) * o.step));
        // Comparing with the clamped current value means a step past either end reports no change.
        if (snapped == intValue(o)) return false;
        store.putInt(d.pref, snapped);
        return true;
    }

    // ---------------- restore defaults ----------------------------------------------

    /**
     * Restores defaults for one tab's options. The Controls tab also restores
     * the "opacity" and "scale" preferences.
     */
    void resetTab(String tabId) {
        for (TabSpec t : tabs) {
            if (!t.id.equals(tabId)) continue;
            // Each row is reset through its Def; tabs with repeated ids are matched by tab id, so
            // each tab's rows are handled once.
            for (OptionSpec o : t.options) resetOne(o);
            if (tabId.equals("controls")) {
                store.putInt("opacity", LayoutEditor.DEFAULT_OPACITY);
                store.putInt("scale", LayoutEditor.DEFAULT_SCALE);
            }
        }
    }

    private void resetOne(OptionSpec o) {
        Def d = defOf(o.id);
        if (d == null) return;
        // PROFILE, INFO and ACTION fall to the default and store nothing; the video profile
        // returns to default only through its individual video rows.
        switch (d.type) {
            case INTS:
            case INT_BOOL:
                store.putInt(d.pref, d.defInt); break;
            case SLIDER: store.putInt(d.pref, d.defInt); break;
            case FLOATS: store.putFloat(d.pref, d.defFloat); break;
            case STRINGS: store.putString(d.pref, d.defString); break;
            case BOOL: store.putBool(d.pref, d.defBool); break;
            default: break;
        }
    }

    // ---------------- controller/keyboard navigation ---------------------------------
    //
    // Driven only by abstract nav inputs; closing the panel is reported as
    // Outcome.CLOSE and left to the caller.

    @Override
    public void selectTab(int index) {
        // Out-of-range indices clamp to the first or last tab, and the row always goes back to the
        // top; focus is left unchanged.
        tab = Math.max(0, Math.min(tabs.size() - 1, index));
        row = 0;
    }

    @Override
    public void selectRow(int tab, int row) {
        selectTab(tab);
        // Clamped against the newly selected tab, after selectTab has fixed this.tab, and focus
        // moves to the rows.
        this.row = Math.max(0, Math.min(tabs.get(this.tab).options.size() - 1, row));
        inRows = true;
    }

    /**
     * Puts the cursor back at the first tab with focus on the tab strip and forgets the last
     * stepped row.
     */
    void reset() {
        tab = 0;
        row = 0;
        inRows = false;
        lastRow = null;
    }

    @Override
    public Outcome nav(Nav input) {
        // Cleared first so lastOption only names a row when this input actually reached
        // stepSelected.
        lastRow = null;
        TabSpec t = tabs.get(tab);
        int rows = t.options.size();
        switch (input) {
            case LEFT:
            case RIGHT:
                // On the tab strip, RIGHT enters the rows and LEFT does nothing; inside the rows
                // both step the selected value.
                if (!inRows) {
                    if (input == Nav.RIGHT) {
                        inRows = true;
                        return Outcome.MOVED;
                    }
                    return Outcome.NONE;
                }
                return stepSelected(input == Nav.LEFT ? -1 : 1);
            case UP:
            case DOWN: {
                int dir = input == Nav.UP ? -1 : 1;
                if (inRows) {
                    // Wraps within the tab; e.g. with 8 rows, UP on row 0 gives (0 - 1 + 8) % 8 =
                    // 7.
                    row = (row + dir + rows) % rows;
                } else {
                    // On the tab strip UP/DOWN move between tabs with wraparound, and selectTab
                    // puts the row back at 0.
                    selectTab((tab + dir + tabs.size()) % tabs.size());
                }
                return Outcome.MOVED;
            }
            case SELECT:
                if (!inRows) {
                    inRows = true;
                    return Outcome.MOVED;
                }
                return stepSelected(1);
            case PREV_TAB:
            case NEXT_TAB:
                int dir = input == Nav.PREV_TAB ? -1 : 1;
                // Tab switching works from either focus and keeps focus where it was.
                selectTab((tab + dir + tabs.size()) % tabs.size());
                return Outcome.MOVED;
            default:
                // Any other input backs out one level: from the rows to the tab strip first, and
                // only from the tab strip reports CLOSE.
                if (inRows) {
                    inRows = false;
                    return Outcome.MOVED;
                }
                return Outcome.CLOSE;
        }
    }

    @Override
    public Outcome stepSelected(int delta) {
        OptionSpec o = selectedRow();
        // Recorded before the kind checks, so lastOption names the row even when nothing changed.
        lastRow = o;
        if (o.kind == OptionSpec.Kind.INFO) return Outcome.NONE;
        if (o.kind == OptionSpec.Kind.ACTION) {
            // Only a forward step fires an action; a backward step does nothing.
            return delta > 0 ? Outcome.ACTION : Outcome.NONE;
        }
        // step writes the Store itself; CHANGED is returned only when a value was actually
        // written.
        return step(o, delta) ? Outcome.CHANGED : Outcome.NONE;
    }
}
