/*
 * Builds the home screen as one FrameLayout whose children are pinned by gravity and margins: a
 * kicker line and controller hints along the top, a logo or fallback title, a vertical menu sized
 * to fit under it, and a status pill, notice card and version pill along the bottom. The
 * constructor first works out how tall the logo may be from the space the menu and bottom pill
 * leave free, then places the menu directly under whatever height the logo actually took. Keyboard
 * focus is shared between the menu and optional channel buttons. select draws the menu highlight
 * only while no channel button is focused, so moveSide and move call it after changing channel
 * focus.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.HomeSpec;
import io.github.obleno.ds.core.MenuEntry;

import java.util.ArrayList;
import java.util.List;

/** The home composition: logo and main menu on the left, status and notice at the bottom, version bottom-right. */
public final class HomeScreen extends FrameLayout {

    /**
     * Callbacks fired by clicks: onMenu receives the tapped menu index after it has been selected,
     * and onImport and onDetails come from the notice card's two buttons.
     */
    public interface Listener {
        void onMenu(int index);

        void onImport();

        void onDetails();
    }

    private final DsKit ds;
    private final HomeSpec spec;
    private final Listener listener;
    /**
     * Menu rows in the same order as spec.menu, so a list index equals a menu index.
     */
    private final List<DsHome.MenuItem> items = new ArrayList<>();
    private final LinearLayout statusBox;
    private final ImageView stateIcon;
    private final TextView stateText, metaText;
    private final ProgressLine progress;
    private final DsNotice card;
    private final DsHome.ActionButton importButton, detailsButton;
    private final View importHint, detailsHint;
    /**
     * Index of the selected menu row. It keeps its value while channel buttons hold focus; only
     * the highlight is hidden.
     */
    private int selected;

    /** Pixel height of the bottom-right version pill — also the channel-button anchor offset. */
    private int pillHeight;
    /** The optional bottom-right channel buttons, when the app wires them in. */
    private ChannelButtons channels;

    public HomeScreen(Context ctx, DsKit kit, HomeSpec spec, Bitmap logo, Listener listener) {
        super(ctx);
        this.ds = kit;
        this.spec = spec;
        this.listener = listener;
        GameTheme t = ds.theme;

        // kicker line — top-left
        TextView presents = DsHome.label(ds, spec.kicker, 1.3f, t.dim, true);
        presents.setLetterSpacing(DsMetrics.KICKER_SPACING);
        presents.setGravity(Gravity.CENTER_VERTICAL);
        addView(presents, at(4.0f, 2.5f, -2, 2.8f));

        // controller hints — top-right
        LinearLayout pads = new LinearLayout(ctx);
        boolean first = true;
        for (HomeSpec.Hint h : spec.hints) {
            LinearLayout hint = DsHome.hint(ds, h.letter, h.caption, h.color);
            if (!first) hint.setPadding(ds.sp(2.5f), 0, 0, 0);
            first = false;
            pads.addView(hint);
        }
        // Placeholders keep both hint fields non-null even when the spec has no hint, so showCard
        // and hideCard can toggle them without null checks.
        importHint = optionalHint(spec.importHint);
        detailsHint = optionalHint(spec.detailsHint);
        pads.addView(importHint);
        pads.addView(detailsHint);
        FrameLayout.LayoutParams padsLp =
                new FrameLayout.LayoutParams(-2, ds.px(2.8f), Gravity.END | Gravity.TOP);
        padsLp.rightMargin = ds.sp(4.0f);
        padsLp.topMargin = ds.sp(2.5f);
        addView(pads, padsLp);

        // the logo gets whatever height (in %ph) the menu and the bottom pill leave free
        int itemH = ds.hit(DsSize.L);
        // Menu height in the same units as the stage: entry count times row height, divided by
        // ds.cq.
        float ideal = spec.menu.size() * itemH / ds.cq;        // menu height in %ph
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The stage height is the shorter screen side converted by ds.cq, capped at 46.2, so the
        // layout fits either orientation.
        float stageH = Math.min(46.2f, Math.min(dm.heightPixels, dm.widthPixels) / ds.cq);
        // One pill height is shared by the status box and the version pill so the two bottom pills
        // line up. It is also stored in pillHeight for setChannels.
        int pillH = Math.max(ds.px(DsMetrics.STATUS_H), ds.dp(36f));
        // Usable bottom edge for content: the stage height minus the pill (converted by ds.cq) and
        // the fixed margins above and below it.
        float stageBottom = stageH - 2.5f - pillH / ds.cq - 1.5f;
        float logoTop = 6.3f;
        // Logo headroom is what remains after the menu, the gap before it and the top offset. It
        // never drops below LOGO_MIN_H, so on a short screen the menu may be pushed lower.
        float logoAvail = Math.max(DsMetrics.LOGO_MIN_H, stageBottom - ideal - 1.0f - logoTop);

        // logo — sized to the headroom the menu leaves
        float logoH;
        if (logo != null) {
            // The width is found from the headroom and the bitmap's aspect ratio, then capped. The
            // height is derived back from that width so the aspect ratio holds. Example: a 400×200
            // bitmap with 10 units of headroom wants width 20; if the cap were 16, the height
            // becomes 8.
            float w = Math.min(DsMetrics.LOGO_MAX_W, logoAvail * logo.getWidth() / logo.getHeight());
            logoH = w * logo.getHeight() / logo.getWidth();
            ImageView logoView = new ImageView(ctx);
            logoView.setImageBitmap(logo);
            logoView.setAdjustViewBounds(true);
            logoView.setScaleType(ImageView.ScaleType.FIT_START);
            addView(logoView, at(4.0f, logoTop, w, logoH));
        } else {
            // Without a bitmap, the title's font size is bounded by the headroom divided by 2.1.
            // logoH then takes the full headroom so the menu still starts at the same place.
            TextView title = ds.text(ds.caps(spec.fallbackTitle),
                    Math.min(DsMetrics.LOGO_TITLE_FONT, logoAvail / 2.1f), t.fg, ds.title);
            title.setLetterSpacing(t.titleSpacing);
            title.setLineSpacing(0, 0.9f);
            addView(title, at(4.0f, logoTop, -2, -2));
            logoH = logoAvail;
        }

        // menu, below the logo
        LinearLayout menu = new LinearLayout(ctx);
        menu.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < spec.menu.size(); i++) {
            MenuEntry e = spec.menu.get(i);
            DsHome.MenuItem item = new DsHome.MenuItem(ds, e.icon, e.label, e.hint, false, false);
            final int index = i;
            // A click selects the row before notifying the listener, so selected() already returns
            // the tapped index inside onMenu.
            item.setOnClickListener(v -> { select(index); listener.onMenu(index); });
            menu.addView(item, new LinearLayout.LayoutParams(-1, itemH));
            items.add(item);
        }
        // The menu's top follows the logo's real height plus a gap, not the headroom estimate.
        addView(menu, at(4.0f, logoTop + logoH + 1.0f, DsMetrics.MENU_W, -2));

        // status pill — bottom-left
        statusBox = new LinearLayout(ctx);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setBackground(ds.rounded(GameTheme.withAlpha(t.surface, DsMetrics.SURFACE_ALPHA), t.rMd));
        statusBox.setPadding(ds.sp(1.5f), ds.sp(1.0f), ds.sp(1.5f), ds.sp(1.0f));
        statusBox.setGravity(Gravity.CENTER_VERTICAL);
        statusBox.setMinimumHeight(pillH);
        LinearLayout statusRow = new LinearLayout(ctx);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        stateIcon = new ImageView(ctx);
        statusRow.addView(stateIcon, new LinearLayout.LayoutParams(ds.px(2.4f), ds.px(2.4f)));
        stateText = DsHome.label(ds, "", 1.5f, t.fg, true);
        stateText.setPadding(ds.sp(0.5f), 0, 0, 0);
        statusRow.addView(stateText);
        metaText = DsHome.label(ds, "", 1.5f, t.dim, false);
        metaText.setPadding(ds.sp(1.5f), 0, 0, 0);
        statusRow.addView(metaText);
        statusBox.addView(statusRow);
        progress = new ProgressLine(ds);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, ds.px(DsMetrics.PROGRESS_H));
        plp.topMargin = ds.sp(0.5f);
        statusBox.addView(progress, plp);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        lp.leftMargin = ds.sp(4.0f);
        lp.bottomMargin = ds.sp(2.5f);
        addView(statusBox, lp);

        // notice card — bottom-left, right of the status pill
        card = new DsNotice(ds);
        importButton = new DsHome.ActionButton(ds, DsSize.M, "upload", spec.importLabel, true);
        importButton.setOnClickListener(v -> listener.onImport());
        detailsButton = new DsHome.ActionButton(ds, DsSize.M, "about", spec.detailsLabel, false);
        detailsButton.setOnClickListener(v -> listener.onDetails());
        card.addAction(importButton);
        card.addAction(detailsButton);
        card.setVisibility(GONE);
        FrameLayout.LayoutParams clp =
                new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        // This left margin sets the card to the right of the status pill, on the same bottom
        // baseline.
        clp.leftMargin = ds.sp(32.5f);
        clp.bottomMargin = ds.sp(2.5f);
        addView(card, clp);

        // version pill — bottom-right
        LinearLayout versionPill = DsHome.pill(ds, t.rMd);
        versionPill.setMinimumHeight(pillH);
        pillHeight = pillH;
        versionPill.addView(DsHome.label(ds, spec.versionText, 1.5f, t.fg, true));
        FrameLayout.LayoutParams vlp =
                new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        vlp.rightMargin = ds.sp(4.0f);
        vlp.bottomMargin = ds.sp(2.5f);
        addView(versionPill, vlp);

        // Initial highlight on the first entry. The menu spec must hold at least one entry,
        // because select takes a remainder by the item count.
        select(0);
    }

    /** An empty hidden view when the hint slot is null; otherwise the hint, hidden until a card shows it. */
    private View optionalHint(HomeSpec.Hint h) {
        if (h == null) {
            View v = new View(getContext());
            v.setVisibility(GONE);
            return v;
        }
        LinearLayout hint = DsHome.hint(ds, h.letter, h.caption, h.color);
        hint.setPadding(ds.sp(2.5f), 0, 0, 0);
        hint.setVisibility(GONE);
        return hint;
    }

    /**
     * x and y are always converted with ds.px. A negative width or height is passed through
     * unchanged, so -1 and -2 act as Android's MATCH_PARENT and WRAP_CONTENT.
     */
    private FrameLayout.LayoutParams at(float x, float y, float w, float h) {
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(w < 0 ? (int) w : ds.px(w),
                        h < 0 ? (int) h : ds.px(h), Gravity.TOP | Gravity.START);
        lp.leftMargin = ds.px(x);
        lp.topMargin = ds.px(y);
        return lp;
    }

    /**
     * Install the channel buttons in the bottom-right column above the
     * version pill. Optional — apps without them simply never call this.
     */
    public void setChannels(ChannelButtons view) {
        // Any previously installed channel view is removed first, so at most one is attached.
        if (channels != null) removeView(channels);
        channels = view;
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        lp.rightMargin = ds.sp(4.0f);
        // The bottom margin stacks the buttons above the version pill, using the pillHeight saved
        // by the constructor plus a spacing constant.
        lp.bottomMargin = ds.sp(2.5f) + pillHeight + ds.sp(DsMetrics.CHANNEL_ABOVE_VERSION);
        addView(view, lp);
    }

    /** True while the channel buttons hold keyboard focus. */
    public boolean channelsFocused() {
        // A negative channel focus means no button is focused.
        return channels != null && channels.focused() >= 0;
    }

    /**
     * D-pad right moves from the menu into the channel buttons (the menu
     * highlight clears); left walks back. Returns false when the menu keeps
     * the key (no channels installed, or moving left from the menu).
     */
    public boolean moveSide(int d) {
        // Example with three buttons: at focus -1, d=1 moves to 0. At focus 0, d=-1 returns to -1
        // and the menu highlight. At focus 1, d=1 gives min(2, 2)=2, and at 2 it stays clamped at
        // 2.
        if (channels == null || channels.count() == 0) return false;
        int focus = channels.focused();
        if (focus < 0) {
            if (d <= 0) return false;
            channels.setFocused(0);
            select(selected);          // drop the menu highlight, keep the selection
        } else if (d < 0 && focus == 0) {
            channels.setFocused(-1);
            select(selected);          // the highlight returns to the menu
        } else {
            channels.setFocused(Math.min(channels.count() - 1, Math.max(0, focus + d)));
        }
        return true;
    }

    /** Activate the focused channel button; false when none is focused. */
    public boolean activateChannel() {
        // The && short-circuits, so activate is called only when a channel button is focused.
        return channelsFocused() && channels.activate();
    }

    public void select(int i) {
        // The index wraps in both directions. With 4 items, i=-1 gives (4-1)%4=3 and i=4 gives
        // 8%4=0.
        selected = (items.size() + i) % items.size();
        boolean menuHasFocus = !channelsFocused();
        for (int j = 0; j < items.size(); j++) items.get(j).setOn(menuHasFocus && j == selected);
    }

    public int selected() { return selected; }

    public void move(int d) {
        // Vertical movement always takes focus back from the channel buttons before selecting, so
        // the new row is highlighted.
        if (channelsFocused()) channels.setFocused(-1);
        select(selected + d);
    }

    public void setLocked(int index, boolean locked, String reason) {
        items.get(index).setLocked(locked, reason);
    }

    // ── status ──────────────────────────────────────────────────────

    public void showReady(String text, String meta) {
        stateText.setText(text);
        stateText.setTextColor(GameTheme.OK);
        stateIcon.setImageDrawable(ds.icon("ok", GameTheme.OK));
        stateIcon.setVisibility(VISIBLE);
        metaText.setText(meta);
        // A negative value hides the progress line, so a ready state shows no bar.
        progress.set(-1f);
        statusBox.setVisibility(VISIBLE);
    }

    public void showBusy(String text) {
        stateText.setText(text);
        stateText.setTextColor(ds.theme.fg);
        stateIcon.setVisibility(GONE);
        metaText.setText("");
        statusBox.setVisibility(VISIBLE);
        // A busy state also dismisses the notice card and its hints. The progress line is left as
        // it was.
        hideCard();
    }

    public void setMeta(String meta) { metaText.setText(meta); }

    public void setProgress(float value) { progress.set(value); }

    public void hideStatus() { statusBox.setVisibility(GONE); }

    // ── notice card ─────────────────────────────────────────────────

    public void showCard(int kind, String title, String text, boolean withImport) {
        card.set(kind, title, text);
        card.setActionVisible(importButton, withImport);
        card.setVisibility(VISIBLE);
        // The import hint follows the import button's visibility. The details hint is shown with
        // every card.
        importHint.setVisibility(withImport ? VISIBLE : GONE);
        detailsHint.setVisibility(VISIBLE);
    }

    public void hideCard() {
        card.setVisibility(GONE);
        importHint.setVisibility(GONE);
        detailsHint.setVisibility(GONE);
    }

    /** True while the notice card is visible. */
    public boolean cardVisible() { return card.getVisibility() == VISIBLE; }

    /** The menu entry at the given index. */
    public MenuEntry entry(int index) { return spec.menu.get(index); }

    /** Thin progress line: a surface2 track with a gradient fill in the selection colors. */
    private static final class ProgressLine extends View {
        private final DsKit kit;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Negative means hidden. Values from 0 up fill the track, and anything above 1 draws as
         * full.
         */
        private float value = -1f;

        ProgressLine(DsKit kit) {
            super(kit.context);
            this.kit = kit;
            setVisibility(GONE);
        }

        void set(float v) {
            value = v;
            setVisibility(v < 0 ? GONE : VISIBLE);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float h = getHeight();
            paint.setColor(kit.theme.surface2);
            // The track is drawn first in the plain surface2 color; the fill is drawn over it.
            canvas.drawRoundRect(0, 0, getWidth(), h, h / 2, h / 2, paint);
            // kit.theme.sel is passed as the gradient's color array with evenly spaced stops,
            // spread across the full view width.
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0,
                    kit.theme.sel, null, Shader.TileMode.CLAMP));
            // The fill is at least as wide as it is tall, so a value of 0 still draws a round dot.
            // Example: 200 px wide at 0.25 draws a 50 px fill.
            canvas.drawRoundRect(0, 0, Math.max(h, getWidth() * Math.min(1f, value)), h,
                    h / 2, h / 2, paint);
            // The shader is cleared so the next draw's track uses the plain color again.
            paint.setShader(null);
        }
    }
}
