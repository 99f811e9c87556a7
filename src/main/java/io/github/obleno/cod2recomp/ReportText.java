/*
 * Builds the plain-text body of a problem report: a header of key=value lines about the device,
 * driver and graphics and control settings, then titled sections for exit reasons, the GPU report
 * and the native log. settingsLine feeds header, and header plus the three raw texts go into
 * assemble. Each raw text is cut to a fixed character budget that keeps its end. Sections with no
 * content disappear entirely.
 */
package io.github.obleno.cod2recomp;

import io.github.obleno.cod2recomp.ui.Gfx;
import io.github.obleno.cod2recomp.ui.Store;

import java.util.Locale;

final class ReportText {
    private ReportText() {}

    /**
     * Character budgets for the ends kept by tail; together the three sections stay under 59392
     * characters plus the header and titles.
     */
    static final int EXIT_INFO = 2_048;
    static final int GPU_REPORT = 8_192;
    static final int NATIVE_TAIL = 49_152;

    static String section(String title, String body) {
        // Null or blank bodies return "" so assemble leaves out the title as well.
        if (body == null || body.trim().isEmpty()) return "";
        return "== " + title + " ==\n" + body.trim() + "\n\n";
    }

    static String header(String app, String model, String android, String gpu,
            String driverKey, String driverName, String settingsLine) {
        StringBuilder s = new StringBuilder();
        s.append("app=").append(app).append('\n');
        s.append("model=").append(model).append('\n');
        s.append("android=").append(android).append('\n');
        s.append("gpu=").append(gpu).append('\n');
        s.append("driver=").append(driverKey).append(" (").append(driverName).append(")\n");
        if (settingsLine != null && !settingsLine.isEmpty()) {
            s.append("settings=").append(settingsLine).append('\n');
        }
        return s.toString();
    }

    static String settingsLine(Store s) {
        StringBuilder x = new StringBuilder();
        int fsr = s.getInt("gfx_fsr", Gfx.defaultFsr());
        x.append("profile=").append(profileName(s));
        // A positive FSR setting is shown by name, with the index clamped to the last FSR_ENV
        // element so a large stored value cannot throw; otherwise the numeric scale is shown.
        x.append(" scale=").append(fsr > 0
                ? "fsr_" + Gfx.FSR_ENV[Math.min(fsr, Gfx.FSR_ENV.length - 1)]
                : s.getInt("gfx_scale", Gfx.defaultScale()));
        x.append(" aa=").append(s.getInt("gfx_aa", Gfx.defaultAa()));
        x.append(" fps_limit=").append(s.getInt("gfx_fps", Gfx.defaultFps()));
        x.append(" fill=").append(s.getBool("fill_screen", true));
        x.append(" format=").append(s.getInt("image_format", 0));
        x.append(" counter=").append(s.getInt("fps_counter", 0));
        // Touch controls are written as visible/opacity/scale, for example true/55/100 with
        // defaults.
        x.append(" touch=").append(s.getBool("visible", true))
                .append('/').append(s.getInt("opacity", 55))
                .append('/').append(s.getInt("scale", 100));
        x.append(" preset=").append(s.getString("preset", "right_one_fire"));
        x.append(" gyro=").append(s.getString("gyro_mode", "OFF"));
        return x.toString();
    }

    private static String profileName(Store s) {
        Gfx.Profile p = Gfx.current(s);
        // A null profile means the stored values match no named one; Locale.ROOT keeps the
        // lowercasing independent of the device language.
        return p == null ? "custom" : p.name().toLowerCase(Locale.ROOT);
    }

    // Keeps the last max chars, dropping the cut-off first line.
    static String tail(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        String t = text.substring(text.length() - max);
        int nl = t.indexOf('\n');
        // For "aaa\nbbb\nccc" with max 6, t is "bb\nccc" and "ccc" is returned; if the only
        // newline is t's last character, t is kept whole rather than returning nothing, so results
        // can be shorter than max.
        return (nl >= 0 && nl < t.length() - 1) ? t.substring(nl + 1) : t;
    }

    static String assemble(String header, String exitInfo, String gpuReport,
            String nativeLog) {
        return section("header", header)
                + section("exit reasons", tail(exitInfo, EXIT_INFO))
                + section("gpu report", tail(gpuReport, GPU_REPORT))
                + section("native.log (last lines)", tail(nativeLog, NATIVE_TAIL));
    }
}
