/*
 * Supplies the shared building blocks of the launcher home screen: colors, text views, layout
 * params, a progress bar, polygon drawables, pad hint rows, menu buttons and a background overlay.
 * Every size is expressed in a unit u taken from the screen size, so the layout scales with the
 * display; px turns units into pixels and at positions views in a FrameLayout by unit coordinates.
 * The inner non-static classes read u, activity and the typefaces from their enclosing instance,
 * so they need a HomeUi to exist. LightDrawable is static and depends only on its bounds.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class HomeUi {
    final Activity activity;
    final Typeface display;
    final Typeface ui;
    /**
     * Pixels per layout unit, fixed in the constructor; every margin, text size and stroke width
     * derives from it.
     */
    final float u;

    static final int TEXT = 0xFFEDEBE4;
    static final int TEXT_MUTED = 0xFFA9A596;
    static final int TEXT_ON_PICK = 0xFF14110A;
    static final int PICK_TOP = 0xFFE8D3A2;
    static final int PICK_BOTTOM = 0xFFB89C62;
    static final int PICK = 0xFFDCC38F;
    static final int HOVER = 0xFFDCC38F;
    static final int ACCENT = 0xFFDCC38F;
    static final int READY = 0xFFBFD58B;
    static final int MISSING = 0xFFE59A55;
    static final int GROUND = 0xFF000000;
    static final int PANEL = 0xFF0B0B0B;
    static final int ARROW = 0xFF3A2A00;
    static final int BUTTON_TOP = 0xFF16397A;
    static final int BUTTON_BOTTOM = 0xFF0A1D44;
    static final int BUTTON = 0xFF0F2A5E;
    static final int BORDER = 0x66FFFFFF;
    static final int PLATE_TOP = 0xC0000000;
    static final int PLATE_BOTTOM = 0xC0000000;
    static final int PLATE = 0xC0000000;

    /** The band heights of LightDrawable, where its divider lines run. */
    static final float BAND_TOP = 0.135f;
    static final float BAND_BOTTOM = 0.865f;
    /**
     * Horizontal position, as a fraction of width, of the vertical divider that LightDrawable
     * draws.
     */
    static final float COLUMN_X = 0.56f;
    /**
     * Octagon outline as x,y pairs in 0..1 of the bounds, clockwise from the top left; corners are
     * cut by 2% of the width and 7% of the height.
     */
    static final float[] PLATE_SHAPE = {
            0.02f, 0.00f,  0.98f, 0.00f,  1.00f, 0.07f,  1.00f, 0.93f,
            0.98f, 1.00f,  0.02f, 1.00f,  0.00f, 0.93f,  0.00f, 0.07f,
    };
    /**
     * Same octagon with deeper cuts, 3% of the width and 22% of the height, which gives a bevelled
     * button look.
     */
    static final float[] BUTTON_SHAPE = {
            0.03f, 0.00f,  0.97f, 0.00f,  1.00f, 0.22f,  1.00f, 0.78f,
            0.97f, 1.00f,  0.03f, 1.00f,  0.00f, 0.78f,  0.00f, 0.22f,
    };

    HomeUi(Activity activity) {
        this.activity = activity;
        this.display = serif(activity, 600);
        this.ui = serif(activity, 500);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float longSide = Math.max(dm.widthPixels, dm.heightPixels);
        float shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // u is 1% of the long side, capped at the value a 19.5:9 screen with this short side would
        // give. For 2400x1080 that is min(24, 23.4) = 23.4, so wider screens are limited by their
        // height; for 1920x1080 it is min(19.2, 23.4) = 19.2.
        this.u = Math.min(longSide / 100f, 19.5f * shortSide / 9f / 100f);
    }

    private static Typeface serif(Activity act, int weight) {
        try {
            return new Typeface.Builder(act.getAssets(), "fonts/ebgaramond_var.ttf")
                    .setFontVariationSettings("'wght' " + weight).build();
        } catch (RuntimeException e) {
            return Typeface.SERIF;
        }
    }

    int px(float units) {
        // Rounds to the nearest pixel: with u = 23.4, px(1.7f) = round(39.78) = 40.
        return Math.round(u * units);
    }

    /**
     * A negative width or height is passed through unscaled, so MATCH_PARENT (-1) and WRAP_CONTENT
     * (-2) can be given; positive sizes and both margins are in units from the top left.
     */
    FrameLayout.LayoutParams at(float ux, float uy, float uw, float uh) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                uw < 0 ? (int) uw : px(uw), uh < 0 ? (int) uh : px(uh), Gravity.TOP | Gravity.START);
        lp.leftMargin = px(ux);
        lp.topMargin = px(uy);
        return lp;
    }

    TextView text(String label, float unitSize, int color, Typeface tf) {
        TextView t = new TextView(activity);
        t.setText(label);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, u * unitSize);
        t.setTextColor(color);
        t.setTypeface(tf);
        t.setIncludeFontPadding(false);
        // The shadow blur and offset scale with u, so text looks the same on every display size.
        t.setShadowLayer(u * 0.3f, 0f, u * 0.1f, 0xAA000000);
        return t;
    }

    final class ProgressLine extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A negative value hides the bar; 0..1 is the filled fraction.
         */
        float value = -1f;

        ProgressLine() {
            super(activity);
        }

        void set(float progress) {
            this.value = progress;
            setVisibility(progress < 0f ? GONE : VISIBLE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = getHeight();
            float radius = h / 2f;
            paint.setColor(0x66000000);
            canvas.drawRoundRect(0, 0, getWidth(), h, radius, radius, paint);
            paint.setShader(new android.graphics.LinearGradient(
                    0, 0, 0, h, PICK_TOP, PICK_BOTTOM, Shader.TileMode.CLAMP));
            // The fill is capped at the full width and never narrower than h, so it is at least a
            // circle. With width 400 and h 10, value 0.5 fills 200, and 0 fills 10.
            canvas.drawRoundRect(0, 0, Math.max(h, getWidth() * Math.min(1f, value)), h, radius, radius, paint);
            // Clears the shader so the next draw's background track uses the plain color.
            paint.setShader(null);
        }
    }

    Drawable plate() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xC8000000);
        gd.setStroke(Math.max(1, Math.round(u * 0.08f)), BORDER);
        return gd;
    }

    final class ShapeDrawable extends Drawable {
        private final float[] shape;
        /**
         * Colors of the vertical gradient and of the rim stroke; a rim of 0 draws no rim.
         */
        private final int top, mid, bottom, rim;
        private final boolean shadow;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();

        ShapeDrawable(float[] shape, int top, int mid, int bottom, int rim, boolean shadow) {
            this.shape = shape;
            this.top = top;
            this.mid = mid;
            this.bottom = bottom;
            this.rim = rim;
            this.shadow = shadow;
        }

        /**
         * Rebuilds the single shared path from the shape fractions scaled to r and shifted by
         * dx,dy. Each call overwrites the previous outline, so drawing has to happen before the
         * next call.
         */
        private void outline(android.graphics.Rect r, float dx, float dy) {
            path.reset();
            for (int i = 0; i < shape.length; i += 2) {
                float x = r.left + shape[i] * r.width() + dx;
                float y = r.top + shape[i + 1] * r.height() + dy;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect r = getBounds();
            paint.setStyle(Paint.Style.FILL);
            if (shadow) {
                // The shadow is the same outline moved down by 0.45u and drawn first, so the body
                // covers all of it but the lower edge.
                outline(r, 0, u * 0.45f);
                paint.setShader(null);
                paint.setColor(0x88000000);
                canvas.drawPath(path, paint);
            }
            outline(r, 0, 0);
            paint.setShader(new android.graphics.LinearGradient(
                    0, r.top, 0, r.bottom,
                    new int[]{top, mid, bottom}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            if (rim != 0) {
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(u * 0.3f);
                paint.setColor(rim);
                canvas.save();
                // Clipping to the outline keeps only the inner half of the stroke, so the rim
                // stays inside the shape and shows about 0.15u wide.
                canvas.clipPath(path);
                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }

        /**
         * Alpha and color filters are ignored; these drawables always paint their own colors.
         */
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter f) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    View padHint(String letter, String label, int disc) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView letterBadge = text(letter, 0.95f, 0xFFFFFFFF, ui);
        letterBadge.setGravity(Gravity.CENTER);
        // text() adds a drop shadow, which is cleared here for the badge letter.
        letterBadge.setShadowLayer(0f, 0f, 0f, 0);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(disc);
        letterBadge.setBackground(gd);
        // The badge is a fixed 1.7u square, so the oval background is a circle.
        row.addView(letterBadge, new LinearLayout.LayoutParams(px(1.7f), px(1.7f)));
        TextView word = text(label, 1.05f, TEXT, ui);
        word.setPadding(px(0.4f), 0, px(1.2f), 0);
        row.addView(word);
        return row;
    }

    final class MenuButton extends View {
        private final String label, hint;
        /**
         * When true, only the label is drawn, centered horizontally, and the hint is skipped.
         */
        boolean centered;
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on;

        MenuButton(String label, String hint) {
            super(activity);
            this.label = label;
            this.hint = hint;
            setClickable(true);
            setFocusable(false);
        }

        void setOn(boolean v) {
            on = v;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float cy = h / 2f;
            float pad = u * 0.9f;
            // The selected state adds a highlight that fades left to right and a left accent bar
            // at least 2px wide.
            if (on) {
                fill.setShader(new android.graphics.LinearGradient(
                        0, 0, w, 0, 0x38DCC38F, 0x00DCC38F, Shader.TileMode.CLAMP));
                canvas.drawRect(0, h * 0.08f, w, h * 0.92f, fill);
                fill.setShader(null);
                fill.setColor(ACCENT);
                canvas.drawRect(0, h * 0.12f, Math.max(2f, u * 0.14f), h * 0.88f, fill);
            }
            text.setTypeface(display);
            text.setTextSize(u * 2.35f);
            text.setColor(on ? ACCENT : TEXT);
            text.setShadowLayer(u * 0.35f, 0f, u * 0.12f, 0xE0000000);
            // The ascent is negative, so subtracting the mean of ascent and descent from cy
            // centers the glyph box vertically.
            float baseline = cy - (text.descent() + text.ascent()) / 2f;
            if (centered) {
                canvas.drawText(label, (w - text.measureText(label)) / 2f, baseline, text);
                return;
            }
            canvas.drawText(label, pad, baseline, text);
            if (!hint.isEmpty()) {
                // The hint starts 0.6u after the label and shares its baseline, at about half the
                // size.
                float hx = pad + text.measureText(label) + u * 0.6f;
                // These paint changes do not carry over, because typeface, size and color are set
                // again at the start of each draw.
                text.setTypeface(ui);
                text.setTextSize(u * 1.2f);
                text.setColor(TEXT_MUTED);
                canvas.drawText(hint, hx, baseline, text);
            }
        }
    }

    /** darkens the background with side fades, top and bottom bands and thin divider lines. */
    static final class LightDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect r = getBounds();
            // Layers in order: a light tint, a right fade that darkens from 38% to 62% of the
            // width, a left-edge fade over 16%, the bands, then the divider lines on top.
            float W = r.width(), H = r.height();
            paint.setShader(null);
            paint.setColor(0x30000000);
            canvas.drawRect(r, paint);
            paint.setShader(new android.graphics.LinearGradient(
                    W * 0.38f, 0, W * 0.62f, 0, 0x00000000, 0xB4000000, Shader.TileMode.CLAMP));
            canvas.drawRect(W * 0.38f, 0, W, H, paint);
            paint.setShader(new android.graphics.LinearGradient(
                    0, 0, W * 0.16f, 0, 0x70000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, W * 0.16f, H, paint);
            paint.setShader(null);
            paint.setColor(0xC0000000);
            canvas.drawRect(0, 0, W, H * BAND_TOP, paint);
            paint.setColor(0xD0000000);
            canvas.drawRect(0, H * BAND_BOTTOM, W, H, paint);
            // Divider thickness is 0.28% of the height with a minimum of 1.5px; for H = 1080 that
            // is about 3px.
            float line = Math.max(1.5f, H * 0.0028f);
            paint.setColor(0xD8FFFFFF);
            canvas.drawRect(0, H * BAND_TOP - line / 2f, W, H * BAND_TOP + line / 2f, paint);
            canvas.drawRect(0, H * BAND_BOTTOM - line / 2f, W, H * BAND_BOTTOM + line / 2f, paint);
            paint.setColor(0xA0FFFFFF);
            float cx = W * HomeUi.COLUMN_X;
            // The vertical divider spans 17% to 83% of the height, so it stops short of the bands.
            canvas.drawRect(cx - line / 2f, H * 0.17f, cx + line / 2f, H * 0.83f, paint);
        }

        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter f) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    Bitmap loadAsset(String path) {
        try (InputStream in = activity.getAssets().open(path)) {
            // Returns null both when the asset cannot be opened and when its data cannot be
            // decoded.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
