/*
 * Builds a modal menu as a FrameLayout: the whole view is a dimmed, clickable scrim that reports
 * onOutside, and it holds a fixed-width, full-height panel on the start edge. The panel stacks a
 * title, a subtitle, the entry list and an optional footer, and an optional pill sits bottom-right
 * on the scrim. Rows are tracked in the items list in entry order. select, move and row clicks
 * share one wrapping selected index, and the highlight is redrawn on every row for each change.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.MenuEntry;
import io.github.obleno.ds.core.MenuSheetSpec;

import java.util.ArrayList;
import java.util.List;

/** Menu sheet: a dimming scrim with a full-height panel on the start edge. */
public final class MenuSheet extends FrameLayout {

    public interface Listener {
        void onEntry(int index);

        void onOutside();
    }

    /**
     * Entry rows in the same order as spec.entries, so a list index equals an entry index.
     */
    private final List<DsHome.MenuItem> items = new ArrayList<>();
    private int selected;

    public MenuSheet(Context ctx, DsKit ds, MenuSheetSpec spec, Listener listener) {
        super(ctx);
        GameTheme t = ds.theme;
        setBackgroundColor(GameTheme.withAlpha(GameTheme.BLACK, DsMetrics.SHEET_DIM));
        // Any tap that reaches the scrim itself, outside the panel, is reported as onOutside.
        setOnClickListener(v -> listener.onOutside());

        LinearLayout sheet = new LinearLayout(ctx);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // The panel consumes its own clicks, so taps on its empty areas do not fall through to the
        // scrim's onOutside listener.
        sheet.setClickable(true);
        sheet.setClipChildren(false);
        sheet.setClipToPadding(false);
        sheet.setBackgroundColor(GameTheme.withAlpha(t.surface, DsMetrics.SHEET_ALPHA));
        sheet.setPadding(ds.sp(4.0f), ds.sp(2.5f), ds.sp(4.0f), ds.sp(2.5f));
        TextView title = ds.text(ds.caps(spec.title), DsMetrics.FONT_TITLE, t.fg, ds.title);
        title.setLetterSpacing(t.titleSpacing);
        sheet.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView sub = ds.text(spec.subtitle, 1.3f, t.dim, ds.ui);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = ds.sp(0.5f);
        sheet.addView(sub, subLp);
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setClipChildren(false);
        for (int i = 0; i < spec.entries.size(); i++) {
            MenuEntry e = spec.entries.get(i);
            DsHome.MenuItem item = new DsHome.MenuItem(ds, e.icon, e.label, e.hint, true, false);
            final int index = i;
            item.setOnClickListener(v -> { select(index); listener.onEntry(index); });
            // Each row uses its own reported height instead of a shared row height.
            list.addView(item, new LinearLayout.LayoutParams(-1, item.height()));
            items.add(item);
        }
        // Zero height with weight 1 makes the list fill the panel's leftover height, which pushes
        // the footer to the bottom.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        listLp.topMargin = ds.sp(2.5f);
        sheet.addView(list, listLp);
        // The footer is added only when non-empty, so spec.footer itself must not be null.
        if (!spec.footer.isEmpty()) {
            sheet.addView(ds.text(spec.footer, 1.3f, t.dim, ds.ui),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        addView(sheet, new FrameLayout.LayoutParams(ds.px(DsMetrics.SHEET_W), -1, Gravity.START));

        // The pill is optional. When present, it shows an accent-colored round dot followed by the
        // label text.
        if (spec.pill != null) {
            LinearLayout pill = DsHome.pill(ds, t.rMd);
            View dot = new View(ctx);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(t.accent);
            dot.setBackground(dotBg);
            pill.addView(dot, new LinearLayout.LayoutParams(ds.sp(1.0f), ds.sp(1.0f)));
            TextView pillLabel = DsHome.label(ds, spec.pill, 1.5f, t.fg, true);
            pillLabel.setPadding(ds.sp(1.0f), 0, 0, 0);
            pill.addView(pillLabel);
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
            lp.rightMargin = ds.sp(4.0f);
            lp.bottomMargin = ds.sp(2.5f);
            addView(pill, lp);
        }

        // Starts on the first entry. The spec needs at least one entry, since select takes a
        // remainder by the row count.
        select(0);
    }

    public void select(int i) {
        // The index wraps both ways. With 5 rows, i=-1 gives 4 and i=5 gives 0.
        selected = (items.size() + i) % items.size();
        for (int j = 0; j < items.size(); j++) items.get(j).setOn(j == selected);
    }

    public int selected() { return selected; }

    public void move(int d) { select(selected + d); }
}
