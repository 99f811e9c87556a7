package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start outside the test run: Robolectric, as Android does, makes the manifest's
 * application class, then opens the MAIN/LAUNCHER activity (or the activity named first), presses
 * the keys named after it (DPAD_DOWN, BUTTON_A, ...), follows the activities they start, writes a
 * PNG of the window (target/start.png) and prints the text on it.
 *
 * <pre>mvn -q test-compile exec:exec@start -Dstart.args="[OptionsActivity] [KEY ...]"</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h420dp-land")
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Robolectric leaves a non-daemon thread behind.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        int k = 0;
        // Frames come with the clock, as a display's vsync does (the game's controls draw each frame).
        ShadowChoreographer.setPaused(true);
        Ui.deviceFeatures();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent;
        if (args[0].endsWith("Activity")) {
            intent = new Intent().setClassName(pkg, pkg + "." + args[k++]);
        } else {
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        }
        Activity a = launch(intent);
        for (; k < args.length; k++) {
            if (args[k].isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + args[k]);
            Ui.press(a, code);
            settle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) a = launch(next);
        }
        View root = a.getWindow().getDecorView();
        View top = Ui.dialog();
        if (top != null) root = top;
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("activity: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        printText(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("window: target/start.png");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The window takes the focus, as it does when the activity shows on a device.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if (c.get().getWindow().getDecorView().getViewRootImpl() != null) c.windowFocusChanged(true);
        Activity a = c.get();
        settle();
        return a;
    }

    private static void settle() {
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static void printText(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        } else if (v.getContentDescription() != null) {
            System.out.println("view: " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printText(g.getChildAt(i));
        }
    }
}
