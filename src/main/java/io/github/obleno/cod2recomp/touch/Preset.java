package io.github.obleno.cod2recomp.touch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * A named set of touch buttons parsed from JSON. A preset may instead name
 * another preset to mirror, flipping every button horizontally, so a layout is
 * authored once.
 */
public final class Preset {

    /** Side of the screen hosting the move region. */
    public enum Side { LEFT, RIGHT }

    public final String name;
    public final String title;
    public final Side moveSide;
    public final float moveZone;   // fraction of screen width for the move region
    public final List<ButtonDef> buttons;

    public Preset(String name, String title, Side moveSide, float moveZone,
                  List<ButtonDef> buttons) {
        this.name = name;
        this.title = title;
        this.moveSide = moveSide;
        this.moveZone = moveZone;
        this.buttons = buttons;
    }

    /** Find a button definition by id, or null. */
    public ButtonDef find(String id) {
        for (ButtonDef b : buttons) {
            if (b.id.equals(id)) return b;
        }
        return null;
    }

    /** Parse a preset definition. Throws IllegalArgumentException on bad input. */
    public static Preset parse(String json, Function<String, String> loader) {
        Map<String, Object> m = MiniJson.parseObject(json);
        String name = MiniJson.str(m, "name", "preset");
        String title = MiniJson.str(m, "title", name);
        // A mirroring preset takes only its name and title from its own JSON; everything else
        // comes from the base.
        String mirror = MiniJson.str(m, "mirror", null);

        if (mirror != null) {
            // Mirror an existing preset: flip horizontal anchors, re-place the
            // move zone on the opposite side.
            Preset base = parse(loader.apply(mirror), loader);
            List<ButtonDef> out = new ArrayList<>();
            for (ButtonDef b : base.buttons) out.add(b.mirrored());
            Side moveSide = base.moveSide == Side.LEFT ? Side.RIGHT : Side.LEFT;
            return new Preset(name, title, moveSide, base.moveZone, out);
        }

        // Any value other than "right", ignoring case, gives LEFT.
        Side side = "right".equalsIgnoreCase(MiniJson.str(m, "moveSide", "left"))
                ? Side.RIGHT : Side.LEFT;
        float zone = (float) MiniJson.num(m, "moveZone", 0.5);
        List<ButtonDef> out = new ArrayList<>();
        Object list = m.get("buttons");
        // A non-mirror preset must list its buttons.
        if (!(list instanceof List)) {
            throw new IllegalArgumentException("preset " + name + " has no buttons");
        }
        for (Object o : (List<?>) list) {
            Map<String, Object> b = (Map<String, Object>) o;
            String id = MiniJson.str(b, "id", null);
            if (id == null) {
                throw new IllegalArgumentException("button without id in " + name);
            }
            out.add(new ButtonDef(
                    id,
                    Action.parse(MiniJson.str(b, "action", "")),
                    MiniJson.str(b, "label", id),
                    ButtonDef.Anchor.valueOf(MiniJson.str(b, "anchor", "BR").toUpperCase(Locale.ROOT)),
                    (float) MiniJson.num(b, "x", 0),
                    (float) MiniJson.num(b, "y", 0),
                    (float) MiniJson.num(b, "size", 48),
                    "toggle".equalsIgnoreCase(MiniJson.str(b, "behavior", "hold"))
                            ? ButtonDef.Behavior.TOGGLE : ButtonDef.Behavior.HOLD,
                    color(MiniJson.str(b, "color", "#33415C"))));
        }
        return new Preset(name, title, side, zone, out);
    }

    /** Build an ARGB color from a hex string with optional '#'; strings of up to 7 characters get full alpha. */
    static int color(String s) {
        // "#33415C" has 7 characters and becomes 0xFF33415C. "#8033415C" is kept as given, alpha
        // included. Non-hex input throws NumberFormatException.
        String hex = s.startsWith("#") ? s.substring(1) : s;
        long v = Long.parseLong(hex, 16);
        return (int) (s.length() <= 7 ? 0xFF000000L | v : v);
    }
}
