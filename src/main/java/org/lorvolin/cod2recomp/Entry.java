/*
 * Hooks activity lifecycles at app startup so that each time the launcher activity resumes it is
 * passed to s.g and, once per process, a long toast is scheduled. The pending runnable is kept in
 * pendingToast so a repeat resume cannot queue a second one and a pause can cancel it, while
 * toastShown blocks any toast after the first.
 */
package org.lorvolin.cod2recomp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;
import io.github.obleno.cod2recomp.Cod2App;

public final class Entry extends Cod2App implements Application.ActivityLifecycleCallbacks {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingToast;
    private boolean toastShown;

    @Override public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityResumed(final Activity activity) {
        if (!activity.getClass().getName().equals("io.github.obleno.cod2recomp.LauncherActivity")) return;
        // A RuntimeException from s.g is only logged, so the toast is still scheduled.
        try { s.g(activity); } catch (RuntimeException e) { Log.w("SAMPLEVENDOR", "Update check unavailable", e); }
        if (toastShown || pendingToast != null) return;
        // Show the toast once the launcher has window focus, retrying for a few seconds.
        pendingToast = new Runnable() {
            private int attempts;
            @Override public void run() {
                // Clearing pendingToast lets a later resume schedule a fresh attempt.
                if (activity.isFinishing() || activity.isDestroyed()) { pendingToast = null; return; }
                if (activity.hasWindowFocus()) {
                    Toast.makeText(activity, "SAMPLEVENDOR.EXAMPLE", Toast.LENGTH_LONG).show();
                    toastShown = true;
                    pendingToast = null;
                } else if (++attempts <= 20) {
                    // With the first run at 700 ms and 20 retries at 250 ms, focus is awaited for
                    // about 0.7 + 20 × 0.25 = 5.7 seconds before giving up.
                    handler.postDelayed(this, 250);
                } else {
                    pendingToast = null;
                }
            }
        };
        handler.postDelayed(pendingToast, 700);
    }

    @Override public void onActivityPaused(Activity activity) {
        // Cancelling leaves toastShown false, so the next launcher resume tries again.
        if (pendingToast != null && activity.getClass().getName().equals("io.github.obleno.cod2recomp.LauncherActivity")) {
            handler.removeCallbacks(pendingToast);
            pendingToast = null;
        }
    }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
}
