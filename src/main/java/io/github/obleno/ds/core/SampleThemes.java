/*
 * Holds the two fixed GameTheme instances and an array listing both, DMC first and then RAYMAN.
 * Each is built once, when the class is loaded, from literal colours, numbers, font names and a
 * flag that GameTheme itself interprets.
 */
package io.github.obleno.ds.core;

/** The shipped game themes. */
public final class SampleThemes {

    /** DMC4 Recomp theme. */
    public static final GameTheme DMC = new GameTheme(
            "", "DMC4 Recomp", "",
            0xFF0C0A0B, 0xFF120E10, 0xFF1B1517,
            0xFF271C1F, 0xFF2C2124, 0xFFF3EEEE,
            0xFF9B8F91, 0xFFE0262F, 0xFFFFFFFF,
            0xFF5AA7FF, 0xFFFF9A3C, 0xFFFF6A4C,
            new int[]{0xFF8E1018, 0xFFE0262F, 0xFFB3171F},
            0xFFFFFFFF, 0x73E0262F, 0.25f, 0.5f, 0.8f,
            "anton", "barlow_semi_condensed_semibold", true, 0.04f);

    /** Rayman Origins theme. */
    public static final GameTheme RAYMAN = new GameTheme(
            "rayman", "Rayman Origins", "Rayman",
            0xFF0D1118, 0xFF111722, 0xFF182130,
            0xFF233044, 0xFF26324A, 0xFFF2F6FF,
            0xFF93A1BA, 0xFFFFC83D, 0xFF2A1D00,
            0xFF7CC4FF, 0xFFFF8A5B, 0xFFFF6A4C,
            new int[]{0xFFFF3D8B, 0xFFFF9A1F, 0xFFFFD02E},
            0xFF2A1200, 0x8CFFA032, 0.8f, 1.4f, 2.2f,
            "baloo2", "barlow_semi_condensed_semibold", false, 0f);

    /** All sample themes. */
    public static final GameTheme[] ALL = { DMC, RAYMAN };

    /**
     * With a private constructor the class cannot be instantiated, so the themes are reached only
     * through the static fields.
     */
    private SampleThemes() {}
}
