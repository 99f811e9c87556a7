/*
 * Builds a bug-report zip. writeTo lists ten items for ZipAssembler.write: generated text (device
 * facts, preferences, logcat, process exits) plus log and environment files from the app's
 * external files directory. Some files are cut to their tail and others are taken whole up to a
 * size cap. write opens the output from a content URI and passes it to writeTo. Most text-building
 * helpers catch their own read failures and put a placeholder, -1, 0 or empty text in place of the
 * data, so an unreadable source still leaves an entry in the report.
 */
package io.github.obleno.cod2recomp;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.InputDevice;
import android.view.WindowManager;

import io.github.obleno.cod2recomp.diag.ZipAssembler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Diagnostico para relatos: copia dos logs, arquivos de ambiente, dispositivo, logcat e saidas do processo. */
final class Diagnostics {
    /**
     * Private: the class has only static helpers.
     */
    private Diagnostics() {
    }

    /**
     * Compares only the language part of the default Locale, so any Portuguese region, such as
     * pt-BR or pt-PT, counts as Portuguese.
     */
    static boolean portuguese() {
        return Locale.getDefault().getLanguage().equals("pt");
    }

    /** Grava o zip de diagnostico na URI escolhida. */
    static void write(Context context, Uri uri) throws IOException {
        // openOutputStream can return null when the provider gives no stream. That case becomes an
        // IOException, so callers handle it like any other write failure.
        OutputStream output = context.getContentResolver().openOutputStream(uri);
        if (output == null) {
            throw new IOException("cannot write the file");
        }
        writeTo(context, output);
    }

    /** Monta o zip no stream dado. */
    static void writeTo(Context context, OutputStream output) throws IOException {
        // Every log and env file below is looked up in this one directory.
        File external = context.getExternalFilesDir(null);
        File nativeLog = new File(external, "native.log");
        List<ZipAssembler.Item> items = new ArrayList<>();
        // device also receives nativeLog so it can copy the renderer lines into device.txt.
        items.add(ZipAssembler.text("device.txt", device(context, nativeLog)));
        items.add(ZipAssembler.text("settings.txt", settings(context, external)));
        items.add(ZipAssembler.tail("cod2.log", new File(external, "cod2.log"), ZipAssembler.LOG_TAIL));
        // native.log gets its own tail limit, 4 * 1024 * 1024 = 4194304, instead of the shared
        // LOG_TAIL the other logs use.
        items.add(ZipAssembler.tail("native.log", nativeLog, 4 * 1024 * 1024));
        items.add(ZipAssembler.tail("usage.log", new File(external, "usage.log"), ZipAssembler.LOG_TAIL));
        // usage.log and usage.log.1 are both taken, each with the same LOG_TAIL limit.
        items.add(ZipAssembler.tail("usage.log.1", new File(external, "usage.log.1"), ZipAssembler.LOG_TAIL));
        // env.txt and args.txt are copied whole, up to WHOLE_MAX.
        items.add(ZipAssembler.whole("env.txt", new File(external, "env.txt"), ZipAssembler.WHOLE_MAX));
        items.add(ZipAssembler.whole("args.txt", new File(external, "args.txt"), ZipAssembler.WHOLE_MAX));
        // logcat and exits are queried at export time, so they reflect the device's log buffer and
        // exit history at that moment.
        items.add(ZipAssembler.text("logcat.txt", logcat()));
        items.add(ZipAssembler.text("exit_info.txt", exits(context)));
        // Every item is built before the zip is written, and the entries follow the order of this
        // list.
        ZipAssembler.write(output, items);
    }

    /**
     * Perfil de memoria estimado pela RAM total: 6,5 GB ou mais = 2, 5 GB ou mais = 1, abaixo = 0.
     * O COD2_MOBILE_TIER do env.txt o substitui; o renderer registra no native.log o que usou.
     */
    static int memoryTier(long memTotalKb) {
        // Converts kB to tenths of a GiB with integer math, multiplying by 10 before dividing so
        // that one decimal survives. Example: 6815744 kB gives 68157440 / 1048576 = 65, which is
        // tier 2. 6000000 kB gives 57, which is tier 1.
        long tenthsGb = 10 * memTotalKb / (1024 * 1024);
        // 65 and 50 tenths mean 6.5 and 5.0 GiB. An unreadable meminfo returns 0, which lands in
        // tier 0.
        return tenthsGb >= 65 ? 2 : tenthsGb >= 50 ? 1 : 0;
    }

    /** MemTotal de /proc/meminfo, em kB; 0 se ilegivel. */
    static long memTotalKb() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit, so "MemTotal:  7812345 kB" becomes 7812345. A line
                    // with no digits makes parseLong throw NumberFormatException, which is caught
                    // and gives 0.
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        // Also reached when the file has no MemTotal line.
        return 0;
    }

    /**
     * Produces device.txt as key=value lines: app version, Build fields, memory, CPU capacities,
     * display modes, Vulkan features, input devices, then the renderer lines picked from
     * native.log.
     */
    private static String device(Context context, File nativeLog) {
        StringBuilder s = new StringBuilder();
        s.append("app=").append(versionLine(context)).append('\n');
        s.append("manufacturer=").append(Build.MANUFACTURER)
                .append("\nmodel=").append(Build.MODEL)
                .append("\ndevice=").append(Build.DEVICE)
                .append("\nhardware=").append(Build.HARDWARE)
                .append("\nboard=").append(Build.BOARD)
                .append("\nandroid=").append(Build.VERSION.RELEASE)
                .append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("fingerprint=").append(Build.FINGERPRINT).append('\n');
        // Build.SOC_MANUFACTURER and Build.SOC_MODEL exist only from API 31, so older devices get
        // no soc line.
        if (Build.VERSION.SDK_INT >= 31) {
            s.append("soc=").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL).append('\n');
        }
        s.append("abis=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        // One MemTotal reading feeds both the raw number and the tier, so the two always agree
        // within a report.
        long mem = memTotalKb();
        s.append("mem_total_kb=").append(mem)
                .append(" memory_tier=").append(memoryTier(mem))
                .append(" (COD2_MOBILE_TIER in env.txt overrides it; "
                        + "the renderer logs the one it used: see native.log)\n");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // The values are bytes shifted right by 20 to give MiB, e.g. 8589934592 >> 20 = 8192.
            s.append("ram_mb=").append(mi.totalMem >> 20)
                    .append(" avail_mb=").append(mi.availMem >> 20)
                    .append(" low_memory=").append(mi.lowMemory).append('\n');
        }
        s.append("cpus=").append(Runtime.getRuntime().availableProcessors())
                .append(" cpu_capacity=");
        // One capacity is read per logical CPU index, starting at 0. A missing or unreadable sysfs
        // file shows as -1 through readLong.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); ++i) {
            s.append(readLong("/sys/devices/system/cpu/cpu" + i + "/cpu_capacity")).append(' ');
        }
        s.append("\n(the big cores the game kept: the 'Cod2Cpu big cores' line of native.log / logcat.txt)\n");
        // modos de tela oferecidos pelo aparelho
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Prints the current mode id, then each supported mode as "id WxH@Hz", so the current id
        // can be matched to its resolution and refresh rate.
        Display d = wm.getDefaultDisplay();
        s.append("display_current=").append(d.getMode().getModeId()).append('\n');
        for (Display.Mode m : d.getSupportedModes()) {
            s.append("display_mode=").append(m.getModeId()).append(' ')
                    .append(m.getPhysicalWidth()).append('x').append(m.getPhysicalHeight())
                    .append('@').append(m.getRefreshRate()).append('\n');
        }
        // Lists only features whose names start with android.hardware.vulkan, with their version
        // ints. The null check skips the nameless entry that stands for the OpenGL ES version.
        for (FeatureInfo f : context.getPackageManager().getSystemAvailableFeatures()) {
            if (f.name != null && f.name.startsWith("android.hardware.vulkan")) {
                s.append(f.name).append('=').append(f.version).append('\n');
            }
        }
        s.append(inputDevices());
        s.append("\n[renderer init lines from native.log]\n");
        s.append(rendererLines(nativeLog));
        return s.toString();
    }

    /** Dispositivos de entrada vistos pelo Android e se cada um conta como controle (pad=YES). */
    private static String inputDevices() {
        StringBuilder s = new StringBuilder(
                "\n[input devices] pad=YES means: the touch buttons hide for it while "
                        + "'Hide with a controller' is on\n");
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // getDevice can return null if a device goes away between listing the ids and querying
            // one.
            if (d == null) {
                continue;
            }
            int src = d.getSources();
            // The whole mask is compared, not just tested for non-zero, because these sources
            // share class bits with others. For example, a keyboard also carries the button class
            // bit.
            boolean gamepad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            // hasKeys returns one boolean per requested key code, in the order asked. buttonsAB is
            // true only when both A and B are reported present.
            boolean buttons = d.hasKeys(android.view.KeyEvent.KEYCODE_BUTTON_A,
                    android.view.KeyEvent.KEYCODE_BUTTON_B).length == 2
                    && d.hasKeys(android.view.KeyEvent.KEYCODE_BUTTON_A,
                    android.view.KeyEvent.KEYCODE_BUTTON_B)[0]
                    && d.hasKeys(android.view.KeyEvent.KEYCODE_BUTTON_A,
                    android.view.KeyEvent.KEYCODE_BUTTON_B)[1];
            // pad=YES needs all three at once: a non-virtual device, a gamepad or joystick source,
            // and both the A and B buttons.
            s.append("input id=").append(id)
                    .append(" name='").append(d.getName()).append('\'')
                    .append(" vendor=").append(d.getVendorId())
                    .append(" product=").append(d.getProductId())
                    .append(" sources=0x").append(Integer.toHexString(src))
                    .append(" virtual=").append(d.isVirtual())
                    .append(" gamepad_or_joystick=").append(gamepad)
                    .append(" buttonsAB=").append(buttons)
                    .append(" pad=").append(!d.isVirtual() && gamepad && buttons ? "YES" : "no")
                    .append('\n');
        }
        return s.toString();
    }

    /**
     * Gives the versionName, the long version code in parentheses, then "commit " and the
     * git_commit string resource. Returns "?" only when the app's own package cannot be found.
     */
    static String versionLine(Context context) {
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return p.versionName + " (" + p.getLongVersionCode() + ") commit "
                    + context.getString(R.string.git_commit);
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * Returns -1 for a missing file or non-numeric text. It also returns -1 for an empty file,
     * where readLine gives null and the NullPointerException from trim is caught as a
     * RuntimeException.
     */
    private static long readLong(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            return Long.parseLong(r.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Trechos do native.log sobre o renderer: dispositivo, memoria, texturas, passes, formatos de profundidade. */
    static String rendererLines(File nativeLog) {
        StringBuilder s = new StringBuilder();
        // Returns a hint instead of an empty section when native.log is absent or not a regular
        // file.
        if (!nativeLog.isFile()) {
            return "(no native.log yet: play once)\n";
        }
        int kept = 0;
        try (BufferedReader r = new BufferedReader(new FileReader(nativeLog))) {
            String line;
            // Stops after 40 matching lines, keeping the first matches from the start of the file.
            while ((line = r.readLine()) != null && kept < 40) {
                // String.matches must match the whole line, hence the leading and trailing .*.
                // Each keyword is a case-sensitive substring.
                if (line.matches(".*(device:|memory:|textures:|descriptor|depth format|"
                        + "render pass|big cores|swapchain|renderer init|driver).*")) {
                    s.append(line).append('\n');
                    ++kept;
                }
            }
        } catch (IOException ignored) {
        }
        return s.toString();
    }

    private static String settings(Context context, File external) {
        StringBuilder s = new StringBuilder();
        s.append("version=").append(versionLine(context)).append('\n');
        // Dumps each SharedPreferences file named in this array, currently only "controls".
        for (String name : new String[]{"controls"}) {
            s.append('[').append(name).append("]\n");
            // The TreeMap copy orders the keys alphabetically, whatever order getAll returns.
            Map<String, ?> all = new TreeMap<>(
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
            for (Map.Entry<String, ?> e : all.entrySet()) {
                s.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        // ambiente aplicado no ultimo lancamento do jogo
        s.append("\n[environment of the last game launch (GameActivity, then env.txt)]\n");
        // env_applied.txt is copied line by line. If it is absent, a note says the game has not
        // been started since this version.
        File applied = new File(external, "env_applied.txt");
        if (applied.isFile()) {
            try (BufferedReader r = new BufferedReader(new FileReader(applied))) {
                String line;
                while ((line = r.readLine()) != null) {
                    s.append(line).append('\n');
                }
            } catch (IOException e) {
                s.append("unreadable\n");
            }
        } else {
            s.append("(the game has not been started since this version)\n");
        }
        return s.toString();
    }

    /** Linhas do logcat do app e dos componentes nativos, ate 4 MB. */
    private static String logcat() {
        try {
            // -d dumps the buffer and exits instead of following it, -v time adds timestamps, and
            // -s with the tag:* filters keeps only the listed tags at every priority.
            // redirectErrorStream folds logcat's own errors into the same text.
            Process process = new ProcessBuilder("logcat", "-d", "-v", "time", "-s",
                    "GameNative:*", "Cod2Perf:*", "Cod2Recomp:*", "Cod2Cpu:*",
                    "Cod2Touch:*", "AndroidRuntime:*", "DEBUG:*", "libc:*")
                    .redirectErrorStream(true).start();
            StringBuilder s = new StringBuilder();
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[65536];
                int n;
                // Stops at end of stream or once the text reaches 4194304 chars. The check runs
                // before each append, so the last 65536-byte chunk can take it slightly past that
                // limit.
                while ((n = in.read(buf)) > 0 && s.length() < 4 * 1024 * 1024) {
                    s.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            }
            // Waits up to 3 seconds for logcat to exit after its output has been read. The text
            // already read is returned either way.
            process.waitFor(3, TimeUnit.SECONDS);
            return s.toString();
        } catch (IOException | InterruptedException e) {
            // A failure to start or read logcat becomes a one-line message in logcat.txt instead
            // of an exception.
            return "logcat unavailable: " + e + "\n";
        }
    }

    /** Relatos de saida do processo (Android 11+): crash nativo, ANR, morte por memoria. */
    static String exits(Context context) {
        // getHistoricalProcessExitReasons was added in API 30 (R), so older systems get only this
        // note.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "needs Android 11\n";
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        StringBuilder s = new StringBuilder();
        if (am == null) {
            return s.toString();
        }
        int tracesDumped = 0;
        // Requests at most 8 records for this package. Pid 0 means any process of the package.
        for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, 8)) {
            s.append(new Date(info.getTimestamp()))
                    .append(" reason=").append(reasonName(info.getReason()))
                    .append(" (").append(info.getReason()).append(')')
                    .append(" status=").append(info.getStatus())
                    .append(" importance=").append(info.getImportance())
                    .append(" pss_kb=").append(info.getPss())
                    .append(" rss_kb=").append(info.getRss())
                    .append(' ').append(info.getDescription()).append('\n');
            // Traces are added only for ANR, native-crash or signal exits, and at most 3 in one
            // report.
            if (tracesDumped < 3 && (info.getReason()
                    == ApplicationExitInfo.REASON_ANR
                    || info.getReason()
                    == ApplicationExitInfo.REASON_CRASH_NATIVE
                    || info.getReason()
                    == ApplicationExitInfo.REASON_SIGNALED)) {
                try (InputStream trace = info.getTraceInputStream()) {
                    if (trace != null) {
                        // The counter rises only when a trace stream exists, so exits without a
                        // trace do not use up the 3.
                        ++tracesDumped;
                        s.append("--- trace of this exit (first 64 KB) ---\n");
                        byte[] buf = new byte[65536];
                        // A single read takes at most 65536 bytes and may return fewer, so "first
                        // 64 KB" is an upper bound.
                        int n = trace.read(buf);
                        if (n > 0) {
                            s.append(new String(buf, 0, n, StandardCharsets.UTF_8)).append('\n');
                        }
                        s.append("--- end of trace ---\n");
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return s.toString();
    }

    /**
     * Codes not listed here print UNKNOWN, while the raw number still appears beside the name on
     * the exit line.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER:
                return "OTHER";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "USER_STOPPED";
            default:
                return "UNKNOWN";
        }
    }
}
