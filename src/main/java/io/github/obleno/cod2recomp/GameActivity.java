package io.github.obleno.cod2recomp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.github.obleno.cod2recomp.diag.UsageLog;
import io.github.obleno.cod2recomp.diag.ZipAssembler;
import io.github.obleno.cod2recomp.ui.Gfx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class GameActivity extends SDLActivity implements TouchControls.SettingsListener {
    // JNI libs, in load order: the C++ runtime first, then the recomp runtime and the game library.
    @Override protected String[] getLibraries() {
        // Each library is loaded after the ones it depends on, so this order must be kept.
        return new String[]{"c++_shared", "rexruntime", "cod2"};
    }

    private static final String TAG = "Cod2Recomp";

    @Override protected String[] getArguments() {
        List<String> args = new ArrayList<>();
        File ext = getExternalFilesDir(null);
        // Launch arguments for the recomp runtime; --gpu_plugin=cod2 selects the GPU backend.
        args.add("--gpu_plugin=cod2");
        args.add("--log_file=" + new File(ext, "cod2.log").getPath());
        args.add("--user_language=1");
        args.add("--mnk_mode=true");
        // Frame-pacing and audio queue settings.
        args.add("--clock_no_scaling=true");
        args.add("--audio_maxqframes=12");
        args.add("--audio_pace_us=4800");
        // Extra arguments, one per line, from args.txt.
        readLines(new File(ext, "args.txt"), args);
        Log.i(TAG, "Arguments: " + args);
        return args.toArray(new String[0]);
    }

    // Request an RGBX_8888 surface instead of the default format.
    @Override protected SDLSurface createSDLSurface(Context context) {
        SDLSurface surface = super.createSDLSurface(context);
        surface.getHolder().setFormat(android.graphics.PixelFormat.RGBX_8888);
        return surface;
    }

    private static void readLines(File f, List<String> out) {
        if (!f.isFile())
            return;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, then blank lines and lines starting with '#' are
                // dropped.
                if (!line.isEmpty() && !line.startsWith("#"))
                    out.add(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + f, e);
        }
    }

    // Human-readable record of every variable actually applied, written beside the log.
    private final StringBuilder envApplied = new StringBuilder();

    private void setenv(String name, String value) throws android.system.ErrnoException {
        // Overwrite is on, so a later call for the same name replaces an earlier one. This is what
        // lets env.txt take precedence.
        android.system.Os.setenv(name, value, true);
        // A variable is recorded only after Os.setenv returns, so the env_applied.txt file lists
        // only variables that actually took effect.
        envApplied.append(name).append('=').append(value).append('\n');
        Log.i(TAG, "env " + name + "=" + value);
    }

    /**
     * All environment variables have to be in place before super.onCreate() starts the SDL native
     * side, because they are only read from the process environment.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Environment for the native runtime is set before super.onCreate().
        SharedPreferences prefs = getSharedPreferences("controls", MODE_PRIVATE);
        File dir = getExternalFilesDir(null);

        try {
            // Usage log, opened with a header describing the app and device.
            usage = new UsageLog(new File(dir, "usage.log"));
            usage.begin(System.currentTimeMillis(),
                    "app=" + Diagnostics.versionLine(this)
                    + " model=" + android.os.Build.MODEL
                    + " android=" + android.os.Build.VERSION.RELEASE
                    + " mem_total_kb=" + Diagnostics.memTotalKb()
                    + " tier=" + Diagnostics.memoryTier(Diagnostics.memTotalKb()));

            setenv("COD2_LOG_DIR", dir.getPath());
            setenv("SDL_POLL_SENTINEL", "0");
            setenv("COD2_NATIVE_RENDER", "main");
            setenv("COD2_NATIVE_SPIRV", new File(dir, "spirv").getPath());
            setenv("COD2_CAPTURE_DIR", new File(dir, "captures").getPath());
            // "Fill the screen" stretches the game to the window; otherwise the chosen
            // image format decides the aspect.
            if (prefs.getBoolean(KEY_FILL, true)) {
                setenv("COD2_ASPECT", "window");
            } else {
                // The stored index is clamped to the FORMAT_ENV bounds so a stale value cannot
                // index past the array.
                int format = Math.max(0, Math.min(Gfx.FORMAT_ENV.length - 1,
                        prefs.getInt("image_format", 0)));
                setenv("COD2_ASPECT", Gfx.FORMAT_ENV[format]);
            }
            setenv("COD2_GPU", "cod2");
            // The FSR index is clamped to the FSR_ENV bounds in the same way.
            int fsr = Math.max(0, Math.min(FSR_ENV.length - 1,
                    prefs.getInt(KEY_FSR, Gfx.defaultFsr())));
            setenv("COD2_FSR", FSR_ENV[fsr]);
            // Only 1 selects FXAA; any other stored value turns it off.
            setenv("COD2_AA", prefs.getInt(KEY_AA, Gfx.defaultAa()) == 1 ? "fxaa" : "off");
            int scale = prefs.getInt(KEY_SCALE, Gfx.defaultScale());
            // The render scale is only exported when FSR is off.
            if (fsr == 0 && scale != 100) {
                // The scale is given as a factor with two decimals, so 75 becomes "0.75".
                setenv("COD2_RENDER_SCALE", String.format(Locale.US, "%.2f", scale / 100.0));
            }
            // Values below 10 mean no limit; nothing is exported then.
            int fpsLimit = prefs.getInt(KEY_FPS, Gfx.defaultFps());
            if (fpsLimit >= 10) setenv("COD2_FPS_LIMIT", String.valueOf(fpsLimit));
            setenv("COD2_MOBILE_BUDGET", "1");
            // Native BC textures are on unless turned off in the settings.
            if (!prefs.getBoolean("native_bc", true)) setenv("COD2_NO_NATIVE_BC", "1");

            String localePath = LocaleFiles.prepare(this, prefs, dir);
            if (localePath != null) setenv("COD2_LOCALE_FILE", localePath);
            // NAME=VALUE lines from env.txt, applied last so they override the above.
            List<String> envVars = new ArrayList<>();
            readLines(new File(dir, "env.txt"), envVars);
            for (String pair : envVars) {
                int eq = pair.indexOf('=');
                // This skips lines without '=' and lines with an empty name such as "=x". "NAME="
                // is still applied, with an empty value.
                if (eq <= 0) continue;
                setenv(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        } catch (android.system.ErrnoException e) {
            Log.w(TAG, "setenv failed", e);
        }
        try (java.io.FileWriter w = new java.io.FileWriter(
                new File(dir, "env_applied.txt"))) {
            w.write(envApplied.toString());
        } catch (IOException e) {
            Log.w(TAG, "env_applied.txt", e);
        }

        super.onCreate(savedInstanceState);
        // The first memory sample is taken 5 s after start; after that the sampler takes one every
        // 30 s.
        usageHandler.postDelayed(memorySampler, 5_000);

        // Sustained performance mode is opt-in through the COD2_SUSTAINED environment variable.
        if (mLayout == null) return;
        android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean sustainedSupported = pm != null && pm.isSustainedPerformanceModeSupported();
        // COD2_SUSTAINED is read back from this process's environment, so it can be switched on
        // from env.txt.
        boolean sustained = sustainedSupported && "1".equals(System.getenv("COD2_SUSTAINED"));
        getWindow().setSustainedPerformanceMode(sustained);
        Log.i(TAG, "sustained performance mode: supported=" + sustainedSupported
                + " on=" + sustained);

        touchControls = new TouchControls(this);
        touchControls.setSettingsListener(this);
        mLayout.addView(touchControls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Touch controls are added before the overlay, so the overlay's panels and HUD draw on top
        // of them.
        touchControls.applyPreferences();
        buildOverlay();
    }

    // ── Standing diagnostics ────────────────────────────────────────────────
    private UsageLog usage;
    private final Handler usageHandler = new Handler(Looper.getMainLooper());

    /** Records system memory in the usage log, then again every 30 seconds. */
    private final Runnable memorySampler = new Runnable() {
        @Override public void run() {
            android.app.ActivityManager am =
                    (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && usage != null) {
                android.app.ActivityManager.MemoryInfo mi =
                        new android.app.ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                usage.memory(System.currentTimeMillis(),
                        mi.availMem >> 20, mi.totalMem >> 20, mi.lowMemory);
            }
            // The sampler reschedules itself unconditionally until onDestroy removes it.
            usageHandler.postDelayed(this, 30_000);
        }
    };

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Release all touch input when the window loses focus.
        if (!hasFocus && touchControls != null) touchControls.releaseAll();
    }

    @Override protected void onPause() {
        // Held touches are released before pausing, so the game does not keep a button pressed.
        if (touchControls != null) touchControls.releaseAll();
        if (usage != null) usage.event(System.currentTimeMillis(), "paused");
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (usage != null) usage.event(System.currentTimeMillis(), "resumed");
    }

    @Override protected void onDestroy() {
        usageHandler.removeCallbacks(memorySampler);
        if (counter != null) counter.stop();
        if (usage != null) usage.end(System.currentTimeMillis());
        super.onDestroy();
    }

    // Native frame stats, or null when the native call is unavailable.
    static float[] stats() {
        // The stats are null whenever the native library is not linked.
        try { return nativeGetStats(); }
        catch (UnsatisfiedLinkError e) { return null; }
    }

    /** Engine pause state: 0 running, >0 paused, -1 when the native call is unavailable. */
    private static int enginePaused() {
        try { return nativeEnginePaused(); }
        catch (UnsatisfiedLinkError e) { return -1; }
    }

    // ── On-screen options ───────────────────────────────────────────────────

    static final String KEY_FSR  = "gfx_fsr";    static final String KEY_AA = "gfx_aa";
    static final String KEY_SCALE = "gfx_scale"; static final String KEY_FPS = "gfx_fps";
    static final String KEY_FILL = "fill_screen";

    /** COD2_FSR values, indexed by the gfx_fsr preference. */
    static final String[] FSR_ENV = Gfx.FSR_ENV;

    private TouchControls touchControls;

    private SharedPreferences controlPrefs() {
        return getSharedPreferences("controls", MODE_PRIVATE);
    }

    private HomeUi homeUi;
    private PausePanel pausePanel;
    private OptionsPanel optionsPanel;
    private FrameLayout overlay;
    private FpsCounter counter;

    private void buildOverlay() {
        homeUi = new HomeUi(this);
        overlay = new FrameLayout(this);
        mLayout.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        counter = new FpsCounter(homeUi, controlPrefs());
        overlay.addView(counter, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pausePanel = new PausePanel(homeUi, new PausePanel.Host() {
            @Override public void onResume() { resumeGame(); }
            @Override public void onOptions() { pausePanel.hide(); optionsPanel.show(); }
            @Override public void onEditButtons() {
                pausePanel.hide();
                touchControls.startEditor();
            }
            @Override public void onExit() { exitToHome(); }
        });
        overlay.addView(pausePanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // touchControls is already created here, because buildOverlay runs after it.
        optionsPanel = new OptionsPanel(homeUi, new OptionsPanel.PrefsStore(controlPrefs()),
                /* inGame */ true, touchControls.presetNames(), new OptionsPanel.Host() {
            @Override public void onChanged(io.github.obleno.cod2recomp.ui.OptionsModel.Row row) { applyLive(); }
            @Override public void onClosed() {
                applyLive();
                // The pause panel comes back only if it opened the options and was not dismissed
                // by resume or exit.
                if (pausePanelWanted) pausePanel.show();
            }
            @Override public void onAction(String key) {
                switch (key) {
                    case "edit":
                        // The editor needs both panels out of the way.
                        optionsPanel.close();
                        pausePanel.hide();
                        touchControls.startEditor();
                        break;
                    case "reset":
                        touchControls.resetLayout();
                        android.widget.Toast.makeText(GameActivity.this,
                                R.string.say_layout_reset, android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    case "rebuild": rebuildPipelineCache(); break;
                    case "diag": exportDiagnostics(); break;
                }
            }
        });
        overlay.addView(optionsPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Applied last, once the counter exists, so the HUD mode and FPS limit are in effect from
        // the start.
        applyLive();
    }

    /** Push the options that apply immediately to the running session. */
    private void applyLive() {
        SharedPreferences p = controlPrefs();
        // The FPS limit also goes to the running native side here; the COD2_FPS_LIMIT variable is
        // only read at launch.
        try { nativeSetFpsLimit(p.getInt(KEY_FPS, Gfx.defaultFps())); }
        catch (UnsatisfiedLinkError e) { Log.w(TAG, "nativeSetFpsLimit", e); }
        if (counter != null) counter.applyPreference();
        if (touchControls != null) touchControls.applyPreferences();
    }

    /** Deletes the saved pipeline cache; "?" is shown if it could not be deleted. */
    private void rebuildPipelineCache() {
        File f = new File(new File(getExternalFilesDir(null), "spirv"), "pipeline_cache.bin");
        // A cache file that does not exist counts as deleted.
        boolean deleted = !f.exists() || f.delete();
        android.widget.Toast.makeText(this,
                deleted ? getString(R.string.say_cache) : "?", android.widget.Toast.LENGTH_SHORT).show();
    }

    // ── On-demand diagnostics export ────────────────────────────────────────
    // The diagnostics are assembled into one zip at a destination the user chooses.
    private static final int EXPORT_DIAG = 7;

    private void exportDiagnostics() {
        Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("application/zip");
        pick.putExtra(Intent.EXTRA_TITLE, ZipAssembler.fileName(
                new java.util.Date(), Diagnostics.portuguese()));
        startActivityForResult(pick, EXPORT_DIAG);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == EXPORT_DIAG && result == RESULT_OK
                && data != null && data.getData() != null) {
            android.net.Uri dest = data.getData();
            // Writing the zip runs off the UI thread.
            new Thread(() -> {
                try { Diagnostics.write(this, dest); }
                catch (Exception e) { Log.w(TAG, "diagnostics", e); }
            }).start();
        }
    }

    private boolean pausedByPanel;
    private boolean pausePanelWanted;

    /** Bar tap: open the pause panel and, when a game is live and running, pause it too. */
    @Override public void onOpenSettings() {
        if (touchControls == null || overlay == null) return;
        // A bar tap while either panel is open is ignored, so no second pause pulse can be sent.
        if (pausePanel.isOpen() || optionsPanel.isOpen()) return;

        float[] s = stats();
        // Treated as live once s[9] reaches 100.
        boolean inRound = (s != null) && (s[9] >= 100f);
        pausedByPanel = false;
        // The pause is pulsed only when the game is live and the engine reports itself running.
        // Otherwise the panel opens over whatever state the game is in.
        if (inRound && enginePaused() == 0) pausedByPanel = touchControls.pulseStart();
        pausePanelWanted = true;
        pausePanel.show();
    }

    /** Hide the pause panel and unpause the engine if it is paused. */
    private void resumeGame() {
        pausePanelWanted = false;
        pausePanel.hide();
        // Start is pulsed only when the engine reports itself paused (>0). Running (0) or
        // unavailable (-1) leaves the game untouched, so resuming never pauses a running game.
        if (enginePaused() > 0 && touchControls != null) touchControls.pulseStart();
        pausedByPanel = false;
    }

    /** If the pause panel was wanted when the editor was entered, show it again on the way out. */
    @Override public void onEditorClosed() {
        if (pausePanelWanted && pausePanel != null) pausePanel.show();
    }

    /** Bring the launcher to the front, then end the game process. */
    private void exitToHome() {
        pausePanelWanted = false;
        startActivity(new Intent(this, LauncherActivity.class)
                .putExtra("home", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finishAndRemoveTask();
        // The kill is posted on usageHandler, and onDestroy only removes memorySampler, so it
        // still runs. The 400 ms delay gives the launcher start and the task removal time to take
        // effect.
        usageHandler.postDelayed(() -> android.os.Process.killProcess(
                android.os.Process.myPid()), 400);
    }

    // While a panel is open, hardware keys drive it instead of the game.
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (pausePanel != null && (pausePanel.isOpen() || optionsPanel.isOpen())) {
            // Only the first press acts, and auto-repeat is ignored. Release events are swallowed
            // as well, so the game never gets a release without its press.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                if (optionsPanel.isOpen()) optionsPanel.onKey(event.getKeyCode());
                else pausePanel.onKey(event.getKeyCode());
            }
            return true;  // swallow up and down alike
        }
        return super.dispatchKeyEvent(event);
    }

    // A d-pad reported as a hat axis arrives as a motion event, not a key.
    @Override public boolean dispatchGenericMotionEvent(android.view.MotionEvent ev) {
        // pausePanel and optionsPanel are created together in buildOverlay, so the null check on
        // one covers both.
        if (pausePanel == null || (!pausePanel.isOpen() && !optionsPanel.isOpen())) {
            return super.dispatchGenericMotionEvent(ev);
        }
        if (optionsPanel.isOpen()) {
            optionsPanel.onMotion(ev);
        } else {
            float y = ev.getAxisValue(android.view.MotionEvent.AXIS_HAT_Y);
            if (y != 0) {
                // Hat Y is negative for up and positive for down.
                if (ev.getAction() == android.view.MotionEvent.ACTION_MOVE)
                    pausePanel.onKey(y < 0
                            ? android.view.KeyEvent.KEYCODE_DPAD_UP
                            : android.view.KeyEvent.KEYCODE_DPAD_DOWN);
            }
        }
        return true;
    }

    // Always landscape, whatever orientation the window asks for.
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String shape) {
        // The window's requested size and shape are ignored.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    static native float[] nativeGetStats();
    static native int nativeEnginePaused();
    static native void nativeSetFpsLimit(int fps);
}
