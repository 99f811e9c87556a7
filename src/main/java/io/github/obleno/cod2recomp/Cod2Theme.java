package io.github.obleno.cod2recomp;

import io.github.obleno.ds.core.GameTheme;

/** Tema do COD2 no Design System: fundos escuros e tons dourados. */
public final class Cod2Theme {
    private static final int RULE = 0xFF6A6A6A;

    /**
     * The arguments are positional, so their order must follow GameTheme's constructor, and the
     * trailing comments name each slot. Colors are ARGB: 0x73dcc38f is the text_gray RGB at alpha
     * 0x73, about 45% opaque.
     */
    private static final GameTheme COD2 = new GameTheme(
            "cod2",
            "Call of Duty 2",
            "Estudio Exemplo",
            0xff000000,      // background
            0xff050505,      // surface_dark
            0xff0b0b0b,      // surface_medium
            0xff1a1a18,      // card_bg
            RULE,            // rule
            0xffedebe4,      // text_light
            0xffa9a596,      // text_light_dim
            0xffdcc38f,      // text_gray
            0xff14110a,      // text_green
            0xffe8d3a2,      // button_bg
            0xffe59a55,      // btn_hover
            0xffe06a4c,      // hud_red
            new int[]{0xffe8d3a2, 0xffdcc38f, 0xffb89c62}, // grad_primary
            0xff14110a,      // grad_secondary
            0x73dcc38f,      // particle_color
            0.15f,           // particle_speed
            0.30f,           // particle_growth
            0.50f,           // network_distance
            "ebgaramond_title", // fonte do titulo
            "ebgaramond_ui",    // fonte da interface
            false,           // progressCircular
            0.04f            // textLift
    );

    private Cod2Theme() {
    }

    public static GameTheme theme() {
        // Always returns the same shared instance.
        return COD2;
    }
}
