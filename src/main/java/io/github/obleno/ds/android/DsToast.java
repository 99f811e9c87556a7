package io.github.obleno.ds.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.github.obleno.ds.core.DsMetrics;

/**
 * An in-app toast built from a {@link DsNotice}. One at a time, non-blocking,
 * auto-dismissing.
 */
public final class DsToast {
    private static final String TAG = "ds_toast";

    private DsToast() {
    }

    public static void show(Activity a, int kind, String message) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // With no content view, nothing is shown.
        if (content == null) return;
        DsKit kit = Ds.kit(a);
        View old = content.findViewWithTag(TAG); // one at a time
        if (old != null) {
            // Cancelling drops the old toast's pending end actions, so only the explicit removal
            // here takes it out.
            old.animate().cancel();
            content.removeView(old);
        }
        DsNotice n = new DsNotice(kit);
        n.setTag(TAG);
        n.set(kind, message, null); // body hidden: a toast is one line
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = kit.px(DsMetrics.TOAST_BOTTOM);
        n.setClickable(false); // never intercept touches meant for the app below
        n.setAlpha(0f);
        content.addView(n, lp);
        // Fades in over 150 ms, holds 1800 ms (3200 ms for ERROR), fades out over 300 ms, then
        // removes itself.
        n.animate().alpha(1f).setDuration(150).withEndAction(() ->
                n.animate().alpha(0f)
                        .setStartDelay(kind == DsNotice.ERROR ? 3200L : 1800L)
                        .setDuration(300)
                        .withEndAction(() -> content.removeView(n)).start()
        ).start();
    }

    public static void info(Activity a, String message) {
        show(a, DsNotice.INFO, message);
    }
}
