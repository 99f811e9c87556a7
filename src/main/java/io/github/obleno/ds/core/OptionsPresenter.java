package io.github.obleno.ds.core;

import java.util.List;

/** A game's options, prepared for display. */
public interface OptionsPresenter {

    // --- structure -----------------------------------------------------------
    List<TabSpec> tabs();

    int tabIndex();

    int rowIndex();

    boolean restartPending();

    /** Version text to show in the bar. */
    String versionText();

    /** Jumps to a tab. */
    void selectTab(int i);

    /** Jumps to a row. */
    void selectRow(int r, int total);

    // --- reading values ------------------------------------------------------
    String label(OptionSpec o);

    String description(OptionSpec o);

    boolean focusOnRows();

    String valueText(OptionSpec o);

    int intValue(OptionSpec o);

    int choiceIndex(OptionSpec o);

    List<String> choiceNames(OptionSpec o);

    /** Per-choice note lines. */
    String[] cardNotes(OptionSpec o);

    /** Per-choice icon tags. */
    String[] cardIcons(OptionSpec o);

    /** The last option of the selected tab. */
    OptionSpec lastOption();

    /** Tab title, note and warning text. */
    String tabTitle(TabSpec t);

    String tabNote(TabSpec t);

    String tabWarning(TabSpec t);

    /** On/off wording. */
    String onOffText(boolean on);

    boolean disabled(OptionSpec o);

    // --- changing values -----------------------------------------------------
    /** Steps the selected control in the given direction. */
    Outcome stepSelected(int dir);

    /** Handles a navigation input. */
    Outcome nav(Nav n);

    boolean toggleOn(OptionSpec o);

    boolean setChoice(OptionSpec o, int idx);

    boolean setRange(OptionSpec o, int dir);

    boolean toggleLike(OptionSpec o);

    /** Result of handling an input. */
    enum Outcome {
        NONE, MOVED, CHANGED, ACTION, CLOSE
    }

    /** Navigation inputs. */
    enum Nav {
        UP, DOWN, LEFT, RIGHT, SELECT, BACK, PREV_TAB, NEXT_TAB
    }
}
