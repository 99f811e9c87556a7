/*
 * Shows a card with an icon, a title, an optional body and an optional right-aligned row of action
 * buttons. The kind passed to set chooses the icon through iconName and its color through color,
 * and a null or empty body hides the body text. addAction gives all actions one shared minimum
 * width, and setActionVisible resets margins so gaps appear only between visible buttons.
 */
package io.github.obleno.ds.android;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

/** Inline notice card with an icon, title, text and action row. */
public final class DsNotice extends LinearLayout {
    /**
     * Notice kinds; any other value is drawn like INFO, with the accent color and the "about"
     * glyph.
     */
    public static final int INFO = 0, OK = 1, WARN = 2, ERROR = 3;
    public static final int OK_COLOR = GameTheme.OK;

    private final DsKit kit;
    private final LinearLayout head, actions;
    private final ImageView icon;
    private final TextView title, text;

    public DsNotice(DsKit kit) {
        super(kit.context);
        this.kit = kit;
        GameTheme t = kit.theme;
        setOrientation(VERTICAL);
        // The card background is the theme side color at 94% opacity with medium rounded corners.
        setBackground(kit.rounded(GameTheme.withAlpha(t.side, 0.94f), t.rMd));
        setPadding(kit.sp(2.5f), kit.sp(1.5f), kit.sp(2.5f), kit.sp(1.5f));
        setMinimumHeight(kit.px(DsMetrics.NOTICE_MIN_H));

        head = new LinearLayout(kit.context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(kit.context);
        head.addView(icon, new LayoutParams(kit.px(3.0f), kit.px(3.0f)));
        title = DsHome.label(kit, "", 2.4f, t.fg, true);
        title.setPadding(kit.sp(1.5f), 0, 0, 0);
        head.addView(title);
        addView(head, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        text = kit.text("", 1.5f, t.dim, kit.ui);
        text.setLineSpacing(0, DsMetrics.NOTICE_TEXT_LINE);
        // Caps the body width so long text wraps instead of widening the card.
        text.setMaxWidth(kit.px(55.0f));
        LayoutParams tlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.topMargin = kit.sp(1.0f);
        addView(text, tlp);

        actions = new LinearLayout(kit.context);
        actions.setGravity(Gravity.END);
        LayoutParams alp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        alp.topMargin = kit.sp(1.5f);
        addView(actions, alp);
        // The action row stays hidden until the first addAction.
        actions.setVisibility(GONE);
    }

    /**
     * Maps a kind to its color; unknown kinds fall back to the theme accent.
     */
    public static int color(GameTheme t, int kind) {
        if (kind == OK) return OK_COLOR;
        if (kind == WARN) return t.warn;
        if (kind == ERROR) return t.danger;
        return t.accent;
    }

    /** The glyph used to illustrate a notice kind. */
    public static String iconName(int kind) {
        if (kind == OK) return "ok";
        if (kind == WARN) return "warn";
        if (kind == ERROR) return "error";
        return "about";
    }

    public void set(int kind, String titleText, String body) {
        icon.setImageDrawable(kit.icon(iconName(kind), color(kit.theme, kind)));
        title.setText(titleText);
        // Null or empty body text hides the body view entirely.
        boolean hasBody = body != null && !body.isEmpty();
        text.setText(hasBody ? body : "");
        text.setVisibility(hasBody ? VISIBLE : GONE);
    }

    public void addAction(DsHome.ActionButton b) {
        // All notice actions share one width.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only buttons after the first get a left gap.
        if (actions.getChildCount() > 0) lp.leftMargin = kit.sp(1.5f);
        actions.addView(b, lp);
        actions.setVisibility(VISIBLE);
        // Every child is cast to ActionButton, so the action row must only hold those. Widths 80
        // and 120 give both buttons a minimum of 120.
        int widest = 0;
        for (int i = 0; i < actions.getChildCount(); i++)
            widest = Math.max(widest, ((DsHome.ActionButton) actions.getChildAt(i)).contentWidth());
        for (int i = 0; i < actions.getChildCount(); i++)
            ((DsHome.ActionButton) actions.getChildAt(i)).setMinWidthPx(widest);
    }

    /** Shows or hides an action; the visible ones close the gap. */
    public void setActionVisible(DsHome.ActionButton b, boolean visible) {
        b.setVisibility(visible ? VISIBLE : GONE);
        // The first visible button gets no left margin even when hidden buttons come before it.
        boolean first = true;
        for (int i = 0; i < actions.getChildCount(); i++) {
            View c = actions.getChildAt(i);
            if (c.getVisibility() == VISIBLE) {
                ((LayoutParams) c.getLayoutParams()).leftMargin = first ? 0 : kit.sp(1.5f);
                first = false;
            }
        }
        // Margins were changed in place on the layout params, so a relayout is requested
        // explicitly.
        actions.requestLayout();
    }

    public TextView titleView() {
        return title;
    }

    public static Typeface boldOf(DsKit kit) {
        return Typeface.create(kit.ui, Typeface.BOLD);
    }
}
