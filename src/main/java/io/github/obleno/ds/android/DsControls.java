/*
 * Hand-painted themed controls: every control extends Base, which keeps a DsKit and turns off the
 * platform focus highlight, then sizes itself from kit units (px, dp, touch) in onMeasure and
 * paints its plate, text and icons in onDraw. State such as selection, on/off, progress or caption
 * lives in each view and is shown by calling invalidate; setters that change text width also call
 * requestLayout. Segmented and ChoiceCards turn an ACTION_UP x position into an index for an
 * IndexListener, while SliderBar reports drags to its own Listener. Plates are drawn at a fixed
 * height centered inside the taller touch-height view.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.ds.core.GameTheme;

import java.util.Locale;

/**
 * Themed controls for the sub-panels: each carries its own measurement
 * and painting through {@link DsKit} instead of a platform widget.
 */
public final class DsControls
{
	private DsControls()
	{
	}

	/** Square icon button for secondary actions. */
	public static final class IconButton extends Base
	{
		private final String icon;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Set only through setFocusLook; onDraw ORs it with real focus, so either one shows the
		 * ring.
		 */
		private boolean focusLook;

		public IconButton(Context c, DsKit kit, String icon, String description)
		{
			super(kit);
			this.icon = icon;
			setContentDescription(description);
			setClickable(true);
			setFocusable(true);
		}

		public int side()
		{
			// The larger of 4.6 kit units and the touch-target dp, so the button never shrinks
			// below the touch minimum on small scales.
			return Math.max(kit.px(4.6F), kit.dp(DsMetrics.TOUCH_DP));
		}

		/** Paints the focused look even while the view itself has no
		 * focus (a screen's own DPAD focus sits on this button). */
		public void setFocusLook(boolean on)
		{
			focusLook = on;
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Always square, whatever the parent's measure specs allow.
			setMeasuredDimension(side(), side());
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			boolean ring = focusLook || isFocused();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(ring ? t.surface2 : t.surface);
			c.drawRoundRect(0, 0, getWidth(), getHeight(), kit.radius(DsSize.M), kit.radius(DsSize.M), paint);
			// Icon size is half the side, but never below 2.4 kit units.
			kit.drawIcon(c, icon, ring ? t.accent : t.fg, getWidth() / 2.0F, getHeight() / 2.0F, Math.max(kit.px(2.4F), side() * 0.5F));
			if(ring)
			{
				// Stroke width is at least 2px; the ring is inset by half the stroke because a
				// stroke is centered on its path, which keeps the whole line inside the view's
				// bounds.
				float s = Math.max(2, kit.cq * DsMetrics.FOCUS_RING);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(s);
				paint.setColor(t.focus);
				c.drawRoundRect(s / 2, s / 2, getWidth() - s / 2, getHeight() - s / 2, kit.px(t.rMd), kit.px(t.rMd), paint);
			}
		}

		@Override
		protected void onFocusChanged(boolean gained, int dir, Rect prev)
		{
			// onDraw reads isFocused(), so a repaint is needed whenever focus moves in or out.
			super.onFocusChanged(gained, dir, prev);
			invalidate();
		}
	}

	/** A decorative square icon, hidden from accessibility. */
	public static final class IconView extends Base
	{
		private final String icon;
		private final int color;
		private final float sizeCqw;

		public IconView(DsKit kit, String icon, int color, float sizeCqw)
		{
			super(kit);
			this.icon = icon;
			this.color = color;
			this.sizeCqw = sizeCqw;
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Square side is sizeCqw converted through kit.px; the parent's specs are ignored.
			setMeasuredDimension(kit.px(sizeCqw), kit.px(sizeCqw));
		}

		@Override
		protected void onDraw(Canvas c)
		{
			// The icon is drawn as wide as the view, centered.
			kit.drawIcon(c, icon, color, getWidth() / 2.0F, getHeight() / 2.0F, getWidth());
		}
	}

	/** Optional icon + uppercase label status chip. */
	public static final class Badge extends Base
	{
		private final String icon;
		private final String label;
		private final int color;
		private final Paint text;

		public Badge(DsKit kit, String icon, String label, int color)
		{
			super(kit);
			this.icon = icon;
			// Uppercasing uses Locale.ROOT so the device locale cannot change letters; the content
			// description below keeps the label as passed in.
			this.label = kit.caps(label).toUpperCase(Locale.ROOT);
			this.color = color;
			text = kit.textPaint(kit.ui, DsMetrics.FONT_BADGE, color);
			text.setLetterSpacing(DsMetrics.BADGE_SPACING);
			setContentDescription(label);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Width is the text plus, when there is an icon, a 2-unit icon and BADGE_GAP; the
			// extra pixel after rounding keeps fractional text width from being clipped.
			float need = text.measureText(label) + (icon != null ? kit.px(2) + kit.px(DsMetrics.BADGE_GAP) : 0);
			setMeasuredDimension(Math.round(need) + 1, kit.px(DsMetrics.BADGE_H));
		}

		@Override
		protected void onDraw(Canvas c)
		{
			float x = 0;
			if(icon != null)
			{
				// The icon sits centered in the first 2 units; text starts right after it and the
				// gap.
				kit.drawIcon(c, icon, color, kit.px(2) / 2.0F, getHeight() / 2.0F, kit.px(2));
				x = kit.px(2) + kit.px(DsMetrics.BADGE_GAP);
			}
			text.setTextAlign(Paint.Align.LEFT);
			c.drawText(label, x, DsKit.baseline(text, getHeight() / 2.0F), text);
		}
	}

	/** Text + optional icon button on a surface plate, with a minimum
	 * width and the touch height. */
	public static final class GhostButton extends Base
	{
		private final String icon;
		private final Paint text;
		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Starts empty so measureText and drawText work before setCaption is called.
		 */
		private String caption = "";

		public GhostButton(DsKit kit, String icon)
		{
			super(kit);
			this.icon = icon;
			text = kit.textPaint(kit.ui, DsSize.S.font, kit.theme.fg);
		}

		public void setCaption(String s)
		{
			caption = s;
			// The measured width depends on the caption, so a new caption needs a new layout pass
			// as well as a repaint.
			requestLayout();
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Padding on both sides, optional icon plus gap, then caption; the result is raised to
			// GHOST_MIN_W, and height is always the touch size.
			float need = kit.px(DsSize.S.pad) * 2 + (icon != null ? kit.px(DsSize.S.icon) + kit.px(DsSize.S.gap) : 0) + text.measureText(caption);
			setMeasuredDimension(Math.round(Math.max(need, kit.px(DsMetrics.GHOST_MIN_W))), kit.touch());
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			// The plate is S.h tall and centered vertically in the touch-height view.
			RectF r = plate(0, getWidth(), kit.px(DsSize.S.h));
			fill.setColor(t.surface);
			c.drawRoundRect(r, kit.radius(DsSize.S), kit.radius(DsSize.S), fill);
			float x = r.left + kit.px(DsSize.S.pad);
			if(icon != null)
			{
				kit.drawIcon(c, icon, t.dim, x + kit.px(DsSize.S.icon) / 2.0F, r.centerY(), kit.px(DsSize.S.icon));
				x += kit.px(DsSize.S.icon) + kit.px(DsSize.S.gap);
			}
			text.setTextAlign(Paint.Align.LEFT);
			c.drawText(caption, x, DsKit.baseline(text, r.centerY()), text);
		}
	}

	/** Callback for {@link Segmented} and {@link ChoiceCards} picks. */
	public interface IndexListener
	{
		void picked(int index);
	}

	/** Segmented picker for short mutually-exclusive options. */
	public static final class Segmented extends Base
	{
		private final String[] names;
		private final float[] widths;
		private final Paint text;
		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * -1 means no segment is highlighted; any index outside 0..names.length-1 highlights none.
		 */
		private int selected = -1;
		private IndexListener listener;

		public Segmented(DsKit kit, String[] names)
		{
			super(kit);
			this.names = names;
			text = kit.textPaint(kit.ui, 1.5F, kit.theme.dim);
			widths = new float[names.length];
			for(int i = 0; i < names.length; i++)
				widths[i] = text.measureText(names[i]) + kit.px(DsMetrics.SEGMENT_PAD);
			setClickable(true);
		}

		public float wantedWidth()
		{
			// Outer padding plus one gap and one width per segment; for pixel widths 40 and 60,
			// gap 4 and outer 8 this gives 8 + 44 + 64 = 116.
			float w = kit.px(DsMetrics.SEGMENT_OUTER);
			for(float v : widths) w += kit.px(DsMetrics.SEGMENT_GAP) + v;
			return w;
		}

		public void setSelected(int index)
		{
			selected = index;
			invalidate();
		}

		public void setListener(IndexListener l)
		{
			listener = l;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			setMeasuredDimension(Math.round(wantedWidth()), kit.touch());
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			RectF r = plate(0, getWidth(), kit.px(DsMetrics.SEGMENT_H));
			fill.setColor(t.surface);
			c.drawRoundRect(r, kit.px(t.rMd), kit.px(t.rMd), fill);
			// Segments start SEGMENT_INSET in from the plate's left and advance by their width
			// plus SEGMENT_GAP, the same walk the touch hit test repeats.
			float x = r.left + kit.px(DsMetrics.SEGMENT_INSET);
			text.setTextAlign(Paint.Align.CENTER);
			for(int i = 0; i < names.length; i++)
			{
				RectF s = new RectF(x, r.top + kit.px(DsMetrics.SEGMENT_INSET), x + widths[i], r.bottom - kit.px(DsMetrics.SEGMENT_INSET));
				if(i == selected)
				{
					fill.setColor(t.accent);
					c.drawRoundRect(s, kit.px(t.rSm), kit.px(t.rSm), fill);
				}
				// Color is set per segment because only the selected one uses accentFg over the
				// accent fill.
				text.setColor(i == selected ? t.accentFg : t.dim);
				c.drawText(names[i], s.centerX(), DsKit.baseline(text, s.centerY()), text);
				x += widths[i] + kit.px(DsMetrics.SEGMENT_GAP);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			// A segment's hit zone ends SEGMENT_HIT past its right edge and the last segment takes
			// any x beyond; with inset 4, hit 2 and widths 40 and 60, a tap at x=45 picks 0 since
			// 45 < 4+40+2.
			if(e.getActionMasked() == MotionEvent.ACTION_UP && listener != null)
			{
				float x = kit.px(DsMetrics.SEGMENT_INSET);
				for(int i = 0; i < names.length; i++)
				{
					if(e.getX() < x + widths[i] + kit.px(DsMetrics.SEGMENT_HIT) || i == names.length - 1)
					{
						// Selection is not changed here; the listener must call setSelected to
						// move the highlight.
						performClick();
						listener.picked(i);
						break;
					}
					x += widths[i] + kit.px(DsMetrics.SEGMENT_GAP);
				}
			}
			return super.onTouchEvent(e);
		}
	}

	/** Visual on/off switch: a rounded track and a knob at either end.
	 * The control only paints the state. */
	public static final class Toggle extends Base
	{
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Only painted: nothing here reacts to touch, so the owner flips it with setOn.
		 */
		private boolean on;

		public Toggle(DsKit kit)
		{
			super(kit);
		}

		public void setOn(boolean on)
		{
			this.on = on;
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			setMeasuredDimension(kit.px(DsMetrics.TOGGLE_W), kit.touch());
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			RectF r = plate(0, kit.px(DsMetrics.TOGGLE_W), kit.px(DsMetrics.TOGGLE_H));
			paint.setColor(on ? t.accent : t.surface2);
			// A corner radius of half the height turns the track into a pill.
			c.drawRoundRect(r, r.height() / 2, r.height() / 2, paint);
			float d = kit.px(DsMetrics.TOGGLE_KNOB);
			float m = kit.px(DsMetrics.TOGGLE_INSET);
			paint.setColor(on ? t.accentFg : t.dim);
			// Knob center sits TOGGLE_INSET plus a radius from the left end when off, and the same
			// distance from the right end when on.
			float cx = r.left + (on ? r.width() - m - d / 2 : d / 2 + m);
			c.drawCircle(cx, r.centerY(), d / 2, paint);
		}
	}

	/** One card per option (icon + name + note), split equally across the
	 * row at a fixed height. The selected card gets the surface2 fill, an
	 * accent icon and a check badge. */
	public static final class ChoiceCards extends Base
	{
		private final String[] icons;
		private final String[] names;
		private final String[] notes;
		private final Paint name;
		private final Paint note;
		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int selected = -1;
		private IndexListener listener;

		public ChoiceCards(DsKit kit, String[] icons, String[] names, String[] notes)
		{
			super(kit);
			this.icons = icons;
			this.names = names;
			this.notes = notes;
			name = kit.textPaint(kit.ui, 1.5F, kit.theme.fg);
			note = kit.textPaint(kit.ui, 1.3F, kit.theme.dim);
			setClickable(true);
		}

		public void setSelected(int index)
		{
			selected = index;
			invalidate();
		}

		public void setNote(int index, String s)
		{
			// Writes into the array handed to the constructor, since the field holds that same
			// array.
			notes[index] = s;
			invalidate();
		}

		public void setListener(IndexListener l)
		{
			listener = l;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Width comes from the parent spec with a zero minimum; height is fixed at CARD_H.
			setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), kit.px(DsMetrics.CARD_H));
		}

		private float cardWidth()
		{
			float gap = kit.px(DsMetrics.CARD_GAP);
			// Cards share the width left after the gaps; a 300px view with 3 cards and a 10px gap
			// gives (300 - 20) / 3 ≈ 93.3px each.
			return (getWidth() - (names.length - 1) * gap) / names.length;
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			float gap = kit.px(DsMetrics.CARD_GAP);
			float cw = cardWidth();
			float pad = kit.px(DsMetrics.CARD_PAD);
			float vpad = kit.px(1.0F);
			for(int i = 0; i < names.length; i++)
			{
				boolean on = i == selected;
				float x = i * (cw + gap);
				fill.setColor(on ? t.surface2 : t.surface);
				c.drawRoundRect(x, 0, x + cw, getHeight(), kit.px(t.rMd), kit.px(t.rMd), fill);
				float icon = kit.px(2.4F);
				kit.drawIcon(c, icons[i], on ? t.accent : t.dim, x + pad + icon / 2.0F, vpad + icon / 2.0F, icon);
				// The size is reset before each DsKit.fit so every card's name is fitted from the
				// same base size, not from the previous card's result.
				name.setTextSize(kit.cq * 1.5F);
				DsKit.fit(name, names[i], cw - pad * 2);
				name.setTextAlign(Paint.Align.LEFT);
				// The name's center sits below the icon by CARD_NAME_GAP plus CARD_NAME_MID; the
				// note line below stacks further offsets on the same origin.
				c.drawText(names[i], x + pad, DsKit.baseline(name, vpad + icon + kit.px(DsMetrics.CARD_NAME_GAP) + kit.px(DsMetrics.CARD_NAME_MID)), name);
				note.setTextSize(kit.cq * 1.3F);
				DsKit.fit(note, notes[i], cw - pad * 2);
				c.drawText(notes[i], x + pad, DsKit.baseline(note, vpad + icon + kit.px(DsMetrics.CARD_NAME_GAP)
						+ kit.px(DsMetrics.CARD_NOTE_OFF) + kit.px(0.3F) + kit.px(DsMetrics.CARD_NOTE_MID)), note);
				if(on)
				{
					float d = kit.px(2.0F);
					// The check circle is placed CARD_CHECK_INSET from the card's top-right
					// corner.
					float cx = x + cw - kit.px(DsMetrics.CARD_CHECK_INSET) - d / 2.0F;
					float cy = kit.px(DsMetrics.CARD_CHECK_INSET) + d / 2.0F;
					fill.setColor(t.accent);
					c.drawCircle(cx, cy, d / 2.0F, fill);
					kit.drawIcon(c, "check", t.accentFg, cx, cy, d * 0.62F);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			if(e.getActionMasked() == MotionEvent.ACTION_UP && listener != null)
			{
				// Index is x divided by the card-plus-gap stride, so a tap in a gap counts for the
				// card on its left; with a 103.3px stride, x=150 gives 1.
				int i = (int)(e.getX() / (cardWidth() + kit.px(DsMetrics.CARD_GAP)));
				performClick();
				// Clamping maps taps past the last card, or at negative x, onto a valid index.
				listener.picked(Math.max(0, Math.min(names.length - 1, i)));
			}
			return super.onTouchEvent(e);
		}
	}

	/** Themed horizontal seek bar: rounded track filled to the progress +
	 * round thumb, touch-draggable like a SeekBar. The listener fires on
	 * user changes only (like a SeekBar). */
	public static final class SliderBar extends Base
	{
		/** User-driven progress changes (never programmatic ones via
		 * {@link #setProgress}). */
		public interface Listener
		{
			void changed(int progress, boolean fromUser);
		}

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * setMax keeps this at least 1, so the progress / max division in onDraw never divides by
		 * zero.
		 */
		private int max = 100;
		private int progress;
		private Listener listener;

		public SliderBar(DsKit kit)
		{
			super(kit);
			setClickable(true);
		}

		public void setMax(int m)
		{
			max = Math.max(1, m);
			invalidate();
		}

		public void setProgress(int p)
		{
			// Clamped to 0..max and, unlike a drag, never reported to the listener.
			progress = Math.max(0, Math.min(max, p));
			invalidate();
		}

		public void setListener(Listener l)
		{
			listener = l;
		}

		private float inset()
		{
			// Half of SLIDER_INSET is left free on each side of the track.
			return kit.px(DsMetrics.SLIDER_INSET) / 2.0F;
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			float pad = inset();
			float w = getWidth() - pad * 2;
			float cy = getHeight() / 2.0F;
			float h = kit.px(DsMetrics.SLIDER_TRACK);
			paint.setColor(t.surface2);
			c.drawRoundRect(pad, cy - h / 2, pad + w, cy + h / 2, h, h, paint);
			// Thumb x is linear in progress; with pad 5, w 200 and progress 25 of 100 it lands at
			// 5 + 50 = 55.
			float x = pad + w * progress / max;
			paint.setColor(t.accent);
			// The filled part is at least one track height long so its rounded ends still draw at
			// zero progress.
			c.drawRoundRect(pad, cy - h / 2, Math.max(pad + h, x), cy + h / 2, h, h, paint);
			paint.setColor(t.fg);
			c.drawCircle(x, cy, kit.px(DsMetrics.SLIDER_KNOB), paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			switch(e.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					// Stops a scrolling parent from intercepting the drag; the missing break lets
					// ACTION_DOWN fall through and also set progress.
					getParent().requestDisallowInterceptTouchEvent(true);
				case MotionEvent.ACTION_MOVE:
					float pad = inset();
					float w = Math.max(1, getWidth() - 2 * pad);
					// The x offset past the inset becomes a 0..1 fraction, clamped, then scaled;
					// width 210 with pad 5 gives w 200, and x=105 yields 50 of 100.
					int p = Math.round(max * Math.max(0, Math.min(1, (e.getX() - pad) / w)));
					if(p != progress)
					{
						progress = p;
						invalidate();
						// Fires only when the rounded value actually changes, so small moves
						// within one step stay silent.
						if(listener != null) listener.changed(p, true);
					}
					return true;
				// Every other action is consumed too, so the rest of the gesture keeps coming to
				// this view.
				default:
					return true;
			}
		}
	}

	/** Closed select drawn as a themed plate: the current value + a
	 * chevron. */
	public static final class Select extends Base
	{
		private final Paint text;
		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Empty until setValue, so measuring and drawing work before a value is set.
		 */
		private String value = "";

		public Select(DsKit kit)
		{
			super(kit);
			text = kit.textPaint(kit.ui, 1.5F, kit.theme.fg);
		}

		public void setValue(String v)
		{
			value = v;
			requestLayout();
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Padding on both sides, the value text, a gap and a 2-unit chevron, raised to
			// SELECT_MIN_W; height is the touch size.
			float need = kit.px(DsMetrics.SELECT_PAD) * 2 + text.measureText(value) + kit.px(DsMetrics.SELECT_GAP) + kit.px(2.0F);
			setMeasuredDimension(Math.round(Math.max(kit.px(DsMetrics.SELECT_MIN_W), need)), kit.touch());
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			RectF r = plate(0, getWidth(), kit.px(DsMetrics.SELECT_H));
			fill.setColor(t.surface);
			c.drawRoundRect(r, kit.px(t.rMd), kit.px(t.rMd), fill);
			text.setTextAlign(Paint.Align.LEFT);
			c.drawText(value, r.left + kit.px(DsMetrics.SELECT_PAD), DsKit.baseline(text, r.centerY()), text);
			// The chevron is centered 2 units wide just inside the right padding.
			kit.drawIcon(c, "chev", t.dim, r.right - kit.px(DsMetrics.SELECT_PAD) - kit.px(2.0F) / 2.0F, r.centerY(), kit.px(2.0F));
		}
	}

	/** Shared base: no platform focus highlight (the focus look is painted
	 * per control) plus vertically-centered plate geometry. */
	private static abstract class Base extends View
	{
		/**
		 * Shared with every subclass for sizes, paints, icons and theme colors.
		 */
		public final DsKit kit;

		public Base(DsKit kit)
		{
			super(kit.context);
			this.kit = kit;
			// Each control paints its own focus look, so the platform highlight would draw a
			// second one.
			setDefaultFocusHighlightEnabled(false);
		}

		public RectF plate(float x, float w, float h)
		{
			// Top puts the plate's center at the view's center; a plate taller than the view gets
			// a negative top and is clipped.
			float top = (getHeight() - h) / 2.0F;
			return new RectF(x, top, x + w, top + h);
		}
	}
}
