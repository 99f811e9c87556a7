/*
 * Immutable theme value that holds per-theme colours as packed ARGB ints, together with corner
 * radii, font names and title styling. It also carries shared static colour constants, a spacing
 * scale and colour helpers that work on raw ints. withAlpha replaces a colour's alpha byte.
 * contrast compares two colours by relative luminance, which luminance computes from lin, so a
 * theme's colour pairs can be checked for readability.
 */
package io.github.obleno.ds.core;

/** Неизменяемая тема игры: палитра, радиусы и шрифты. */
public final class GameTheme {

    /** Чёрный. */
    public static final int BLACK = 0xFF000000;

    /** Белый. */
    public static final int WHITE = 0xFFFFFFFF;

    public static final int CAUTION = 0xFFFFD02E;

    public static final int BAD = 0xFFFF5A44;

    public static final int OK = 0xFF7EE06A;

    public static final int PAD_Y = 0xFFB98A12;

    public static final int PAD_A = 0xFF2E9E3F;

    public static final int PAD_B = 0xFFC2352B;

    public static final int PAD_X = 0xFF2F6FDB;

    /** Шкала отступов. */
    public static final float S1 = 0.5f;
    public static final float S2 = 1.0f;
    public static final float S3 = 1.5f;
    public static final float S4 = 2.5f;
    public static final float S5 = 4.0f;

    public static final int PRESS_ADD = 0x00483000;

    /**
     * Stores every argument as given; the sel array is kept by reference, so later changes to the
     * caller's array change this theme's selection colours.
     */
    public GameTheme(
            final String id,
            final String brand,
            final String brandShort,
            final int bg, final int side, final int surface, final int surface2, final int line,
            final int fg, final int dim, final int accent, final int accentFg, final int focus,
            final int warn, final int danger,
            final int[] sel, final int selFg, final int glow,
            final float rSm, final float rMd, final float rLg,
            final String titleFont, final String uiFont, final boolean upperTitles, final float titleSpacing) {
        this.id = id; this.brand = brand; this.brandShort = brandShort;
        this.bg = bg; this.side = side; this.surface = surface; this.surface2 = surface2;
        this.line = line; this.fg = fg; this.dim = dim; this.accent = accent;
        this.accentFg = accentFg; this.focus = focus; this.warn = warn; this.danger = danger;
        this.sel = sel; this.selFg = selFg; this.glow = glow;
        this.rSm = rSm; this.rMd = rMd; this.rLg = rLg;
        this.titleFont = titleFont; this.uiFont = uiFont;
        this.upperTitles = upperTitles; this.titleSpacing = titleSpacing;
    }

    public final String id;
    /** Отображаемое имя бренда. */
    public final String brand;
    /** Короткий бренд. */
    public final String brandShort;
    /** Фон. */
    public final int bg;
    /** Боковая панель. */
    public final int side;
    /** Поверхность. */
    public final int surface;
    /** Второй уровень поверхности. */
    public final int surface2;
    /** Линия. */
    public final int line;
    /** Основной цвет содержимого. */
    public final int fg;
    /** Приглушённое содержимое. */
    public final int dim;
    /** Акцент. */
    public final int accent;
    /** Содержимое поверх акцента. */
    public final int accentFg;
    /** Фокус. */
    public final int focus;
    /** Предупреждение. */
    public final int warn;
    /** Опасность. */
    public final int danger;
    /** Цвета выбранного состояния. */
    public final int[] sel;
    /** Содержимое выбранного состояния. */
    public final int selFg;
    /** Свечение. */
    public final int glow;
    /** Малый радиус скругления. */
    public final float rSm;
    /** Средний радиус скругления. */
    public final float rMd;
    /** Большой радиус скругления. */
    public final float rLg;
    /** Шрифт заголовков. */
    public final String titleFont;
    /** Шрифт UI. */
    public final String uiFont;
    /** Заголовки в верхнем регистре. */
    public final boolean upperTitles;
    /** Интервал заголовка. */
    public final float titleSpacing;

    /** Подмешивает альфу к цвету. */
    public static int withAlpha(final int color, final float a) {
        // Rounds a times 255 into the top byte and keeps the low 24 RGB bits of color, dropping
        // its old alpha; for example a = 0.5 gives 128, so WHITE becomes 0x80FFFFFF. a is expected
        // between 0 and 1 so the shifted value fits one byte.
        return (Math.round(255f * a) << 24) | (0xFFFFFF & color);
    }

    /** Контраст (unitless). */
    public static double contrast(final int a, final int b) {
        final double la = luminance(a), lb = luminance(b);
        // Ratio of the lighter luminance plus 0.05 to the darker plus 0.05, so argument order does
        // not matter; it runs from 1 for equal colours to 21 for BLACK against WHITE, where
        // luminances 0 and 1 give 1.05 / 0.05.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /** Относительная яркость цвета. */
    private static double luminance(final int c) {
        // Weights the linearised red, green and blue channels; the alpha byte is never read, so
        // withAlpha does not change a colour's luminance or contrast.
        return lin((c >> 16) & 0xFF) * 0.2126
                + lin((c >> 8) & 0xFF) * 0.7152
                + lin(c & 0xFF) * 0.0722;
    }

    /** Линейный sRGB-компонент. */
    private static double lin(final int v) {
        final double s = v / 255.0;
        // Scales an 8-bit channel to 0..1, then uses a linear segment for dark values and the sRGB
        // power curve above the 0.03928 cutoff; 255 maps to exactly 1.
        return (s <= 0.03928) ? (s / 12.92) : Math.pow((0.055 + s) / 1.055, 2.4);
    }
}
