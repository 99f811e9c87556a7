package io.github.obleno.cod2recomp.touch;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-button user overrides (offset, size multiplier, opacity, visibility)
 * stored as a single profile, applied on top of the active preset and the global
 * opacity/size settings. Keyed by {@link ButtonDef#id}.
 *
 * Intentionally Android-free so it can be round-tripped in tests.
 */
public final class LayoutOverrides {

    /** Preset this profile was authored against; overrides are ignored if it no
     *  longer matches, so an edit made for one layout cannot leave a button
     *  stranded on another. Empty = unset. */
    public String preset = "";

    /** id to override. Absent id means "use the preset defaults". */
    public final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Offsets are in dp and are applied along the anchor's own axes by LayoutResolver.
     */
    public static final class Entry {
        public float dx;       // dp offset added to the preset's x
        public float dy;       // dp offset added to the preset's y
        public float scale = 1f; // size multiplier on top of the global SIZE slider
        public float alpha = -1f; // < 0 = follow global OPACITY
        public boolean hidden;

        /**
         * Default entries are skipped by toJson and ignored by isEmpty.
         */
        boolean isDefault() {
            return dx == 0f && dy == 0f && scale == 1f && alpha < 0f && !hidden;
        }

        Entry copy() {
            Entry e = new Entry();
            e.dx = dx;
            e.dy = dy;
            e.scale = scale;
            e.alpha = alpha;
            e.hidden = hidden;
            return e;
        }
    }

    public Entry get(String id) {
        return entries.get(id);
    }

    /**
     * Creates the entry on demand, so merely editing leaves an entry in the map even if it stays
     * at defaults.
     */
    public Entry edit(String id) {
        Entry e = entries.get(id);
        if (e == null) entries.put(id, e = new Entry());
        return e;
    }

    public void clear() {
        entries.clear();
    }

    public boolean isEmpty() {
        // True when every stored entry is at defaults, not only when the map is empty.
        for (Entry e : entries.values()) if (!e.isDefault()) return false;
        return true;
    }

    /**
     * Entries are copied one by one, so editing the copy never touches this profile.
     */
    public LayoutOverrides copy() {
        LayoutOverrides o = new LayoutOverrides();
        o.preset = preset;
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            o.entries.put(e.getKey(), e.getValue().copy());
        }
        return o;
    }

    public String toJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("preset", preset);
        Map<String, Object> list = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            // Default entries are not written, so they vanish on a save and reload.
            if (e.getValue().isDefault()) continue;
            Entry v = e.getValue();
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("dx", (double) v.dx);
            fields.put("dy", (double) v.dy);
            fields.put("scale", (double) v.scale);
            // -1 is written as is and reads back as "follow global opacity".
            fields.put("alpha", (double) v.alpha);
            fields.put("hidden", v.hidden);
            list.put(e.getKey(), fields);
        }
        root.put("buttons", list);
        return MiniJson.write(root);
    }

    public static LayoutOverrides fromJson(String json) {
        LayoutOverrides o = new LayoutOverrides();
        if (json == null || json.isEmpty()) return o;
        // Any runtime error, including a button value that is not an object, discards the whole
        // file rather than the one bad entry.
        try {
            Map<String, Object> root = MiniJson.parseObject(json);
            o.preset = MiniJson.str(root, "preset", "");
            Object list = root.get("buttons");
            if (list instanceof Map) {
                for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) ((Map) list).entrySet()) {
                    Map<String, Object> m = (Map<String, Object>) e.getValue();
                    Entry v = o.edit(e.getKey());
                    v.dx = (float) MiniJson.num(m, "dx", 0);
                    v.dy = (float) MiniJson.num(m, "dy", 0);
                    // Loaded scale is clamped to 0.4..2.5, which is wider than the editor's
                    // 0.5..2.0 stepper range.
                    v.scale = Math.max(0.4f, Math.min(2.5f, (float) MiniJson.num(m, "scale", 1)));
                    v.alpha = (float) MiniJson.num(m, "alpha", -1);
                    v.hidden = MiniJson.bool(m, "hidden", false);
                }
            }
        } catch (RuntimeException e) {
            return new LayoutOverrides(); // corrupt file -> drop to defaults
        }
        return o;
    }
}
