/*
 * Draws a full-screen pause overlay with a plate holding a title and four buttons, plus a row of
 * pad hints. One focus index is shared by touch and keys: select moves and highlights it, and run
 * maps the index to a Host callback. The owner forwards keys through onKey and calls show and
 * hide; the panel never hides itself, even for Resume or B, so the host decides when it closes.
 */
package io.github.obleno.cod2recomp;

import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.GameTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * The pause menu over the game: Resume, Options, Edit buttons and Exit, driven by touch, the
 * D-pad and the A/B buttons. Gone until shown.
 */
final class PausePanel extends FrameLayout {

    /**
     * Called with the choice only; closing the panel after a choice is up to the host.
     */
    interface Host {
        void onResume();

        void onOptions();

        void onEditButtons();

        void onExit();
    }

    private final Host host;
    private final List<HomeUi.MenuButton> buttons = new ArrayList<>();
    /**
     * Index into buttons, kept in 0..3 by select.
     */
    private int focus;

    PausePanel(HomeUi ui, Host host) {
        super(ui.activity);
        this.host = host;
        setVisibility(GONE);
        // Clickable and full-screen, so touches stop here and never reach the controls below.
        setClickable(true);
        setBackground(new HomeUi.LightDrawable());

        // The plate sits in the right column, past the LightDrawable's divider at COLUMN_X of the
        // 100u width.
        float pw = 34f;
        LinearLayout plate = new LinearLayout(ui.activity);
        plate.setOrientation(LinearLayout.VERTICAL);
        plate.setBackground(ui.plate());
        plate.setPadding(ui.px(1.5f), ui.px(1.5f), ui.px(1.5f), ui.px(1.5f));
        TextView title = ui.text(res(R.string.pause_title), 2.9f, HomeUi.TEXT, ui.display);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.bottomMargin = ui.px(1.2f);
        plate.addView(title, tlp);
        int[] labels = {R.string.pause_resume, R.string.pause_options, R.string.pause_edit,
                R.string.pause_exit};
        for (int i = 0; i < labels.length; i++) {
            HomeUi.MenuButton b = ui.new MenuButton(res(labels[i]), "");
            b.centered = true;
            final int index = i;
            // A tap moves the focus to the tapped button before running it, so the highlight and
            // the action agree.
            b.setOnClickListener(v -> { select(index); run(index); });
            plate.addView(b, new LinearLayout.LayoutParams(-1, ui.px(4.6f)));
            buttons.add(b);
        }
        LayoutParams plp = new LayoutParams(ui.px(pw), -2, Gravity.CENTER_VERTICAL | Gravity.END);
        // Centres the plate in the right column: for a column 40u wide the margin is (40 - 34) / 2
        // = 3u.
        plp.rightMargin = ui.px(((1f - HomeUi.COLUMN_X) * 100f - pw) / 2f);
        addView(plate, plp);

        // Pad hints in the bottom band, with the launcher's A and B colours.
        LinearLayout hints = new LinearLayout(ui.activity);
        hints.setGravity(Gravity.CENTER_VERTICAL);
        hints.addView(ui.padHint("A", res(R.string.hint_select), GameTheme.PAD_A));
        hints.addView(ui.padHint("B", res(R.string.hint_back), GameTheme.PAD_B));
        LayoutParams hlp = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        hlp.rightMargin = ui.px(3f);
        hlp.bottomMargin = ui.px(1.8f);
        addView(hints, hlp);
        // Highlights Resume from the start.
        select(0);
    }

    private String res(int id) {
        return getContext().getString(id);
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /** Opens with the focus on Resume. */
    void show() {
        // Every opening starts on Resume, whatever was focused when it last closed.
        select(0);
        setVisibility(VISIBLE);
    }

    /** Hides without telling the host. */
    void hide() {
        setVisibility(GONE);
    }

    private void select(int i) {
        // Wraps both ways, like the home menu.
        focus = (i + buttons.size()) % buttons.size();
        for (int j = 0; j < buttons.size(); j++) buttons.get(j).setOn(j == focus);
    }

    private void run(int i) {
        switch (i) {
            case 0: host.onResume(); break;
            case 1: host.onOptions(); break;
            case 2: host.onEditButtons(); break;
            // Index 3, Exit, is the default case.
            default: host.onExit(); break;
        }
    }

    /** Handles a key while open; every key is consumed then. Returns false when closed. */
    boolean onKey(int keyCode) {
        // While closed the key is left to the caller.
        if (!isOpen()) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: select(focus - 1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: select(focus + 1); break;
            case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_SPACE:
                run(focus); break;
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // B, Back and Escape act like Resume: the host is told and decides whether to
                // hide.
                host.onResume(); break;
            default: break;
        }
        // Unlisted keys are consumed too, so none reaches what lies under the panel while it is
        // open.
        return true;
    }
}
