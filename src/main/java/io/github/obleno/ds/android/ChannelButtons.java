package io.github.obleno.ds.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.ImageVerifier;
import io.github.obleno.ds.core.LinkSpec;
import io.github.obleno.ds.core.LinksClient;
import io.github.obleno.ds.core.LinksConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A label pill over a row of channel-icon buttons, one button per
 * {@link LinkSpec}, in snapshot order.
 * <p>
 * Image fallback: a decodable image from the snapshot wins; an absent or
 * undecodable image falls back to {@link Fallback#image(String)} looked up
 * by link id. The decision is made at apply time.
 * <p>
 * The buttons themselves are not focusable: the screen marks the
 * highlighted button with {@link #setFocused} and opens it with
 * {@link #activate}. A touch tap opens a button directly.
 */
public final class ChannelButtons extends LinearLayout
{
	/** The embedded image for a link id, or null for no image. Called at
	 * most once per link id. */
	public interface Fallback
	{
		Bitmap image(String id);
	}

	private final DsKit kit;
	private final Activity activity;
	private final BooleanSupplier confirm;
	private final Fallback fallback;
	private final List<Button> buttons = new ArrayList<>();
	/** Embedded images by link id, misses included; apply() runs on every snapshot push. */
	private final Map<String, Bitmap> fallbackCache = new HashMap<String, Bitmap>();
	private final LinearLayout row;

	private int focused = -1;

	/**
	 * The snapshot is applied once here, so the row already holds its buttons when the constructor
	 * returns.
	 */
	public ChannelButtons(Activity activity, DsKit kit, String label, LinksClient.Snapshot initial, Fallback fallback, BooleanSupplier confirm)
	{
		super(activity);
		this.activity = activity;
		this.kit = kit;
		this.fallback = fallback;
		this.confirm = confirm;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.END);

		LinearLayout pill = DsHome.pill(kit, kit.theme.rMd);
		TextView text = DsHome.label(kit, label, 1.30F, kit.theme.fg, true);
		pill.addView(text);
		addView(pill, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		row = new LinearLayout(activity);
		row.setGravity(Gravity.END);
		LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLp.topMargin = kit.sp(DsMetrics.CHANNEL_LABEL_GAP);
		addView(row, rowLp);

		apply(initial);
	}

	/** Rebuild from a snapshot push; keeps the focused index while it is still in range. */
	public void apply(LinksClient.Snapshot s)
	{
		int was = focused;
		row.removeAllViews();
		buttons.clear();
		for(LinkSpec l : s.links)
		{
			Bitmap b = null;
			byte[] data = s.images.get(l.id);
			// An image that is over size, of an unlisted type or fails to decode comes back null
			// and falls through to the embedded lookup, the same as an absent one.
			if(data != null) b = ImageDecoder.decode(data);
			if(b == null) b = embedded(l.id);
			Button btn = new Button(l, b);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The margin goes only between buttons, so the first button sits flush and n buttons
			// get n-1 gaps.
			if(!buttons.isEmpty()) lp.leftMargin = kit.sp(DsMetrics.CHANNEL_GAP);
			row.addView(btn, lp);
			buttons.add(btn);
		}
		// A kept index is re-clamped against the new count. For example, focus on index 3 followed
		// by a snapshot with two links clears the focus to -1. A still-valid index stays on the
		// same position, even if a different link now sits there.
		setFocused(was < buttons.size() ? was : -1);
	}

	/** Embedded image by link id, cached; a null fallback (or one that
	 * returns null) leaves the button without an image, and the miss is
	 * cached too so the fallback is not asked again. */
	private Bitmap embedded(String id)
	{
		// The check uses containsKey because a miss is stored as null, and get() alone could not
		// tell it from an id never asked. Each id reaches the fallback at most once for the life
		// of this view, across every snapshot push.
		if(!fallbackCache.containsKey(id)) fallbackCache.put(id, fallback == null ? null : fallback.image(id));
		return fallbackCache.get(id);
	}

	public int count()
	{
		return buttons.size();
	}

	public int focused()
	{
		return focused;
	}

	/** Paints the focus ring on the button at {@code index}; an index out
	 * of range (e.g. -1) clears it. */
	public void setFocused(int index)
	{
		focused = index >= 0 && index < buttons.size() ? index : -1;
		for(int i = 0; i < buttons.size(); i++)
		{
			buttons.get(i).on = i == focused;
			buttons.get(i).invalidate();
		}
	}

	/** Opens the focused link; false when no button is focused. */
	public boolean activate()
	{
		if(focused < 0) return false;
		// The confirm flag is read at open time rather than at construction, so later changes to
		// it take effect.
		LinkOpener.open(activity, buttons.get(focused).link, confirm.getAsBoolean());
		return true;
	}

	public LinkSpec link(int index)
	{
		return buttons.get(index).link;
	}

	/** One channel button: a rounded plate with the image inset and
	 * corner-clipped, the focus ring drawn inside the plate's edge when
	 * {@code on}, and its link behind a tap. */
	private final class Button extends View
	{
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF plate = new RectF();
		private final Path clip = new Path();
		final LinkSpec link;
		Bitmap bitmap;
		boolean on;

		Button(LinkSpec link, Bitmap bitmap)
		{
			super(kit.context);
			this.link = link;
			this.bitmap = bitmap;
			setClickable(true);
			// Not focusable, so platform DPAD focus never lands here. The ring comes only from
			// setFocused.
			setFocusable(false);
			setDefaultFocusHighlightEnabled(false);
			setContentDescription(link.name);
			setOnClickListener(v -> LinkOpener.open(activity, link, confirm.getAsBoolean()));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int side = kit.hit(DsSize.L);
			setMeasuredDimension(side, side);
		}

		@Override
		protected void onDraw(Canvas c)
		{
			GameTheme t = kit.theme;
			float side = kit.px(DsSize.L.h);
			float left = (getWidth() - side) / 2;
			float top = (getHeight() - side) / 2;
			float r = kit.radius(DsSize.L);
			plate.set(left, top, left + side, top + side);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(GameTheme.withAlpha(t.surface, DsMetrics.SURFACE_ALPHA));
			c.drawRoundRect(plate, r, r, paint);
			if(bitmap != null)
			{
				float inset = kit.px(DsMetrics.CHANNEL_INSET);
				RectF img = new RectF(plate.left + inset, plate.top + inset, plate.right - inset, plate.bottom - inset);
				// The image corners follow the plate's corners pulled in by the inset. The radius
				// is clamped at 0 so a large inset cannot give a negative radius.
				float ir = Math.max(0, r - inset);
				// Save and restore scope the clip to the image, so the focus ring drawn after it
				// is not clipped.
				c.save();
				clip.reset();
				clip.addRoundRect(img, ir, ir, Path.Direction.CW);
				c.clipPath(clip);
				c.drawBitmap(bitmap, null, img, paint);
				c.restore();
			}
			if(on)
			{
				float s = Math.max(2, kit.cq * DsMetrics.FOCUS_RING);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(s);
				paint.setColor(t.focus);
				// The stroke is centred on its path, so insetting by half the width keeps the
				// whole ring inside the plate. The width never drops below 2 px.
				c.drawRoundRect(plate.left + s / 2, plate.top + s / 2, plate.right - s / 2, plate.bottom - s / 2, r, r, paint);
			}
		}
	}

	/** Decodes only images within 512px per edge whose type is in
	 * {@link LinksConfig#IMAGE_TYPES}; anything else yields null. */
	static final class ImageDecoder
	{
		private ImageDecoder()
		{
		}

		static Bitmap decode(byte[] data)
		{
			try
			{
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Reading only the bounds first lets an oversized or unlisted image be rejected
				// before any pixel memory is allocated.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, o);
				if(o.outWidth < 1 || o.outHeight < 1 || o.outWidth > ImageVerifier.MAX_DIMENSION || o.outHeight > ImageVerifier.MAX_DIMENSION) return null;
				if(o.outMimeType == null || !Arrays.asList(LinksConfig.IMAGE_TYPES).contains(o.outMimeType)) return null;
				o.inJustDecodeBounds = false;
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
				return BitmapFactory.decodeByteArray(data, 0, data.length, o);
			}
			catch(RuntimeException | OutOfMemoryError e)
			{
				return null;
			}
		}
	}
}
