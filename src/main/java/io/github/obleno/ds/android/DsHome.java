/*
 * Builds the shared screen pieces, all sized in cq units through a DsKit: a vignette drawable,
 * pill and hint rows made of TextViews, and two custom-drawn views, ActionButton and MenuItem.
 * Both views take their height from ds.hit, so a plate of size.h is drawn centered inside a hit
 * area that is at least 48dp tall. Focus and selection bypass the system highlight: callers flip
 * setFocusLook or setOn, which store a flag and invalidate, and onDraw then paints the ring or the
 * gradient. MenuItem rebuilds its shaders in onSizeChanged so they match the current width.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.ds.core.GameTheme;

/**
 * Shared screen chrome: the vignette, pills, labels, hint rows, action
 * buttons and menu items.
 */
public final class DsHome {
  private DsHome() {}

  /** Black vignette: fades from the left edge to transparent at 62% of the
   *  width, plus a fade up from the bottom edge over the lower 28%. */
  public static final class Vignette extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override public void draw(Canvas c) {
      final Rect b = getBounds();
      final float w = b.width();
      final float h = b.height();
      // First pass is a horizontal gradient: 72% black at x=0, 35% at 38% of the width, clear at
      // 62%. CLAMP keeps everything right of 62% transparent.
      p.setShader(new LinearGradient(0, 0, w, 0,
          new int[] {
            GameTheme.withAlpha(0xFF000000, 0.72f),
            GameTheme.withAlpha(0xFF000000, 0.35f),
            GameTheme.withAlpha(0xFF000000, 0f)
          },
          new float[] {0f, 0.38f, 0.62f}, Shader.TileMode.CLAMP));
      c.drawRect(b, p);
      // Second pass runs from the bottom edge up to 72% of the height, so only the lower 28%
      // darkens. It draws over the first pass, so the bottom-left corner gets both fades.
      p.setShader(new LinearGradient(0, h, 0, h * 0.72f,
          GameTheme.withAlpha(0xFF000000, 0.69f), GameTheme.withAlpha(0xFF000000, 0f),
          Shader.TileMode.CLAMP));
      c.drawRect(b, p);
      // Clears the shader so the paint holds no gradient between draws.
      p.setShader(null);
    }

    /**
     * Alpha and color filter are ignored, so the gradients always draw at their fixed alphas.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /** A glass pill container; screens add children. */
  public static LinearLayout pill(DsKit ds, float radiusCqw) {
    final LinearLayout row = new LinearLayout(ds.context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Background is the theme surface at the shared surface alpha, with the radius given in cq
    // units.
    row.setBackground(ds.rounded(GameTheme.withAlpha(ds.theme.surface, DsMetrics.SURFACE_ALPHA), radiusCqw));
    row.setPadding(ds.sp(1.5f), ds.sp(1.0f), ds.sp(1.5f), ds.sp(1.0f));
    return row;
  }

  public static TextView label(DsKit ds, String text, float sizeCqw, int color, boolean bold) {
    final TextView tv = ds.text(text, sizeCqw, color, ds.ui);
    if (bold) tv.setTypeface(ds.ui, Typeface.BOLD);
    // Kept to one line so a long label widens the row instead of wrapping.
    tv.setMaxLines(1);
    return tv;
  }

  /** A pill hint row: letter dot + caption. */
  public static LinearLayout hint(DsKit ds, String letter, String caption, int dotColor) {
    final LinearLayout row = new LinearLayout(ds.context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    final TextView dot = ds.text(letter, 1.5f, 0xFFFFFFFF, ds.ui);
    dot.setTypeface(ds.ui, Typeface.BOLD);
    dot.setGravity(Gravity.CENTER);
    final GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(dotColor);
    dot.setBackground(bg);
    // The dot is a HINT_BADGE-cq square, so its oval background draws as a circle.
    final LinearLayout.LayoutParams dp =
        new LinearLayout.LayoutParams(ds.px(DsMetrics.HINT_BADGE), ds.px(DsMetrics.HINT_BADGE));
    row.addView(dot, dp);
    final TextView cap = label(ds, caption, 1.5f, ds.theme.fg, true);
    cap.setPadding(ds.sp(0.5f), 0, 0, 0);
    row.addView(cap);
    return row;
  }

  /** Rounded action button with optional icon; primary buttons use the
   *  accent fill. A focus outline is drawn on request (dialogs). */
  public static final class ActionButton extends View {
    private final DsKit ds;
    private final DsSize size;
    private final String icon;
    private final String label;
    private final boolean primary;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text;
    private final RectF box = new RectF();
    private boolean focusLook;
    /**
     * Extra floor on the measured width; it stays 0 until setMinWidthPx is called.
     */
    private int minWidthPx;

    public ActionButton(DsKit ds, DsSize size, String icon, String label,
        boolean primary) {
      super(ds.context);
      this.ds = ds;
      this.size = size;
      this.icon = icon;
      this.label = label;
      this.primary = primary;
      this.text = ds.textPaint(
          Typeface.create(ds.ui, Typeface.BOLD),
          size.font, primary ? ds.theme.accentFg : ds.theme.fg);
      setClickable(true);
      setFocusable(false);
      setContentDescription(label);
      // Focus is drawn through setFocusLook, not the system highlight.
      setDefaultFocusHighlightEnabled(false);
    }

    public void setFocusLook(boolean on) {
      this.focusLook = on;
      invalidate();
    }

    /**
     * Natural width is the pad on both sides, plus icon and gap when an icon is set, plus the
     * label measured with the bold paint. At cq=10 with pad 1.5, no icon and an 80px label, that
     * gives 110px.
     */
    public int contentWidth() {
      final float iw = icon != null ? ds.px(size.icon) + ds.px(size.gap) : 0f;
      return Math.round(ds.px(size.pad) * 2 + iw + text.measureText(label));
    }

    public void setMinWidthPx(int px) {
      this.minWidthPx = px;
      requestLayout();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
      // Wants the largest of content width, the size's minW and minWidthPx. An EXACTLY spec
      // overrides this; any other mode uses the wanted width unclamped.
      final int wantW = Math.max(Math.max(contentWidth(), ds.px(size.minW)), minWidthPx);
      final int mode = MeasureSpec.getMode(wSpec);
      final int w = mode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(wSpec) : wantW;
      // Height ignores hSpec and is always the hit height.
      setMeasuredDimension(w, ds.hit(size));
    }

    @Override protected void onDraw(Canvas c) {
      final GameTheme t = ds.theme;
      final float h = ds.px(size.h);
      // The size.h plate is centered vertically, so leftover hit height becomes empty touch area
      // above and below it.
      final float top = (getHeight() - h) / 2f;
      final float r = ds.radius(size);
      box.set(0, top, getWidth(), top + h);
      fill.setStyle(Paint.Style.FILL);
      fill.setColor(primary ? t.accent : t.surface2);
      c.drawRoundRect(box, r, r, fill);

      final int fg = primary ? t.accentFg : t.fg;
      final float iconPx = ds.px(size.icon);
      final float gap = ds.px(size.gap);
      final float contentW =
          (icon != null ? iconPx + gap : 0f) + text.measureText(label);
      // Icon and label are centered as one block. With width 200 and contentW 120, drawing starts
      // at x=40.
      float x = (getWidth() - contentW) / 2f;
      if (icon != null) {
        // drawIcon takes a center point, hence the half-icon offset. A missing glyph draws
        // nothing, but its gap is still reserved.
        ds.drawIcon(c, icon, fg, x + iconPx / 2f, box.centerY(), iconPx);
        x += iconPx + gap;
      }
      text.setColor(fg);
      text.setTextAlign(Paint.Align.LEFT);
      c.drawText(label, x, DsKit.baseline(text, box.centerY()), text);

      if (focusLook) {
        // Ring width is FOCUS_RING cq, never under 2px.
        final float bw = Math.max(2f, ds.cq * DsMetrics.FOCUS_RING);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(bw);
        fill.setColor(t.focus);
        // Inset by half the stroke so the ring lies fully inside the plate.
        c.drawRoundRect(box.left + bw / 2f, box.top + bw / 2f,
            box.right - bw / 2f, box.bottom - bw / 2f, r, r, fill);
      }
    }
  }

  /**
   * Menu item / list row: gradient fill when on, a glass plate otherwise
   * unless flat. L items use the capitalised title font. A locked item shows
   * a lock glyph and the reason hint via {@link #setLocked}.
   */
  public static final class MenuItem extends View {
    private final DsKit ds;
    private final DsSize size;
    private final String icon;
    private final String label;
    /**
     * Never null after construction ("" when absent), so onDraw can call isEmpty directly.
     */
    private String hint;
    private final boolean flat;
    private final boolean center;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title;
    private final Paint small;
    private final RectF box = new RectF();
    private final Path clip = new Path();
    /**
     * Both shaders depend on view width and plate position. They are created in onSizeChanged and
     * used only while on.
     */
    private Shader selShader;
    private Shader lightShader;
    private boolean on;
    private boolean locked;
    private String lockedHint;

    /** L-sized item. */
    public MenuItem(DsKit ds, String icon, String label, String hint, boolean flat,
        boolean center) {
      this(ds, DsSize.L, icon, label, hint, flat, center);
    }

    public MenuItem(DsKit ds, DsSize size, String icon, String label, String hint,
        boolean flat, boolean center) {
      super(ds.context);
      this.ds = ds;
      this.size = size;
      this.icon = icon;
      // Only L items go through caps, which uppercases when the theme asks for it.
      this.label = size == DsSize.L ? ds.caps(label) : label;
      this.hint = hint != null ? hint : "";
      this.flat = flat;
      this.center = center;
      // L items use the title face with theme letter spacing; other sizes use a bold ui face.
      this.title = ds.textPaint(size == DsSize.L
          ? ds.title : Typeface.create(ds.ui, Typeface.BOLD),
          size.font, ds.theme.fg);
      if (size == DsSize.L) title.setLetterSpacing(ds.theme.titleSpacing);
      this.small = ds.textPaint(ds.ui, 1.3f, ds.theme.dim);
      setClickable(true);
      setFocusable(false);
      // This is the constructor argument, so the accessibility text keeps its original casing even
      // when the drawn label is uppercased.
      setContentDescription(label);
      // Rows never take the focus frame; selection is the gradient inside.
      setDefaultFocusHighlightEnabled(false);
    }

    public void setOn(boolean selected) {
      this.on = selected;
      invalidate();
    }

    /** Locked: lock glyph + reason hint (when given), drawn at 80% alpha. */
    public void setLocked(boolean isLocked, String hintWhenLocked) {
      this.locked = isLocked;
      this.lockedHint = hintWhenLocked;
      // View alpha dims plate, icon and text together.
      setAlpha(isLocked ? 0.8f : 1f);
      invalidate();
    }

    public boolean isLocked() { return locked; }

    public int height() { return ds.hit(size); }

    @Override protected void onMeasure(int wSpec, int hSpec) {
      // Width follows the parent's spec, with 0 as the fallback; height is fixed at the hit
      // height.
      setMeasuredDimension(getDefaultSize(0, wSpec), height());
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
      final float rh = ds.px(size.h);
      final float top = (h - rh) / 2f;
      // Selection gradient spans the full view width using theme.sel, with stops at 0, 55% and
      // 100%.
      selShader = new LinearGradient(0, 0, w, 0, ds.theme.sel, new float[] {0f, 0.55f, 1f},
          Shader.TileMode.CLAMP);
      // Top sheen fades from 25% white to clear over the upper 60% of the plate, measured from the
      // plate's top rather than the view's top.
      lightShader = new LinearGradient(0, top, 0, top + rh * 0.60f,
          GameTheme.withAlpha(0xFFFFFFFF, 0.25f), GameTheme.withAlpha(0xFFFFFFFF, 0f),
          Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas c) {
      final GameTheme t = ds.theme;
      final float w = getWidth();
      final float h = ds.px(size.h);
      final float top = (getHeight() - h) / 2f;
      final float r = ds.radius(size);
      box.set(0, top, w, top + h);

      if (on) {
        c.save();
        clip.reset();
        clip.addRoundRect(box, r, r, Path.Direction.CW);
        // Clipping to the rounded plate gives the rectangle fills below their rounded corners.
        c.clipPath(clip);
        fill.setStyle(Paint.Style.FILL);
        // Opaque white lets each shader draw at its own colors and alpha.
        fill.setColor(0xFFFFFFFF);
        fill.setShader(selShader);
        c.drawRect(box, fill);
        fill.setShader(lightShader);
        c.drawRect(box, fill);
        fill.setShader(null);
        c.restore();
        // Light edge as an inset stroke.
        final float iw = Math.max(1.5f, ds.cq * DsMetrics.EDGE_LINE);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(iw);
        fill.setColor(GameTheme.withAlpha(0xFFFFFFFF, 0.40f));
        c.drawRoundRect(box.left + iw / 2f, box.top + iw / 2f,
            box.right - iw / 2f, box.bottom - iw / 2f, r, r, fill);
        fill.setStyle(Paint.Style.FILL);
      } else if (!flat) {
        // Resting glass plate unless the item is flat.
        fill.setShader(null);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(GameTheme.withAlpha(t.surface, DsMetrics.SURFACE_ALPHA));
        c.drawRoundRect(box, r, r, fill);
      }

      final int fg = on ? t.selFg : t.fg;
      final float pad = ds.px(size.pad);
      final float iconPx = ds.px(size.icon);
      final float gap = ds.px(size.gap);
      final float cy = box.centerY();
      // A locked item with a reason shows the reason in place of the hint; without a reason it
      // keeps the normal hint.
      final String hintNow = locked && lockedHint != null ? lockedHint : hint;
      // Locking always shows the lock glyph, even on an item that had no icon.
      final String iconNow = locked ? "lock" : icon;

      title.setColor(fg);
      // Text size is reset on each draw because fit below shrinks the paint in place. Without the
      // reset, the label would keep shrinking on every redraw.
      title.setTextSize(size.font * ds.cq);
      float hintW = 0f;
      if (!hintNow.isEmpty()) {
        small.setColor(on ? t.selFg : t.dim);
        // The hint reserves its measured width plus 1cq of spacing.
        hintW = small.measureText(hintNow) + ds.sp(1.0f);
      }
      final float iconW = iconNow != null ? iconPx + gap : 0f;
      // Shrinks the title to 92% per step for at most 6 steps (about 61% of its size) to fit the
      // width left after padding, hint and icon. Text still wider after that draws unfitted.
      DsKit.fit(title, label, w - pad * 2 - hintW - iconW);

      float x;
      if (center) {
        // Centering uses the full view width; padding and hint width do not enter it.
        x = (w - title.measureText(label) - iconW) / 2f;
      } else {
        x = pad;
      }
      if (iconNow != null) {
        ds.drawIcon(c, iconNow, fg, x + iconPx / 2f, cy, iconPx);
        x += iconW;
      }
      title.setTextAlign(Paint.Align.LEFT);
      c.drawText(label, x, DsKit.baseline(title, cy), title);

      if (!hintNow.isEmpty()) {
        small.setTextAlign(Paint.Align.RIGHT);
        // The hint is right-aligned against the right padding.
        c.drawText(hintNow, w - pad, DsKit.baseline(small, cy), small);
      }
    }
  }
}
