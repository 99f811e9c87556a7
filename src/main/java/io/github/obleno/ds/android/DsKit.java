package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.ds.core.GameTheme;

import java.util.Locale;

/**
 * Shared view factory: every size derives from one design length,
 * [cq] = min(longSide/100, 19.5 * shortSide / 9 / 100), i.e. 1% of the long
 * side, capped at a 19.5:9 aspect. [px] converts a cq-unit scalar.
 */
public final class DsKit {
  public final Context context;
  public final GameTheme theme;
  /** px per 1cqw for this viewport (see class doc). */
  public final float cq;
  /** Display density. */
  public final float density;
  /** Theme fonts when the font resource is present, else the platform
   *  default (bold for titles). */
  public final Typeface title;
  public final Typeface ui;

  public DsKit(Context context, GameTheme theme) {
    this.context = context;
    this.theme = theme;
    final DisplayMetrics m = context.getResources().getDisplayMetrics();
    final float longSide = Math.max(m.widthPixels, m.heightPixels);
    final float shortSide = Math.min(m.widthPixels, m.heightPixels);
    // For 2400×1080: min(24, 23.4) = 23.4 px. For 1920×1080: min(19.2, 23.4) = 19.2 px.
    this.cq = Math.min(longSide / 100f, 19.5f * shortSide / 9f / 100f);
    this.density = m.density;
    this.title = font(theme.titleFont, Typeface.DEFAULT_BOLD);
    this.ui = font(theme.uiFont, Typeface.DEFAULT);
  }

  private Typeface font(String res, Typeface fallback) {
    final int id = context.getResources()
        .getIdentifier(res, "font", context.getPackageName());
    // getIdentifier returns 0 when the font resource is absent.
    if (id == 0) return fallback;
    try {
      // Any runtime failure while loading the font also falls back.
      return context.getResources().getFont(id);
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * Rounded to whole pixels; 2.5cq at cq 19.2 is round(48) = 48.
   */
  public int px(float cqw) { return Math.round(cqw * cq); }

  /** dp → px through the real density. */
  public int dp(float d) { return Math.round(d * density); }

  /** Minimum touch target: 5.2cq, but never below 48dp. */
  public int touch() { return Math.max(px(5.2f), dp(DsMetrics.TOUCH_DP)); }

  /** The real hit height of a control: its size height, floored at 48dp. */
  public int hit(DsSize size) { return Math.max(px(size.h), dp(DsMetrics.TOUCH_DP)); }

  /** Size band → radius in px (small or medium theme radius). */
  public float radius(DsSize size) {
    // Theme radii are in cq units; radius 0 picks rSm, any other value picks rMd.
    return px(size.radius == 0 ? theme.rSm : theme.rMd);
  }

  /** Spacing scalar in cq units, converted to px. */
  public int sp(float spacingCqw) { return px(spacingCqw); }

  /** Rounded rect background. */
  public GradientDrawable rounded(int color, float radiusCqw) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    // Not rounded to whole pixels, unlike px.
    d.setCornerRadius(radiusCqw * cq);
    return d;
  }

  /**
   * Tinted glyph drawable from the shared icon set (ds_ic_&lt;name&gt;). May
   * be null when the glyph is missing; callers then go without the icon.
   */
  public Drawable icon(String name, int color) {
    final int id = context.getResources()
        .getIdentifier("ds_ic_" + name, "drawable", context.getPackageName());
    if (id == 0) return null;
    Drawable d = context.getDrawable(id);
    if (d == null) return null;
    // mutate so the tint does not change other drawables loaded from the same resource.
    d = d.mutate();
    d.setTint(color);
    return d;
  }

  /**
   * Draws a named icon centered at (cx, cy) with px {@code size}; no-op when
   * the glyph is missing (returns false).
   */
  public boolean drawIcon(Canvas c, String name, int color, float cx, float cy, float size) {
    // Resolved on every call, so each draw does a resource lookup.
    final Drawable d = icon(name, color);
    if (d == null) return false;
    // Bounds are 2 × half; a 25 px size gives half 13 and a 26 px box.
    final int half = Math.round(size / 2f);
    d.setBounds(Math.round(cx) - half, Math.round(cy) - half,
        Math.round(cx) + half, Math.round(cy) + half);
    d.draw(c);
    return true;
  }

  /** Uppercases titles when the theme asks for it. */
  public String caps(String s) {
    // Locale.ROOT keeps case mapping independent of the device locale.
    return theme.upperTitles ? s.toUpperCase(Locale.ROOT) : s;
  }

  /** Anti-aliased text paint at a size in cq units and a color. */
  public Paint textPaint(Typeface face, float sizeCqw, int color) {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTypeface(face);
    p.setTextSize(sizeCqw * cq);
    p.setColor(color);
    return p;
  }

  /** Baseline y for vertically centering text of [p] on [cy]. */
  public static float baseline(Paint p, float cy) {
    // ascent is negative; with ascent -30 and descent 8, baseline = cy + 11.
    return cy - (p.descent() + p.ascent()) / 2f;
  }

  /**
   * The single label fit rule (all components): scale [p] down until [text]
   * fits [maxW] px, 92% per step, max 6 steps.
   */
  public static void fit(Paint p, String text, float maxW) {
    // Changes p's size in place. After 6 steps the size is at most 0.92^6 ≈ 0.61 of the start, and
    // the text may still overflow.
    for (int i = 0; i < 6 && p.measureText(text) > maxW; i++) {
      p.setTextSize(p.getTextSize() * 0.92f);
    }
  }

  public TextView text(String value, float sizeCqw, int color, Typeface face) {
    final TextView tv = new TextView(context);
    tv.setText(value);
    // Pixel unit, so the user's font scale does not change it.
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeCqw * cq);
    tv.setTextColor(color);
    tv.setTypeface(face);
    // No extra font padding, so the view is only as tall as the text.
    tv.setIncludeFontPadding(false);
    return tv;
  }
}
