/*
 * Shows a movable box of live frame statistics over the game and refreshes it every half second on
 * the main thread while the stored mode is not off. applyPreference reads the clamped mode,
 * restarts the single poll chain and restores the saved position. Each poll rebuilds the text
 * lines, resizes the view to fit them and asks for a redraw. A touch that moves far enough drags
 * the box and saves its position, while a short tap flips the stored mode between simple and full
 * and reapplies it.
 */
package io.github.obleno.cod2recomp;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import io.github.obleno.cod2recomp.ui.Gfx;

import java.util.Locale;

/** Draggable live HUD (off/basic/detailed); a tap switches between basic and detailed. */
final class FpsCounter extends View {
    private static final int POLL_MS = 500;

    private final HomeUi ui;
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper so update, resizing and redraws all run on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String driver;
    /**
     * Starts with one empty line so measuring and drawing work before the first poll.
     */
    private String[] lines = {""};
    private int mode;
    /**
     * downX/downY hold the raw touch point at press and startX/startY the view position then; a
     * drag adds the finger offset to the start position.
     */
    private float downX, downY, startX, startY;
    private boolean dragging;

    FpsCounter(HomeUi ui, SharedPreferences prefs) {
        super(ui.activity);
        this.ui = ui;
        this.prefs = prefs;
        // Uses SOC_MODEL when it is non-null and non-empty, otherwise Build.HARDWARE; the value is
        // read once.
        String model = (Build.SOC_MODEL != null && !Build.SOC_MODEL.isEmpty())
                ? Build.SOC_MODEL : Build.HARDWARE;
        driver = model;
        setVisibility(GONE);
    }

    /** Reload the HUD mode from prefs and start/stop polling. */
    void applyPreference() {
        // Clamps the stored int into off..full, so an out-of-range value falls to the nearest end.
        mode = Math.max(Gfx.COUNTER_OFF,
                Math.min(Gfx.COUNTER_FULL, prefs.getInt("fps_counter", Gfx.COUNTER_OFF)));
        // Removing any pending poll before posting again keeps one poll chain when this runs
        // repeatedly, as after every tap.
        h.removeCallbacks(poll);
        setVisibility(mode == Gfx.COUNTER_OFF ? GONE : VISIBLE);
        if (mode != Gfx.COUNTER_OFF) {
            update();
            h.postDelayed(poll, POLL_MS);
            placeFromPrefs();
        }
    }

    void stop() { h.removeCallbacks(poll); }

    private void placeFromPrefs() {
        // Deferred with post so the size just set by update can apply before the position is
        // clamped against it.
        post(() -> {
            View parent = (View) getParent();
            if (parent == null) return;
            // Positions are stored as fractions of the parent size, with -1 meaning none saved.
            // For example, rx 0.9 with parent width 2000 and view width 300 gives 1800, clamped to
            // 1700.
            float rx = prefs.getFloat("counter_x", -1f);
            float ry = prefs.getFloat("counter_y", -1f);
            float margin = ui.u * 1.2f;
            setX(rx < 0 ? margin
                    : Math.max(0, Math.min(parent.getWidth() - getWidth(), rx * parent.getWidth())));
            setY(ry < 0 ? margin
                    : Math.max(0, Math.min(parent.getHeight() - getHeight(), ry * parent.getHeight())));
        });
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            update();
            // The chain ends once the mode is off; stop() removes a pending run.
            if (mode != Gfx.COUNTER_OFF) h.postDelayed(this, POLL_MS);
        }
    };

    private void update() {
        float[] s = GameActivity.stats();
        android.content.Context ctx = getContext();
        // A null result, when the native call is unavailable, shows "-- fps" and blanks the detail
        // lines that use stats.
        String head = s == null ? "-- fps"
                : String.format(Locale.US, "%d fps  %.1f ms", Math.round(s[0]), s[1]);
        if (mode == Gfx.COUNTER_SIMPLE) {
            lines = new String[]{head};
        } else {
            // Detailed view: resolution, memory, GPU timings, driver and battery.
            android.app.ActivityManager am =
                    (android.app.ActivityManager) ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            if (am != null) am.getMemoryInfo(mi);
            // getPss reports kilobytes, so dividing by 1048576 gives gigabytes, matching availMem
            // bytes divided by 2^30.
            double procMem = android.os.Debug.getPss() / 1048576.0;
            // A null receiver only reads the last sticky battery broadcast. Temperature arrives in
            // tenths of a degree, so 347 becomes 34.
            android.content.Intent batt = ctx.registerReceiver(null,
                    new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            int tempC = batt == null ? 0 : batt.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
            int level = batt == null ? 0 : batt.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0);
            String res = s == null ? "" : String.format(Locale.US, "%d×%d → %d×%d",
                    Math.round(s[5]), Math.round(s[6]), Math.round(s[7]), Math.round(s[8]));
            String mid = s == null ? "" : ctx.getString(R.string.counter_gpu, s[3], s[2]);
            String post = s == null ? "" : "  " + ctx.getString(R.string.counter_post, s[4]);
            // The post-processing time is appended only when it is at least 0.05.
            lines = new String[]{
                    head,
                    res,
                    ctx.getString(R.string.counter_ram, procMem, mi.availMem / 1073741824.0),
                    mid + (s == null || s[4] < 0.05f ? "" : post),
                    ctx.getString(R.string.counter_driver, driver),
                    ctx.getString(R.string.counter_battery, tempC, level),
            };
        }
        measureAndInvalidate();
    }

    private float lineH() { return ui.u * 1.55f; }

    private void measureAndInvalidate() {
        p.setTypeface(ui.display);
        p.setTextSize(ui.u * 1.35f);
        float w = 0;
        for (int i = 0; i < lines.length; i++) {
            // The width is that of the widest line, measured at the same sizes onDraw uses: 1.7
            // units for the headline and 1.25 for the rest.
            p.setTextSize(ui.u * (i == 0 ? 1.7f : 1.25f));
            w = Math.max(w, p.measureText(lines[i]));
        }
        int nw = Math.round(ui.u * 1.8f + w);
        // With u=10 and six lines: 15.5*6 + 14 + 4 = 111 pixels tall. The 0.4-unit gap exists only
        // when a headline is followed by more lines.
        int nh = Math.round(lineH() * lines.length + ui.u * 1.4f
                + (lines.length > 1 ? ui.u * 0.4f : 0));
        // Layout params are replaced only when the size changes, so a steady display avoids a
        // relayout every poll.
        if (getLayoutParams() == null || getLayoutParams().width != nw
                || getLayoutParams().height != nh) {
            setLayoutParams(new FrameLayout.LayoutParams(nw, nh));
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        box.setStyle(Paint.Style.FILL);
        box.setColor(0xB8000000);
        float r = ui.u * 0.35f;
        c.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, box);
        box.setStyle(Paint.Style.STROKE);
        box.setStrokeWidth(Math.max(1.5f, ui.u * 0.1f));
        box.setColor(0x80FFFFFF);
        c.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, box);
        p.setTypeface(ui.display);
        float y = ui.u * 0.7f;
        for (int i = 0; i < lines.length; i++) {
            p.setTextSize(ui.u * (i == 0 ? 1.7f : 1.25f));
            p.setColor(i == 0 ? 0xFFDCC38F : 0xFFEDEBE4);
            // The first baseline sits 0.85 of a line below the 0.7-unit top padding; each later
            // line advances a full line.
            y += lineH() * (i == 0 ? 0.85f : 1f);
            c.drawText(lines[i], ui.u * 0.9f, y, p);
            if (i == 0 && lines.length > 1) y += ui.u * 0.4f;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        View parent = (View) getParent();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX(); downY = e.getRawY();
                startX = getX(); startY = getY(); dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                // Movement under 1.2 units stays a tap, so small finger jitter does not start a
                // drag.
                if (!dragging && Math.hypot(dx, dy) > ui.u * 1.2f) dragging = true;
                if (dragging && parent != null) {
                    setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), startX + dx)));
                    setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), startY + dy)));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging && parent != null) {
                    prefs.edit().putFloat("counter_x", getX() / parent.getWidth())
                            .putFloat("counter_y", getY() / parent.getHeight()).apply();
                } else {
                    // A tap sets full to simple and any other mode to full; applyPreference then
                    // reloads it and restarts polling.
                    prefs.edit().putInt("fps_counter",
                            mode == Gfx.COUNTER_FULL ? Gfx.COUNTER_SIMPLE : Gfx.COUNTER_FULL).apply();
                    applyPreference();
                }
                return true;
        }
        return true;
    }
}
