/*
 * Immutable description of the home screen's content: kicker and fallback title strings, an
 * ordered menu, button hints and import and details shortcuts. Each hint has a letter, caption and
 * colour, and the shortcuts come with their own labels, along with a version text. It holds no
 * theme palette; colours appear only inside its Hint values.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Home-спецификация: чистые данные, не палитра. */
public final class HomeSpec {

    /** Подсказка кнопки: буква, подпись и цвет. */
    public static final class Hint {
        public Hint(final String letter, final String caption, final int color) {
            this.letter = letter;
            this.caption = caption;
            this.color = color;
        }

        public final String letter;
        public final String caption;
        /** Цвет. */
        public final int color;
    }

    public HomeSpec(
            final String kicker,
            final String fallbackTitle,
            final List<MenuEntry> menu,
            final List<Hint> hints,
            final Hint importHint,
            final Hint detailsHint,
            final String importLabel,
            final String detailsLabel,
            final String versionText) {
        this.kicker = kicker;
        this.fallbackTitle = fallbackTitle;
        // menu and hints are copied into new lists and wrapped read-only, so later edits to the
        // caller's lists do not show here and readers cannot modify them. A null list throws
        // NullPointerException from the ArrayList constructor. The Hint objects themselves are
        // shared, not copied.
        this.menu = Collections.unmodifiableList(new ArrayList<>(menu));
        this.hints = Collections.unmodifiableList(new ArrayList<>(hints));
        this.importHint = importHint;
        this.detailsHint = detailsHint;
        this.importLabel = importLabel;
        this.detailsLabel = detailsLabel;
        this.versionText = versionText;
    }

    public final String kicker;
    public final String fallbackTitle;
    /** Центральное меню по порядку. */
    public final List<MenuEntry> menu;
    /** Подсказки кнопок. */
    public final List<Hint> hints;
    /** Шорткат импорта. */
    public final Hint importHint;
    /** Шорткат детализации. */
    public final Hint detailsHint;
    /** Текст действия импорта. */
    public final String importLabel;
    /** Текст деталей. */
    public final String detailsLabel;
    /** Текст версии. */
    public final String versionText;
}
