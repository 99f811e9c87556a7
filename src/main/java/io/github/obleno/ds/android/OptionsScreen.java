/*
 * Renders the option tabs of an OptionsPresenter as an Android view tree and turns key, joystick
 * and touch input into presenter calls, reporting value changes, actions and closing to a Host.
 * The presenter holds the tab, row and value state, while this view holds only which tab's rows
 * are built and whether the Back button has focus. Each input path calls into the presenter, then
 * calls refresh() to relabel the screen, and refresh() rebuilds the row views only when the tab
 * changes. Call refresh() once after construction, because the rows are only built there.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.android.DsControls.Badge;
import io.github.obleno.ds.android.DsControls.ChoiceCards;
import io.github.obleno.ds.android.DsControls.GhostButton;
import io.github.obleno.ds.android.DsControls.IconButton;
import io.github.obleno.ds.android.DsControls.IconView;
import io.github.obleno.ds.android.DsControls.Segmented;
import io.github.obleno.ds.android.DsControls.Select;
import io.github.obleno.ds.android.DsControls.SliderBar;
import io.github.obleno.ds.android.DsControls.Toggle;
import io.github.obleno.ds.android.DsLayout.OptionRow;
import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.OptionSpec;
import io.github.obleno.ds.core.OptionsPresenter;
import io.github.obleno.ds.core.TabSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * The options UI: a side menu of tabs, a header, and the option rows
 * (select / segmented / toggle / slider / cards / buttons).
 * All logic and state live in the core {@link OptionsPresenter};
 * this class renders and forwards input.
 */
public final class OptionsScreen extends FrameLayout {
    /**
     * Callbacks to the owner, each keyed by an option id. onChanged fires only after the presenter
     * reports a value change, onAction after an action row fires, and onClosed when the screen
     * should be left.
     */
    public interface Host {
        void onChanged(String id);
        void onAction(String id);
        void onClosed();
    }

    private final DsKit ds;
    private final OptionsPresenter model;
    private final Host host;

    private final DsLayout.SideNav sideNav;
    private final LinearLayout main;
    private final IconButton backButton;
    private final TextView title;
    private final TextView subtitle;
    private final FrameLayout pendingHolder;
    private final LinearLayout rowList;
    private final ScrollView rowScroll;
    private final List<RowView> rowViews = new ArrayList<>();
    /**
     * Index of the tab whose rows are currently built. It starts at -1 so that the first refresh()
     * always builds rows, since the presenter's index is also used as a list index.
     */
    private int shownTab = -1;
    /**
     * Focus on the header Back button is kept here rather than in the presenter. While it is set,
     * the side nav is drawn inactive and Select/Back close the screen.
     */
    private boolean backFocused;

    public OptionsScreen(Context context, DsKit kit, OptionsPresenter model, Host host) {
        super(context);
        this.model = model;
        this.host = host;
        this.ds = kit;
        GameTheme t = kit.theme;

        setBackgroundColor(t.bg);
        setClickable(true);
        // Navigation is driven by hand from key events, so keep this view out
        // of the platform focus system: no default highlight, not focusable.
        setDefaultFocusHighlightEnabled(false);
        setFocusable(false);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);

        sideNav = new DsLayout.SideNav(kit, model.versionText());
        for (TabSpec tab : model.tabs()) sideNav.addItem(tab.icon, model.tabTitle(tab));
        // A tap on a tab drops any Back focus first, so the side nav highlight computed in
        // refresh() reflects the newly selected tab.
        sideNav.setListener(i -> {
            setBackFocused(false);
            model.selectTab(i);
            refresh();
        });
        root.addView(sideNav, new LinearLayout.LayoutParams(kit.px(DsMetrics.NAV_W), LayoutParams.MATCH_PARENT));

        main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(kit.px(DsMetrics.MAIN_PAD_L), 0, kit.px(DsMetrics.MAIN_PAD_R), 0);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, kit.px(DsMetrics.HEADER_PAD_T), 0, kit.px(DsMetrics.HEADER_PAD_B));
        backButton = new IconButton(context, kit, "back", Ds.tr("Back", "Voltar"));
        backButton.setOnClickListener(v -> host.onClosed());
        header.addView(backButton, new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        title = kit.text("", DsMetrics.FONT_TITLE, t.fg, kit.title);
        title.setLetterSpacing(t.titleSpacing);
        subtitle = kit.text("", 1.5f, t.dim, kit.ui);
        titles.addView(title, new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sp.topMargin = kit.px(DsMetrics.HEADER_SUB_TOP);
        titles.addView(subtitle, sp);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
            0, LayoutParams.WRAP_CONTENT, 1f);
        tp.leftMargin = kit.px(DsMetrics.HEADER_TITLE_LEFT);
        header.addView(titles, tp);
        // Left empty here; refresh() clears it and puts the restart badge in it whenever a restart
        // is pending.
        pendingHolder = new FrameLayout(context);
        header.addView(pendingHolder, new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        main.addView(header, new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        rowList = new LinearLayout(context);
        rowList.setOrientation(LinearLayout.VERTICAL);
        rowList.setPadding(0, 0, 0, kit.px(DsMetrics.LIST_END));
        rowScroll = new ScrollView(context);
        rowScroll.setVerticalScrollBarEnabled(false);
        // A ScrollView is focusable by default; keep it out of the platform
        // focus as well.
        rowScroll.setDefaultFocusHighlightEnabled(false);
        rowScroll.setFocusable(false);
        rowScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rowScroll.addView(rowList, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take all the height left below the
        // header.
        main.addView(rowScroll, new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, 0, 1f));
        // Same trick horizontally: main takes the width left after the fixed NAV_W side nav.
        root.addView(main, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        addView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Both stay zero when the insets carry no cutout, which restores the plain padding.
        int safeL = 0, safeR = 0;
        if (insets.getDisplayCutout() != null) {
            safeL = insets.getDisplayCutout().getSafeInsetLeft();
            safeR = insets.getDisplayCutout().getSafeInsetRight();
        }
        // Keep the side menu and the content clear of a display cutout.
        sideNav.setCutout(safeL);
        // The left padding keeps the constructor value because the side nav on the left absorbs
        // the left cutout. Only the right cutout is added to the right padding, recomputed from
        // MAIN_PAD_R each time so repeated insets don't accumulate.
        main.setPadding(ds.px(DsMetrics.MAIN_PAD_L), 0, ds.px(DsMetrics.MAIN_PAD_R) + safeR, 0);
        return super.onApplyWindowInsets(insets);
    }

    /** Re-read the presenter state and rebuild/relabel the screen. */
    public void refresh() {
        GameTheme t = ds.theme;
        TabSpec tab = model.tabs().get(model.tabIndex());

        // Rows are rebuilt only on a tab change. Otherwise the existing RowViews are kept and just
        // relabelled by update(), which preserves scroll position, listeners and slider state.
        if (shownTab != model.tabIndex()) {
            shownTab = model.tabIndex();
            rowList.removeAllViews();
            rowViews.clear();
            title.setText(ds.caps(model.tabTitle(tab)));
            subtitle.setText(model.tabNote(tab));
            String warning = model.tabWarning(tab);
            // The warning note is the first child of rowList but is never added to rowViews, so
            // rowViews indices still equal option indices and match model.rowIndex().
            if (warning != null) {
                LinearLayout note = new LinearLayout(getContext());
                note.setPadding(ds.px(DsMetrics.NOTE_PAD), 0, ds.px(DsMetrics.NOTE_PAD), ds.px(DsMetrics.NOTE_PAD));
                note.addView(new IconView(ds, "warn", t.warn, 2f),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                TextView w = ds.text(warning, 1.3f, t.warn, ds.ui);
                w.setLineSpacing(0, 1.1f);
                LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1f);
                wp.leftMargin = ds.px(DsMetrics.NOTE_ICON_GAP);
                note.addView(w, wp);
                rowList.addView(note, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            List<OptionSpec> rows = tab.options;
            for (int i = 0; i < rows.size(); i++) {
                RowView v = new RowView(getContext(), rows.get(i), i);
                rowViews.add(v);
                rowList.addView(v, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // A newly built tab always starts scrolled to the top.
            rowScroll.scrollTo(0, 0);
        }

        // The side nav shows focus only when neither the rows nor the Back button hold it.
        sideNav.setActive(model.tabIndex(), !model.focusOnRows() && !backFocused);
        backButton.setFocusLook(backFocused);
        for (RowView v : rowViews) v.update();

        // The badge is removed and re-created on every refresh, so it disappears as soon as
        // restartPending() turns false.
        pendingHolder.removeAllViews();
        if (model.restartPending()) {
            Badge pending = new Badge(ds, "restart", Ds.tr("Restart the game to apply the changes", "Reinicie o jogo para aplicar as mudanças"), t.warn);
            pendingHolder.addView(pending, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        }
        // The size check guards against a row index that points past the built rows.
        if (model.focusOnRows() && model.rowIndex() < rowViews.size()) {
            final View sel = rowViews.get(model.rowIndex());
            // Posted so the measurement runs after layout, when getTop/getBottom reflect the rows
            // just built. Example: top 400, bottom 480, scrollY 100, height 300 gives 480 > 400,
            // so it scrolls to 480 - 300 = 180; a row above the view scrolls to its own top.
            rowScroll.post(() -> {
                int top = sel.getTop();
                int bottom = sel.getBottom();
                int sy = rowScroll.getScrollY();
                int h = rowScroll.getHeight();
                if (top < sy) rowScroll.smoothScrollTo(0, top);
                else if (bottom > sy + h) rowScroll.smoothScrollTo(0, bottom - h);
            });
        }
    }

    /** Map a D-pad/button keyCode to a presenter navigation action.
     *  Returns true if the key was consumed (the caller must then swallow
     *  the event so the platform focus system can't do its own thing). */
    public boolean onKey(int keyCode, boolean repeat) {
        OptionsPresenter.Nav nav;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: nav = OptionsPresenter.Nav.UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: nav = OptionsPresenter.Nav.DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: nav = OptionsPresenter.Nav.LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: nav = OptionsPresenter.Nav.RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                if (repeat) return true; // a held Enter must not retrigger
                nav = OptionsPresenter.Nav.SELECT; break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                if (repeat) return true;
                nav = OptionsPresenter.Nav.BACK; break;
            // Tab switching keys have no repeat check, so holding them keeps switching tabs.
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_BUTTON_R1:
                nav = OptionsPresenter.Nav.NEXT_TAB; break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_BUTTON_L1:
                nav = OptionsPresenter.Nav.PREV_TAB; break;
            // Unmapped keys return false, so the caller lets the platform handle them.
            default: return false;
        }
        if (backFocused) {
            // The Back button is the top of the column: Back/Select leaves,
            // DOWN/LEFT/RIGHT only drop the Back focus, anything else goes
            // on to the presenter.
            if (nav == OptionsPresenter.Nav.SELECT || nav == OptionsPresenter.Nav.BACK) {
                host.onClosed();
                return true;
            }
            setBackFocused(false);
            if (nav == OptionsPresenter.Nav.DOWN || nav == OptionsPresenter.Nav.LEFT
                    || nav == OptionsPresenter.Nav.RIGHT) {
                return true;
            }
        } else if (nav == OptionsPresenter.Nav.UP && !model.focusOnRows()
                && model.tabIndex() == 0) {
            setBackFocused(true);
            return true;
        }
        // Every mapped key is reported as consumed, even when the presenter's outcome changes
        // nothing.
        handle(model.nav(nav));
        return true;
    }

    /**
     * Updates the Back look and side nav highlight directly, without a full refresh(), so row
     * views are untouched.
     */
    private void setBackFocused(boolean on) {
        backFocused = on;
        backButton.setFocusLook(on);
        sideNav.setActive(model.tabIndex(), !model.focusOnRows() && !backFocused);
    }

    /** The most recent discretized stick state, to turn axis motion into
     *  one key step per threshold crossing (not a flood while held). */
    private int lastStick;

    /**
     * Only joystick ACTION_MOVE events count, and both the analog stick (beyond 0.6) and the hat
     * (beyond 0.5) are read. Vertical wins over horizontal, and state encodes vertical as ±10 and
     * horizontal as ±1 so the two never collide. Example: y = -0.8 gives state -10; if the last
     * state was 0, one UP is sent, and holding keeps -10 with no further steps until the stick
     * passes back through centre (state 0).
     */
    public boolean onMotion(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0
                || e.getAction() != MotionEvent.ACTION_MOVE) return false;
        float y = e.getAxisValue(MotionEvent.AXIS_Y);
        float hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        float x = e.getAxisValue(MotionEvent.AXIS_X);
        float hatX = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        int dir = y < -0.6f || hatY < -0.5f ? -1 : (y > 0.6f || hatY > 0.5f ? 1 : 0);
        int side = x < -0.6f || hatX < -0.5f ? -1 : (x > 0.6f || hatX > 0.5f ? 1 : 0);
        int state = dir != 0 ? dir * 10 : side;
        if (state != lastStick) {
            if (dir != 0) onKey(dir < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, false);
            else if (side != 0) onKey(side < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, false);
        }
        lastStick = state;
        // Every joystick move is reported as consumed, even when no step was sent.
        return true;
    }

    /**
     * lastOption() is read before refresh() so the callback names the option the outcome came
     * from. CLOSE skips the refresh; CHANGED and ACTION refresh first, so the host sees the
     * updated screen, and skip the callback when no option is known.
     */
    private void handle(OptionsPresenter.Outcome outcome) {
        OptionSpec option = model.lastOption();
        switch (outcome) {
            case CLOSE: host.onClosed(); return;
            case CHANGED: refresh(); if (option != null) host.onChanged(option.id); return;
            case ACTION: refresh(); if (option != null) host.onAction(option.id); return;
            default: refresh();
        }
    }

    /**
     * One row per option of the shown tab, where index is the option's position in tab.options and
     * is passed to selectRow. Only the control fields built in buildControl are non-null (slider
     * together with chip), so update() checks each one.
     */
    private final class RowView extends OptionRow {
        final OptionSpec row;
        final int index;
        Toggle toggle;
        Segmented segmented;
        Select select;
        ChoiceCards cards;
        SliderBar slider;
        TextView chip;
        GhostButton ghost;
        TextView info;

        RowView(Context c, OptionSpec row, int index) {
            super(ds, index == 0);
            this.row = row;
            this.index = index;
            GameTheme t = ds.theme;
            if (row.restart) addBadge(new Badge(ds, "restart", Ds.tr("restarts", "reinicia"), t.warn));
            if (row.experimental) addBadge(new Badge(ds, "warn", Ds.tr("EXPERIMENTAL", "EXPERIMENTAL"), t.danger));
            buildControl(c);
            setClickable(true);
            // Tapping a row selects it and (for a toggle, select or button)
            // activates it, same as Enter on it.
            setOnClickListener(v -> {
                setBackFocused(false);
                model.selectRow(model.tabIndex(), index);
                // Slider, segmented, cards and info rows are only selected by a tap on the row
                // itself; their own controls handle the value. stepSelected(1) advances the other
                // kinds one step, as Enter would.
                if (toggle != null || select != null || ghost != null) {
                    handle(model.stepSelected(1));
                } else {
                    refresh();
                }
            });
        }

        // Commit a picked choice: clear back focus, focus + select this row,
        // apply, then repaint. Shared by the segmented and cards controls.
        private void picked(int i) {
            setBackFocused(false);
            model.selectRow(model.tabIndex(), index);
            // onChanged fires only when setChoice reports a real change, but the repaint always
            // runs so the new focus shows.
            if (model.setChoice(row, i)) host.onChanged(row.id);
            refresh();
        }

        private void buildControl(Context c) {
            switch (row.kind) {
                case SLIDER: {
                    LinearLayout hz = new LinearLayout(c);
                    hz.setGravity(Gravity.CENTER_VERTICAL);
                    slider = new SliderBar(ds);
                    // The slider counts steps, not values. Example: min 0, max 100, step 5 gives
                    // max 20, and progress 7 maps back to 0 + 5 * 7 = 35. A range that is not a
                    // multiple of step drops the last partial step through integer division.
                    slider.setMax((row.max - row.min) / row.step);
                    slider.setListener((progress, fromUser) -> {
                        // Progress set from update() is not fromUser, so repainting never feeds
                        // back into setRange.
                        if (!fromUser) return;
                        setBackFocused(false);
                        model.selectRow(model.tabIndex(), index);
                        if (model.setRange(row, row.min + row.step * progress)) {
                            host.onChanged(row.id);
                        }
                        refresh();
                    });
                    // Slider height is the kit's touch size so it stays easy to hit.
                    hz.addView(slider, new LinearLayout.LayoutParams(0, ds.touch(), 1f));
                    chip = ds.text("", 1.5f, ds.theme.fg, ds.ui);
                    chip.setGravity(Gravity.CENTER);
                    chip.setMinWidth(ds.px(DsMetrics.CHIP_MIN_W));
                    chip.setBackground(ds.rounded(ds.theme.surface, ds.theme.rSm));
                    chip.setPadding(ds.px(1), ds.sp(0.5f), ds.px(1), ds.sp(0.5f));
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    cp.leftMargin = ds.px(1.2f);
                    hz.addView(chip, cp);
                    setControl(hz, LayoutParams.MATCH_PARENT);
                    break;
                }
                case ACTION:
                    ghost = new GhostButton(ds, row.icon);
                    setControl(ghost, LayoutParams.WRAP_CONTENT);
                    break;
                case INFO:
                    info = ds.text("", 1.8f, ds.theme.fg, ds.ui);
                    setControl(info, LayoutParams.WRAP_CONTENT);
                    break;
                default: {
                    // Rows the presenter calls toggle-like get a Toggle even when their kind is
                    // not TOGGLE.
                    if (row.kind == OptionSpec.Kind.TOGGLE || model.toggleLike(row)) {
                        toggle = new Toggle(ds);
                        setControl(toggle, LayoutParams.WRAP_CONTENT);
                        break;
                    }
                    List<String> names = model.choiceNames(row);
                    // CARDS style always uses cards, whatever the number or length of names.
                    if (row.style == OptionSpec.Style.CARDS) {
                        cards = new ChoiceCards(ds, model.cardIcons(row),
                            names.toArray(new String[0]), model.cardNotes(row));
                        cards.setListener(this::picked);
                        setControl(cards, LayoutParams.MATCH_PARENT);
                        break;
                    }
                    // AUTO uses segments for two to four short labels, and falls
                    // back to a select when the segments don't fit the width.
                    int chars = 0;
                    for (String n : names) chars += n.length();
                    if (row.style == OptionSpec.Style.AUTO
                            && names.size() <= 4 && names.size() > 1 && chars <= 32) {
                        segmented = new Segmented(ds, names.toArray(new String[0]));
                        segmented.setListener(this::picked);
                        // Segments measured wider than SELECT_MAX_SEGMENT are dropped, and the row
                        // falls back to a Select.
                        if (segmented.wantedWidth() > ds.px(DsMetrics.SELECT_MAX_SEGMENT)) segmented = null;
                    }
                    if (segmented != null) setControl(segmented, LayoutParams.WRAP_CONTENT);
                    else {
                        select = new Select(ds);
                        setControl(select, LayoutParams.WRAP_CONTENT);
                    }
                    break;
                }
            }
        }

        /**
         * The row shows focus only when rows hold focus, its index is the selected row, and the
         * presenter's tab is still the one these rows were built for.
         */
        void update() {
            boolean focusOnRows = model.focusOnRows();
            boolean on = focusOnRows && model.rowIndex() == index
                && model.tabIndex() == shownTab;
            setFocused(on);
            String name = model.label(row);
            String value = model.valueText(row);
            setTexts(name, model.description(row),
                model.disabled(row) && row.kind != OptionSpec.Kind.ACTION);
            // Include the current value so screen readers announce it
            // together with the name.
            String a11y = name + (row.kind == OptionSpec.Kind.ACTION || value.isEmpty() ? "" : ": " + value);
            if (toggle != null) {
                toggle.setOn(model.toggleOn(row));
                // The toggle describes its state with onOffText rather than valueText.
                toggle.setContentDescription(name + ": " + model.onOffText(model.toggleOn(row)));
            }
            if (segmented != null) {
                segmented.setSelected(model.choiceIndex(row));
                segmented.setContentDescription(a11y);
            }
            if (select != null) {
                select.setValue(value);
                select.setContentDescription(a11y);
            }
            if (cards != null) {
                cards.setSelected(model.choiceIndex(row));
                cards.setContentDescription(a11y);
            }
            if (slider != null) {
                // This inverts the listener's mapping. Example: value 35 with min 0 and step 5
                // gives progress (35 - 0) / 5 = 7.
                slider.setProgress((model.intValue(row) - row.min) / row.step);
                chip.setText(value);
                slider.setContentDescription(a11y);
            }
            if (ghost != null) {
                ghost.setCaption(value);
                // The action button's description always includes the caption, joined by a comma,
                // even when the value is empty.
                ghost.setContentDescription(name + ", " + value);
                ghost.setAlpha(model.disabled(row) ? 0.5f : 1f);
            }
            if (info != null) info.setText(value);
        }
    }
}
