package io.github.obleno.ds.core;

/**
 * Метрики системы дизайна: единый источник отступов, размеров и
 * типографики для компонентов.
 */
public final class DsMetrics {

    /**
     * Holds constants only. The private constructor keeps the class from being instantiated.
     */
    private DsMetrics() {}

    // --- фиксированные пропорции ---
    /** Полупрозрачность поверхностей, накладываемых на игру. */
    public static final float SURFACE_ALPHA = 0.82f;
    /** Затемнение сцены под редактором раскладок. */
    public static final float EDITOR_VEIL = 0.25f;
    /** Затемнение под sheet/dialog. */
    public static final float SHEET_DIM = 0.55f;
    /** Полупрозрачность фона sheet. */
    public static final float SHEET_ALPHA = 0.88f;
    /** Альфа FPS-оверлея. */
    public static final float FPS_ALPHA = 0.55f;
    /** Допуск hit-теста сегмента. */
    public static final float SEGMENT_HIT = 0.1f;
    /** Толщина тонкого разделителя. */
    public static final float HAIRLINE = 0.1f;
    /** Размер точки-индикатора паузы. */
    public static final float PAUSE_DOT = 1.0f;
    /** Межбуквенный интервал kicker-строки. */
    public static final float KICKER_SPACING = 0.22f;
    /** Ширина кольца фокуса. */
    public static final float FOCUS_RING = 0.28f;
    public static final float DIALOG_LINE = 0.10f;
    public static final float TITLE_LINE = 0.90f;
    /** Отступ подзаголовка. */
    public static final float HEADER_SUB_TOP = 0.20f;
    /** Максимальная ширина логотипа. */
    public static final float LOGO_MAX_W = 22f;
    public static final float CHIP_MIN_W = 10f, PROGRESS_H = 0.7f, SLIDER_H = 2.6f;
    public static final float SEGMENT_GAP = 0.2f, SEGMENT_INSET = 0.3f, NOTE_ICON_GAP = 0.8f;
    /** Зазоры FPS-оверлея. */
    public static final float FPS_DOT_GAP = 0.8f, FPS_ROW_GAP = 5.0f, FPS_LABEL_GAP = 0.6f;
    /** График истории FPS. */
    public static final float FPS_GRAPH_H = 2.8f, FPS_BAR_GAP = 0.15f;
    /** Верх шкалы графика FPS, мс. */
    public static final float FPS_BAR_MAX_MS = 50f;
    /** Минимальная высота ненулевой полосы графика FPS. */
    public static final float FPS_BAR_MIN = 0.25f;
    /** Интервал строк FPS-оверлея. */
    public static final float FPS_LINE_H = 1.5f, FPS_LINE2 = 1.5f;
    /** Ширины колонок подписей в диалоге и редакторе. */
    public static final float DIALOG_LABEL_W = 18f, EDITOR_LABEL_W = 9f;
    /** Порог перетаскивания и толщина кромки. */
    public static final float DRAG_SLOP = 0.8f, EDGE_LINE = 0.16f;

    // --- отступы, размеры и типографика ---
    /** Безопасная зона экрана. */
    public static final float SAFE_X = 4f, SAFE_Y = 2.5f;
    public static final float SELECT_GAP = 1.6f;
    /** Компактный индикатор FPS. */
    public static final float FPS_X = 9f, FPS_Y = 2.5f, FPS_PAD_X = 1.1f, FPS_PAD_Y = 0.55f;
    /** Развёрнутый FPS-оверлей. */
    public static final float FPS_FULL_PAD_X = 1.3f, FPS_FULL_PAD_Y = 0.9f;
    public static final float FPS_FULL_MIN_W = 15f, FPS_PILL_H = 3.4f;
    public static final float FPS_ROW_H = 2.5f, FPS_DOT = 0.9f;
    public static final float FONT_TITLE = 3.2f, FONT_BODY = 1.5f;
    public static final float MAIN_PAD_L = 2.5f, MAIN_PAD_R = 4f;

    // --- строки настроек и навигация ---
    public static final float ROW_TOUCH = 5.2f, NOTE_PAD = 1.0f;       // row height / note padding
    public static final float ROW_PAD_X = 1f, ROW_PAD_Y = 0.3f;       // item padding
    public static final float ROW_CONTROL_LEFT = 2f;                  // control column
    public static final float ROW_EXTRA_H = 0.6f, ROW_DESC_TOP = 0.2f; // foot / description
    public static final float ROW_TEXT_PAD = 0.7f;                    // control text pad
    public static final float LABEL_COL = 33f;                        // label column
    public static final float LOGO_MIN_H = 5f;                        // logo min height
    public static final float LOGO_TITLE_FONT = 5.2f;                 // logo title font
    public static final float NAV_W = 19f, NAV_PAD_X = 2.5f, NAV_PAD_T = 2.5f;
    /**
     * ICON_S, ICON_M and ICON_L have the same values as the icon sizes of DsSize.S, M and L (2.0,
     * 2.4 and 3.0). They are separate fields, so a change to one set does not reach the other.
     */
    public static final float ICON_S = 2f, ICON_M = 2.4f, ICON_L = 3f;
    public static final float NAV_ITEM_H = 4.6f, NAV_ITEM_SPACE = 0.3f;
    public static final float NAV_ITEM_PAD = 0.9f, NAV_ITEM_GAP = 1.1f;
    public static final float NAV_BRAND_PAD_L = 0.8f, NAV_BRAND_PAD_R = 0.4f, NAV_BRAND_BOTTOM = 1.6f;
    public static final float NAV_VERSION_PAD_L = 0.9f, NAV_VERSION_PAD_T = 0.6f;
    public static final float CONTENT_LEFT = 4f;
    public static final float HEADER_PAD_T = 2.5f, HEADER_PAD_B = 1.2f, HEADER_TITLE_LEFT = 1.4f;
    public static final float BACK_BUTTON = 4.6f, TOP_ROW_H = 2.8f;
    // Селекторы и сегменты.
    public static final float SEGMENT_OUTER = 0.6f, SEGMENT_PAD = 2.8f, SEGMENT_H = 3.8f;
    public static final float SELECT_H = 3.9f, SELECT_PAD = 1.2f, SELECT_MIN_W = 16f, SELECT_MAX_SEGMENT = 34f;
    // Левый индикатор, конец списка и строка статуса.
    public static final float ACCENT_BAR = 0.30f;
    public static final float LIST_END = 3.5f, STATUS_H = 4.2f;
    // Диалоги.
    public static final float DIALOG_W_M = 56f, DIALOG_MAX_H = 0.94f, DIALOG_W_S = 40f, DIALOG_HEAD_SPACING = 0.12f;
    // Редактор раскладки и боковой лист.
    public static final float EDITOR_W = 92f, EDITOR_SHEET_W = 46f;
    public static final float SHEET_W = 34f;
    /** Минимальная сенсорная зона, dp. */
    public static final int TOUCH_DP = 48;
    // --- карточки ---
    public static final float CARD_GAP = 1f, CARD_H = 8.4f;
    public static final float CARD_PAD = 1.1f, CARD_NAME_GAP = 0.3f;
    public static final float CARD_NOTE_OFF = 1.9f, CARD_CHECK_INSET = 0.9f;
    public static final float CARD_NAME_MID = 0.95f, CARD_NOTE_MID = 0.75f;
    /**
     * A fraction in 0..1 like the alpha fields at the top, not a length.
     */
    public static final float CARD_ALPHA = 0.94f;
    // --- меню и мелкие компоненты ---
    /** Минимальная ширина пилюли (dp) и число пунктов меню. */
    public static final int PILL_MIN_DP = 36, MENU_ITEMS = 4;
    public static final float MENU_W = 26f, ROW_LINE_PAD = 0.15f;
    public static final float BADGE_H = 2.6f, BADGE_GAP = 0.3f, BADGE_SPACING = 0.05f;
    public static final float SLIDER_INSET = 2.2f, SLIDER_TRACK = 0.9f, SLIDER_KNOB = 1.1f;
    public static final float NOTICE_MIN_H = 5.2f, NOTICE_TEXT_LINE = 1.1f;
    /**
     * A count of lines, not a length, hence an int.
     */
    public static final int NOTICE_TEXT_LINES = 2;
    public static final float NOTICE_MAX_W = 60f;
    public static final float TOAST_BOTTOM = 9f;
    public static final float HINT_BADGE = 2.8f;
    public static final float TOGGLE_W = 5.4f, TOGGLE_H = 3f;
    public static final float TOGGLE_KNOB = 2.3f, TOGGLE_INSET = 0.35f;
    public static final float ROW_LINE_INSET = 1f;
    public static final float CHANNEL_INSET = 0.3f, CHANNEL_LABEL_GAP = 0.5f;    // channel label
    public static final float CHANNEL_GAP = 1f, CHANNEL_ABOVE_VERSION = 1f;
    /**
     * FONT_HEADING and FONT_ITEM equal the fonts of DsSize.L and DsSize.M (2.4 and 1.8), and
     * FONT_BODY equals the font of DsSize.S (1.5). These are separate copies that do not follow
     * changes to DsSize.
     */
    public static final float FONT_HEADING = 2.4f, FONT_ITEM = 1.8f, FONT_DESC = 1.3f; // list/picker rows
    public static final float FONT_BADGE = 1.15f;                                   // value badge / extra-line badge
    public static final float ROW_FLOW_LINE = 0.3f, ROW_FLOW_GAP = 0.8f;            // property-flow column

    public static final float GHOST_MIN_W = 11f;
}
