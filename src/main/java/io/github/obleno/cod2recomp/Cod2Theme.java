package io.github.obleno.cod2recomp;

import io.github.obleno.ds.core.GameTheme;

/** Tema do COD2 no Design System: fundos escuros e tons dourados. */
public final class Cod2Theme {
    private static final int RULE = 0xFF6A6A6A;

    /**
     * The arguments are positional, so their order must follow GameTheme's constructor, and the
     * trailing comments name each slot. Colors are ARGB: 0x73dcc38f is the accent RGB at alpha
     * 0x73, about 45% opaque.
     */
    private static final GameTheme COD2 = new GameTheme(
            "cod2",
            "Call of Duty 2",
            "Estudio Exemplo",
            0xff000000,      // bg
            0xff050505,      // side
            0xff0b0b0b,      // surface
            0xff1a1a18,      // surface2
            RULE,            // line
            0xffedebe4,      // fg
            0xffa9a596,      // dim
            0xffdcc38f,      // accent
            0xff14110a,      // accentFg
            0xffe8d3a2,      // focus
            0xffe59a55,      // warn
            0xffe06a4c,      // danger
            new int[]{0xffe8d3a2, 0xffdcc38f, 0xffb89c62}, // sel
            0xff14110a,      // selFg
            0x73dcc38f,      // glow
            0.15f,           // rSm
            0.30f,           // rMd
            0.50f,           // rLg
            "ebgaramond_title", // fonte do titulo
            "ebgaramond_ui",    // fonte da interface
            false,           // upperTitles
            0.04f            // titleSpacing
    );

    private Cod2Theme() {
    }

    public static GameTheme theme() {
        // Always returns the same shared instance.
        return COD2;
    }
}
