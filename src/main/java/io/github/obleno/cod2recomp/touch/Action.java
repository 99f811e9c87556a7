package io.github.obleno.cod2recomp.touch;

import java.util.Locale;

/**
 * Everything a touch control can DO. A {@link ButtonDef} binds one of these
 * to an on-screen slot.
 *
 * <p>{@link #padButton} is the SDL game-controller button id pressed on the
 * virtual pad.
 *
 * <p>{@code kind} marks the cases that are NOT digital pad buttons: the two
 * triggers, and the app-chrome actions that never reach the game.
 */
public enum Action {

    // ---- combat ----
    FIRE(Kind.RIGHT_TRIGGER, -1),     // right trigger
    /**
     * FIRE and FIRE2 both count toward rightTrigger(); holding either one is enough.
     */
    FIRE2(Kind.RIGHT_TRIGGER, -1),    // second fire button, same trigger
    ADS(Kind.LEFT_TRIGGER, -1),       // left trigger
    RELOAD(Kind.PAD, 2),              // X
    /**
     * RELOAD and USE set the same bit in padMask(), so the game cannot tell them apart.
     */
    USE(Kind.PAD, 2),                 // shares X with reload
    MELEE(Kind.PAD, 8),               // right stick click
    FRAG(Kind.PAD, 9),                // LB
    SMOKE(Kind.PAD, 10),              // RB

    // ---- movement ----
    STANCE(Kind.PAD, 1),              // B
    JUMP(Kind.PAD, 0),                // A
    SWITCH(Kind.PAD, 3),              // Y = weapon switch
    BINOCULARS(Kind.PAD, 7),          // left stick click

    // ---- menu ----
    OBJECTIVES(Kind.PAD, 4),          // BACK
    PAUSE(Kind.PAD, 6),               // START

    // ---- app chrome (handled by the layer, never reaches the game) ----
    SETTINGS(Kind.UI, -1);

    public enum Kind { PAD, LEFT_TRIGGER, RIGHT_TRIGGER, UI }

    // SDL game-controller button ids.
    public static final int SDL_A = 0;
    public static final int SDL_B = 1;
    public static final int SDL_X = 2;
    public static final int SDL_Y = 3;
    public static final int SDL_BACK = 4;
    public static final int SDL_START = 6;
    public static final int SDL_LEFT_STICK = 7;
    public static final int SDL_RIGHT_STICK = 8;
    public static final int SDL_LB = 9;
    public static final int SDL_RB = 10;

    public final Kind kind;
    /** SDL button id for {@link Kind#PAD}; -1 otherwise. */
    public final int padButton;

    Action(Kind kind, int padButton) {
        this.kind = kind;
        this.padButton = padButton;
    }

    /** Parses the enum name, ignoring case and surrounding blanks. */
    public static Action parse(String id) {
        // Locale.ROOT keeps upper-casing stable in every locale. A null id throws
        // NullPointerException, and an unknown name throws IllegalArgumentException.
        return Action.valueOf(id.trim().toUpperCase(Locale.ROOT));
    }
}
