/*
 * Builds three Android view pieces for a settings-style shell: a container that wraps its children
 * into lines, a side navigation column, and a settings row. Flow measures children left to right
 * and starts a new line when the next child would pass the available width. It lays them out by
 * the same rule, centering each child vertically in its line. SideNav stacks a title, a scrolling
 * column of custom-drawn items and a version line; setActive stores the selected index and a focus
 * flag, which every Item reads when it draws. OptionRow puts a Flow of label and badges above a
 * description in a fixed-width column and a caller-supplied control in the remaining width, then
 * paints either a focus highlight or a top divider.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

import java.util.ArrayList;
import java.util.List;

/** The shell layouts: side nav, settings rows, and the wrapping flow. */
public final class DsLayout {
    /**
     * Holds only nested view classes and is never instantiated.
     */
    private DsLayout() {
    }

    /** Flowing row that wraps its children, used for setting labels + badges. */
    public static final class Flow extends ViewGroup {
        /**
         * Pixel gap between neighbouring children on one line; vGap is the pixel gap between
         * lines.
         */
        private final int hGap;
        private final int vGap;

        public Flow(Context c, int hGap, int vGap) {
            super(c);
            this.hGap = hGap;
            this.vGap = vGap;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // The spec size is used whatever its mode; if it is 0, every child after the first
            // lands on its own line.
            int maxW = MeasureSpec.getSize(wSpec);
            // x is where the next child would start, counting one gap; line is the tallest child
            // so far in the current line; widest is the widest finished width without its trailing
            // gap.
            int x = 0, y = 0, line = 0, widest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (c.getVisibility() == GONE) continue;
                // Each child may be at most the full width, so one oversized child is capped
                // rather than overflowing; height is left unconstrained.
                c.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
                int w = c.getMeasuredWidth();
                // The x > 0 guard places the first child of a line even when it alone overflows,
                // so no empty line is ever produced. With maxW 100, hGap 8 and widths 60 then 50,
                // x is 68 after the first child, 68 + 50 = 118 > 100, so the second child wraps.
                if (x > 0 && x + w > maxW) {
                    y += line + vGap;
                    x = 0;
                    line = 0;
                }
                // x carries one gap per child, so the wrap test above already counts the gap in
                // front of the next child.
                x += hGap + w;
                line = Math.max(line, c.getMeasuredHeight());
                // Subtracting the trailing gap gives the real line width: widths 60 and 30 with
                // hGap 8 give x = 106 and a width of 98.
                widest = Math.max(widest, x - hGap);
            }
            int w = resolveSize(widest, wSpec);
            // Height is every finished line plus its vGap, plus the last line; with no visible
            // children it is 0.
            setMeasuredDimension(w, y + line);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Wrapping uses the laid-out width, which resolveSize in onMeasure may have reduced
            // below the widest line.
            int maxW = r - l;
            int x = 0, y = 0, line = 0;
            int start = 0;
            // The loop runs one step past the last child; at i == getChildCount() c is null, which
            // acts as a sentinel that flushes the final line.
            for (int i = 0; i <= getChildCount(); i++) {
                View c = i < getChildCount() ? getChildAt(i) : null;
                if (c != null && c.getVisibility() == GONE) continue;
                int w = c == null ? 0 : c.getMeasuredWidth();
                // A line is flushed either on the same wrap test as onMeasure or at the sentinel;
                // it holds children start to i - 1.
                if (c == null || x > 0 && x + w > maxW) {
                    int cx = 0;
                    for (int k = start; k < i; k++) {
                        View vv = getChildAt(k);
                        if (vv.getVisibility() == GONE) continue;
                        // Each child is centered in its line height: a 20 px child in a 40 px line
                        // gets cy = y + 10.
                        int cy = y + (line - vv.getMeasuredHeight()) / 2;
                        vv.layout(cx, cy, cx + vv.getMeasuredWidth(), cy + vv.getMeasuredHeight());
                        cx += vv.getMeasuredWidth() + hGap;
                    }
                    y += line + vGap;
                    x = 0;
                    line = 0;
                    // The child that triggered the wrap opens the next line, and its height is
                    // counted below.
                    start = i;
                    // Stopping here keeps the sentinel's null c away from the line-height update
                    // below.
                    if (c == null) break;
                }
                x += hGap + w;
                line = Math.max(line, c.getMeasuredHeight());
            }
        }
    }

    /**
     * Side navigation: brand, a scrollable item list, and the app version.
     */
    public static final class SideNav extends LinearLayout {
        private final DsKit kit;
        /**
         * Column inside the scroll view that holds the Item views in the order they were added.
         */
        private final LinearLayout items;
        private final ScrollView scroll;
        /**
         * Items in index order; an item's index equals its position here and is the value reported
         * to the listener.
         */
        private final List<Item> views = new ArrayList<>();
        private DsControls.IndexListener listener;
        /**
         * Index of the highlighted item; -1 or any out-of-range value highlights none.
         */
        private int active = -1;
        /**
         * Whether the nav itself has focus; only then does the active item draw a focus ring.
         */
        private boolean focused;

        public SideNav(DsKit kit, String version) {
            super(kit.context);
            this.kit = kit;
            GameTheme t = kit.theme;
            setOrientation(VERTICAL);
            // The cutout inset is re-applied in setCutout().
            setBackgroundColor(t.side);
            // setCutout rebuilds this same padding, so these four values must stay in step with
            // it.
            setPadding(kit.px(2.5f), kit.px(2.5f), kit.px(2.5f), kit.px(2.5f));

            TextView brand = kit.text(kit.caps(t.brandShort), 2.4f, t.fg, kit.title);
            brand.setLetterSpacing(t.titleSpacing);
            brand.setPadding(kit.px(DsMetrics.NAV_BRAND_PAD_L), 0, kit.px(DsMetrics.NAV_BRAND_PAD_R), 0);
            brand.setSingleLine(true);
            brand.setContentDescription(t.brand);
            addView(brand, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            items = new LinearLayout(kit.context);
            items.setOrientation(VERTICAL);
            scroll = new ScrollView(kit.context);
            scroll.setVerticalScrollBarEnabled(false);
            // The scroll view and the items are not focusable, so the selection shown is only the
            // one set through setActive.
            scroll.setDefaultFocusHighlightEnabled(false);
            scroll.setFocusable(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.addView(items, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // Height 0 with weight 1 lets the scroll view fill the space between the title and the
            // version line.
            LayoutParams sp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
            sp.topMargin = kit.px(DsMetrics.NAV_BRAND_BOTTOM);
            addView(scroll, sp);

            TextView ver = kit.text(version, 1.3f, t.dim, kit.ui);
            ver.setPadding(kit.px(DsMetrics.NAV_VERSION_PAD_L), kit.px(DsMetrics.NAV_VERSION_PAD_T), 0, 0);
            addView(ver, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /** Adds the left display cutout inset to the padding. */
        public void setCutout(int leftInset) {
            // Padding is rebuilt from the base values rather than added to the current padding, so
            // repeated calls never accumulate the inset.
            setPadding(kit.px(2.5f) + leftInset, kit.px(2.5f), kit.px(2.5f), kit.px(2.5f));
        }

        public void addItem(String icon, String label) {
            // The index is taken before the add, so the first item is 0, matching its position in
            // views.
            Item item = new Item(kit.context, icon, label, views.size());
            views.add(item);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight());
            // After the add, a size of 1 means this is the first item, which gets no top margin.
            lp.topMargin = views.size() == 1 ? 0 : kit.px(DsMetrics.NAV_ITEM_SPACE);
            items.addView(item, lp);
        }

        private int itemHeight() {
            return kit.px(DsMetrics.NAV_ITEM_H);
        }

        public void setListener(DsControls.IndexListener l) {
            this.listener = l;
        }

        /**
         * Every item is invalidated because both the old and the new active item must redraw; an
         * out-of-range index clears the highlight and skips scrolling.
         */
        public void setActive(int index, boolean navFocused) {
            active = index;
            focused = navFocused;
            for (Item i : views) i.invalidate();
            if (index >= 0 && index < views.size()) {
                Item sel = views.get(index);
                // Posting waits for layout, so getTop and getBottom are valid; they are relative
                // to items, the scroll view's child, hence in scroll coordinates. With height 400,
                // scrollY 0 and an item bottom of 520, the view scrolls to 120.
                scroll.post(() -> {
                    int top = sel.getTop(), bottom = sel.getBottom();
                    int sy = scroll.getScrollY(), h = scroll.getHeight();
                    if (top < sy) scroll.smoothScrollTo(0, top);
                    else if (bottom > sy + h) scroll.smoothScrollTo(0, bottom - h);
                });
            }
        }

        /**
         * Reads the outer active and focused fields at draw time, so a redraw is all it takes to
         * show a new selection.
         */
        private final class Item extends View {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final int index;
            private final String icon, label;

            Item(Context c, String icon, String label, int index) {
                super(c);
                this.icon = icon;
                this.label = label;
                this.index = index;
                setContentDescription(label);
                setDefaultFocusHighlightEnabled(false);
                setFocusable(false);
                setClickable(true);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing until a listener is set.
                        if (listener != null) listener.picked(index);
                    }
                });
            }

            @Override
            protected void onDraw(Canvas c) {
                GameTheme t = kit.theme;
                boolean on = index == active;
                float w = getWidth(), h = getHeight();
                float r = kit.px(t.rMd);
                if (on) {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(t.surface2);
                    c.drawRoundRect(0, 0, w, h, r, r, p);
                    if (SideNav.this.focused) {
                        // The ring is never thinner than 2 px and is inset by half its width so
                        // the whole stroke stays inside the view.
                        float stroke = Math.max(2f, kit.cq * DsMetrics.FOCUS_RING);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(stroke);
                        p.setColor(t.focus);
                        c.drawRoundRect(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2, r, r, p);
                    }
                }
                float pad = kit.px(DsMetrics.NAV_ITEM_PAD), iconSize = kit.px(2.4f);
                // The icon is centered one pad plus half its size from the left edge, at
                // mid-height.
                kit.drawIcon(c, icon, on ? t.accent : t.dim, pad + iconSize / 2f, h / 2f, iconSize);

                Paint lp = kit.textPaint(kit.ui, 1.8f, on ? t.fg : t.dim);
                float textX = pad + iconSize + kit.px(DsMetrics.NAV_ITEM_GAP);
                // The space left after the icon and gap, less 0.6 of a pad on the right, is what
                // the label is fitted into.
                DsKit.fit(lp, label, w - textX - pad * 0.6f);
                c.drawText(label, textX, DsKit.baseline(lp, h / 2f), lp);
            }
        }
    }

    /** One settings row: label + description on the left, the control on the right. */
    public static class OptionRow extends LinearLayout {
        private final DsKit kit;
        /**
         * True for the top row, which never draws the divider line.
         */
        private final boolean first;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Flow head;
        private final TextView label;
        private final TextView desc;
        private final FrameLayout holder;
        private boolean focused;

        public OptionRow(DsKit kit, boolean first) {
            super(kit.context);
            this.kit = kit;
            this.first = first;
            GameTheme t = kit.theme;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // Required because LinearLayout otherwise skips onDraw, and this row paints its own
            // highlight and divider.
            setWillNotDraw(false);
            setDefaultFocusHighlightEnabled(false);
            setFocusable(false);
            setPadding(kit.px(DsMetrics.ROW_PAD_X), kit.px(DsMetrics.ROW_PAD_Y),
                    kit.px(DsMetrics.ROW_PAD_X), kit.px(DsMetrics.ROW_PAD_Y));

            LinearLayout texts = new LinearLayout(kit.context);
            texts.setOrientation(VERTICAL);
            // The label and any badges sit in a Flow, so badges that do not fit beside the label
            // wrap beneath it.
            head = new Flow(kit.context, kit.px(DsMetrics.ROW_FLOW_GAP), kit.px(DsMetrics.ROW_FLOW_LINE));
            label = kit.text("", 1.8f, t.fg, kit.ui);
            head.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            texts.addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            desc = kit.text("", 1.3f, t.dim, kit.ui);
            desc.setLineSpacing(0, 1.12f);
            LayoutParams dlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dlp.topMargin = kit.px(DsMetrics.ROW_DESC_TOP);
            texts.addView(desc, dlp);

            // The text column has a fixed width; the control holder's weight of 1 gives it all
            // remaining width.
            LayoutParams tlp = new LayoutParams(kit.px(DsMetrics.LABEL_COL), LayoutParams.WRAP_CONTENT);
            tlp.topMargin = tlp.bottomMargin = kit.px(DsMetrics.ROW_TEXT_PAD);
            addView(texts, tlp);

            holder = new FrameLayout(kit.context);
            LayoutParams hlp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            hlp.leftMargin = kit.px(DsMetrics.ROW_CONTROL_LEFT);
            addView(holder, hlp);
            // The row is at least one touch target plus extra spacing tall.
            setMinimumHeight(kit.touch() + kit.px(DsMetrics.ROW_EXTRA_H));
        }

        public void setTexts(String name, String description, boolean dim) {
            label.setText(name);
            label.setTextColor(dim ? kit.theme.dim : kit.theme.fg);
            desc.setText(description);
            // An empty description is hidden; description must not be null, since isEmpty is
            // called on it.
            desc.setVisibility(description.isEmpty() ? GONE : VISIBLE);
        }

        public void addBadge(DsControls.Badge b) {
            // Badges follow the label in the Flow because the label was added first.
            head.addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        public void setControl(View v, int widthPx) {
            // The holder keeps one control at a time; an earlier control is removed.
            holder.removeAllViews();
            holder.addView(v, new FrameLayout.LayoutParams(widthPx, LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.CENTER_VERTICAL));
        }

        public void setFocused(boolean on) {
            // Repaints only when the state actually changes.
            if (on != focused) {
                focused = on;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            GameTheme t = kit.theme;
            float w = getWidth(), h = getHeight();
            if (focused) {
                float r = kit.px(t.rMd);
                p.setStyle(Paint.Style.FILL);
                p.setColor(t.surface);
                // The focus fill is inset top and bottom by ROW_LINE_PAD.
                c.drawRoundRect(new RectF(0, kit.px(DsMetrics.ROW_LINE_PAD), w, h - kit.px(DsMetrics.ROW_LINE_PAD)), r, r, p);
                p.setColor(t.accent);
                // The accent bar is at least 3 px wide and spans the middle 60% of the height,
                // from 0.2 to 0.8 of it.
                float barW = Math.max(3f, kit.cq * DsMetrics.ACCENT_BAR);
                c.drawRoundRect(new RectF(0, h * 0.2f, barW, h * 0.8f), barW / 2, barW / 2, p);
            } else if (!first) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(t.line);
                c.drawRect(kit.px(DsMetrics.ROW_LINE_INSET), 0, w - kit.px(DsMetrics.ROW_LINE_INSET),
                        Math.max(1f, kit.cq * DsMetrics.HAIRLINE), p);
            }
        }
    }
}
