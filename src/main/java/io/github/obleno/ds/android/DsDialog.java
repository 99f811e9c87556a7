package io.github.obleno.ds.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.ds.core.GameTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Modal dialog sheet on a dimmed plate: optional icon + title head, a
 * scrolling body and a single row of equal-width buttons. D-pad/gamepad
 * focus walks the body's action buttons first, then the button row; select
 * fires the focused control, back/B/escape closes the dialog.
 */
public final class DsDialog {
  private DsDialog() {}

  /** Receives the index of the picked button. */
  public interface Choice {
    void picked(int index);
  }

  /** One-shot message with a single OK button. */
  public static Dialog alert(Activity a, String title, String message, Runnable onClose) {
    // Only the OK button reaches onClose; closing with back, B or escape dismisses without calling
    // it.
    return show(a, title, body(a, message), new String[] {Ds.tr("OK", "OK")}, 0,
        i -> { if (onClose != null) onClose.run(); });
  }

  /** Title + body + {yes, no} buttons; [onYes] fires only on a choice of 0. */
  public static Dialog confirm(
      Activity a, String title, String message, String yes, String no, Runnable onYes) {
    // Confirm is 40cqw wide with the "about" head icon; index 0, the yes button, starts focused.
    return show(a, DsMetrics.DIALOG_W_S, "about", null, title, body(a, message),
        new String[] {yes, no}, null, 0,
        null, i -> { if (i == 0 && onYes != null) onYes.run(); });
  }

  /**
   * A 56cqw dialog without head icon, button icons or body actions. The
   * picked index is reported once, after the dialog is dismissed.
   */
  public static Dialog show(
      Activity a,
      String title,
      View body,
      String[] labels,
      int primaryIndex,
      Choice onPicked) {
    return show(a, DsMetrics.DIALOG_W_M, null, null, title, body, labels, null, primaryIndex, null, onPicked);
  }

  /**
   * The dialog proper.
   *
   * @param widthCqw dialog width in cqw
   */
  public static Dialog show(
      Activity a,
      float widthCqw,
      String headIcon,
      Integer headIconColor,
      String title,
      View body,
      String[] labels,
      String[] icons,
      int primaryIndex,
      List<DsHome.ActionButton> bodyActions,
      Choice onPicked) {
    final DsKit ds = Ds.kit(a);
    final GameTheme t = ds.theme;
    final Dialog dlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
    final Window w = dlg.getWindow();
    if (w != null) {
      // The window itself is the dim plate: 72% black, stretched to the full screen by the
      // MATCH_PARENT layout below.
      w.setBackgroundDrawable(new ColorDrawable(GameTheme.withAlpha(GameTheme.BLACK, 0.72f)));
      w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    final FrameLayout root = new FrameLayout(a);
    final LinearLayout sheet = new LinearLayout(a);
    sheet.setOrientation(LinearLayout.VERTICAL);
    // Clickable so taps on the sheet are consumed by it and never reach the root's catch-all
    // listener.
    sheet.setClickable(true);
    sheet.setClipChildren(false);
    sheet.setBackground(ds.rounded(t.side, t.rLg));
    final int sp = ds.sp(2.5f);
    sheet.setPadding(sp, sp, sp, sp);

    if (title != null) {
      final LinearLayout head = new LinearLayout(a);
      head.setGravity(Gravity.CENTER_VERTICAL);
      if (headIcon != null) {
        final ImageView ic = new ImageView(a);
        // A null headIconColor means the theme accent. A missing glyph gives a null drawable, but
        // the 3cq slot and its margin are still laid out.
        ic.setImageDrawable(ds.icon(headIcon, headIconColor != null ? headIconColor : t.accent));
        final LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(ds.px(3f), ds.px(3f));
        lp.rightMargin = ds.sp(1.5f);
        head.addView(ic, lp);
      }
      final TextView ttl = ds.text(ds.caps(title), 2.4f, t.fg, ds.title);
      ttl.setLetterSpacing(t.titleSpacing);
      head.addView(ttl);
      sheet.addView(head, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Body scrolls when it overflows; the button row below stays pinned.
    final ScrollView scroll = new ScrollView(a);
    scroll.setVerticalScrollBarEnabled(false);
    // ScrollView takes a single child, and body must not already have a parent.
    scroll.addView(body);
    // Zero height with weight 1 gives the scroll only what the head and button row leave, so the
    // height clamp below shrinks the body, not the buttons.
    final LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    sl.topMargin = ds.sp(1.5f);
    sheet.addView(scroll, sl);

    // Button row: one centered M-sized menu item per label, equal widths.
    final List<DsHome.MenuItem> items = new ArrayList<>();
    final LinearLayout grid = new LinearLayout(a);
    grid.setClipChildren(false);
    final int gp = ds.sp(1.5f);
    // labels must be non-null; icons, when given, needs at least as many entries as labels.
    for (int i = 0; i < labels.length; i++) {
      final DsHome.MenuItem it = new DsHome.MenuItem(ds, DsSize.M,
          icons != null ? icons[i] : null, labels[i], "", false, true);
      it.setOn(i == primaryIndex);
      final int ii = i;
      it.setOnClickListener(v -> {
        // The dialog is dismissed first, then the index is reported.
        dlg.dismiss();
        if (onPicked != null) onPicked.picked(ii);
      });
      LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
          0, it.height(), 1f);
      if (i > 0) rl.leftMargin = gp;
      grid.addView(it, rl);
      items.add(it);
    }
    LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    gridLp.topMargin = ds.sp(1.5f);
    sheet.addView(grid, gridLp);

    // Linear focus walk: body actions first, then the button row.
    final List<DsHome.ActionButton> acts =
        bodyActions != null ? bodyActions : new ArrayList<>();
    // labels and bodyActions must not both be empty, because total is the modulus of the focus
    // walk.
    final int total = acts.size() + items.size();
    // Initial focus is primaryIndex clamped into the button row. With 2 body actions and 3 labels,
    // primaryIndex 5 gives 2 + 2 = 4 (last button) and -1 gives 2 (first button). It is a
    // one-element array so the key lambda can change it.
    final int[] focusIndex = {acts.size() + Math.max(0, Math.min(primaryIndex, items.size() - 1))};
    final Runnable paintFocus = () -> {
      // This repaint overrides the setOn calls above: the highlighted button always follows focus.
      for (int i = 0; i < acts.size(); i++) acts.get(i).setFocusLook(focusIndex[0] == i);
      for (int i = 0; i < items.size(); i++) {
        items.get(i).setOn(focusIndex[0] == acts.size() + i);
      }
    };
    paintFocus.run();
    dlg.setOnKeyListener((d, code, ev) -> {
      // Only key-down moves or fires; key-up is left unhandled.
      if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
      switch (code) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_LEFT:
          // Adding total first keeps the value non-negative; with total 3, stepping back from 0
          // gives (0 - 1 + 3) % 3 = 2.
          focusIndex[0] = (focusIndex[0] - 1 + total) % total;
          paintFocus.run();
          return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          focusIndex[0] = (focusIndex[0] + 1) % total;
          paintFocus.run();
          return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_BUTTON_A:
          // A button click dismisses the dialog and reports its index through the listener set
          // above.
          if (focusIndex[0] < acts.size()) acts.get(focusIndex[0]).performClick();
          else items.get(focusIndex[0] - acts.size()).performClick();
          return true;
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_ESCAPE:
        case KeyEvent.KEYCODE_BACK:
          // Dismisses without calling onPicked, so no index is reported.
          d.dismiss();
          return true;
        default:
          return false;
      }
    });

    // The sheet's height is clamped to 94% of the short screen side.
    final DisplayMetrics dm = a.getResources().getDisplayMetrics();
    // For a 1080 px short side, maxH = round(1015.2) = 1015.
    final int maxH = Math.round(Math.min(dm.widthPixels, dm.heightPixels) * DsMetrics.DIALOG_MAX_H);

    final FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(ds.px(widthCqw), ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);
    root.addView(sheet, lp);
    // Consumes taps on the dim plate; with cancel-on-touch-outside off, those taps do nothing.
    root.setOnClickListener(v -> {});
    dlg.setContentView(root);
    dlg.setCanceledOnTouchOutside(false);
    // Runs after every layout. The height check stops it from setting the same params again and
    // relaying out in a loop; lp is the same object the sheet was added with.
    sheet.addOnLayoutChangeListener((v, l, top, r, b, ol, ot, orr, ob) -> {
      if ((b - top) > maxH && lp.height != maxH) {
        lp.height = maxH;
        v.setLayoutParams(lp);
      }
    });
    dlg.show();
    // Bars are hidden after show(), once the dialog window is up.
    if (w != null) Ds.hideSystemBars(w.getDecorView());
    return dlg;
  }

  /** Message text for a dialog body: 1.5cqw, line spacing 1.1. */
  public static TextView body(Context c, String message) {
    final DsKit ds = Ds.kit(c);
    final TextView tv = ds.text(message, 1.5f, ds.theme.fg, ds.ui);
    tv.setLineSpacing(0, 1.1f);
    return tv;
  }
}
