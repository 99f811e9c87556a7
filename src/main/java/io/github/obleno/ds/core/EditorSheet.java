package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Авто-позиция листа настроек редактора раскладок: чистая функция
 * размещения. Главное — не перекрыть выделенный контрол, вторичное — не
 * перекрыть прочие.
 *
 * <p>Покрытие ВЫДЕЛЕННОГО контрола весит {@link #SELECTED_WEIGHT} против
 * единицы за прочие. Если места без покрытия выделенного нет, выбирается
 * позиция с наименьшим суммарным весом.
 */
public final class EditorSheet {

    private EditorSheet() {}

    /** Вес площади перекрытия выделенного контрола. */
    private static final float SELECTED_WEIGHT = 1000f;

    /** Число шагов сетки позиций вдоль стороны. */
    private static final int STEPS = 12;

    /** Сторона экрана. */
    public enum Side { TOP, BOTTOM, LEFT, RIGHT }

    /** Прямоугольник. */
    public static final class Rect {
        public final float l;
        public final float t;
        public final float r;
        public final float b;

        public Rect(final float l, final float t, final float r, final float b) {
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
        }

        /** Квадрат со стороной 2·reach вокруг центра. */
        public static Rect around(final float cx, final float cy, final float reach) {
            return new Rect(cx - reach, cy - reach, cx + reach, cy + reach);
        }

        /** Площадь пересечения; 0 — касание гранью площади не несёт. */
        public float overlap(final Rect o) {
            // Assumes l ≤ r and t ≤ b on both rectangles.
            final float w = Math.min(r, o.r) - Math.max(l, o.l);
            final float h = Math.min(b, o.b) - Math.max(t, o.t);
            return (w > 0f && h > 0f) ? (w * h) : 0f;
        }
    }

    /** Результат размещения: сторона, левый-верхний угол и два покрытия. */
    public static final class Placement {
        public final Side side;
        public final float x;
        public final float y;
        /** Площадь покрытия выделенного контрола. */
        public final float coversSelected;
        /** Площадь покрытия прочих контролов. */
        public final float coversOthers;

        Placement(
                final Side side,
                final float x,
                final float y,
                final float coversSelected,
                final float coversOthers) {
            this.side = side;
            this.x = x;
            this.y = y;
            this.coversSelected = coversSelected;
            this.coversOthers = coversOthers;
        }

        /** Прямоугольник листа заданного размера на найденной позиции. */
        public Rect rect(final float w, final float h) {
            return new Rect(x, y, x + w, y + h);
        }
    }

    /**
     * Раскладывает лист заданного размера: перебирает стороны и позиции
     * вдоль каждой и возвращает позицию с наименьшим взвешенным покрытием.
     *
     * @param sheetW ширина листа
     * @param sheetH высота листа
     * @param margin зазор до края экрана
     * @param controls прямоугольники контролов
     * @param selected индекс выделенного контрола (его покрытие штрафуется)
     * @param preferred сторона, пробуемая первой; остальные — в порядке {@link Side}
     */
    public static Placement place(
            final float screenW,
            final float screenH,
            final float sheetW,
            final float sheetH,
            final float margin,
            final List<Rect> controls,
            final int selected,
            final Side preferred) {
        // Clamps the sheet to the screen minus a margin on each side. All positions and scores use
        // this clamped size.
        final float w = Math.min(sheetW, screenW - margin * 2f);
        final float h = Math.min(sheetH, screenH - margin * 2f);
        // The preferred side comes first, then the rest in enum order. With a null preferred the
        // order is TOP, BOTTOM, LEFT, RIGHT. Only a strictly lower score replaces best, so ties go
        // to the earlier side and the more central position.
        final List<Side> order = new ArrayList<>();
        if (preferred != null) {
            order.add(preferred);
        }
        for (final Side s : Side.values()) {
            if (s != preferred) {
                order.add(s);
            }
        }
        Placement best = null;
        float bestScore = Float.MAX_VALUE;
        for (final Side side : order) {
            final boolean horizontal = side == Side.TOP || side == Side.BOTTOM;
            // Свободный ход листа вдоль стороны.
            final float run = horizontal
                    ? (screenW - 2f * margin - w)
                    : (screenH - 2f * margin - h);
            // Позиции от центра наружу, попеременно в обе стороны.
            for (int k = 0; k <= STEPS; k++) {
                final int sign = (k % 2 == 0) ? 1 : -1;
                // With STEPS = 12 the fractions are 0.5, 0.417, 0.583, 0.333 and so on, down to 0
                // at k = 11 and up to 1 at k = 12, for 13 positions in all. The range check below
                // drops values only for an odd STEPS. For example, STEPS = 11 at k = 11 gives 0.5
                // − 6/11 < 0.
                final float fraction = 0.5f + sign * ((k + 1) / 2) / (float) STEPS;
                if (fraction < 0f || fraction > 1f) {
                    continue;
                }
                // run is 0 when the sheet fills the span, and then every k gives the same
                // position.
                final float along = margin + run * fraction;
                final float x;
                final float y;
                if (horizontal) {
                    x = along;
                    // y grows downward. TOP puts the sheet a margin below the top edge, BOTTOM a
                    // margin above the bottom edge.
                    y = side == Side.TOP ? margin : (screenH - margin - h);
                } else {
                    y = along;
                    x = side == Side.LEFT ? margin : (screenW - margin - w);
                }
                final Rect sheet = new Rect(x, y, x + w, y + h);
                float onSelected = 0f;
                float onOthers = 0f;
                for (int i = 0; i < controls.size(); i++) {
                    final float area = sheet.overlap(controls.get(i));
                    // An out-of-range selected, such as -1, penalizes no control, and all overlap
                    // then counts as others.
                    if (i == selected) {
                        onSelected += area;
                    } else {
                        onOthers += area;
                    }
                }
                // One unit of area on the selected control outweighs up to 1000 units on the other
                // controls.
                final float score = SELECTED_WEIGHT * onSelected + onOthers;
                if (score < bestScore) {
                    bestScore = score;
                    // The stored coverages are plain areas, not the weighted score.
                    best = new Placement(side, x, y, onSelected, onOthers);
                    // With no controls the first candidate scores 0, so the result is the central
                    // position on the preferred side.
                    if (score == 0f) {
                        return best; // перекрытий нет — лучше не найти.
                    }
                }
            }
        }
        // For finite inputs best is never null, because the first candidate always scores below
        // Float.MAX_VALUE.
        return best;
    }
}
