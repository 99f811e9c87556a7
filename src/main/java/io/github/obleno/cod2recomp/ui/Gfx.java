package io.github.obleno.cod2recomp.ui;

/**
 * Graphics/perf tuning model: internal render scale, FSR upscale mode, AA,
 * frame cap, and the one-tap profiles that set all of them at once.
 */
public final class Gfx {
    public static final String KEY_SCALE = "gfx_scale";      // internal scale in %
    public static final String KEY_FSR = "gfx_fsr";          // 0 off, 1..4 FSR upscale mode
    public static final String KEY_AA = "gfx_aa";            // 0 off, 1 on
    public static final String KEY_FPS = "gfx_fps";          // 0 off, else 30 / 45 / 60 cap
    public static final String KEY_FORMAT = "image_format";  // 0 16:9, 1 4:3, 2 21:9
    public static final String KEY_COUNTER = "fps_counter";  // 0 off, 1 simple, 2 full
    public static final String KEY_COUNTER_X = "counter_x";
    public static final String KEY_COUNTER_Y = "counter_y";

    public static final int COUNTER_OFF = 0;
    public static final int COUNTER_SIMPLE = 1;
    public static final int COUNTER_FULL = 2;

    public static final String KEY_FILL = "fill_screen";

    public static final int[] SCALES = {50, 60, 70, 75, 85, 100};
    public static final int[] FPS_LIMITS = {0, 30, 45, 60};  // frame cap
    public static final String[] FORMAT_ENV = {"16:9", "4:3", "21:9"};  // index = KEY_FORMAT
    // FSR mode names, index = KEY_FSR.
    public static final String[] FSR_ENV = {"off", "ultra", "quality", "balanced", "performance"};
    /**
     * Every missing gfx_* key reads as this profile's value, so a fresh store matches SHARP and
     * the Perf meter starts at its cost.
     */
    public static final Profile DEFAULT_PROFILE = Profile.SHARP;

    private Gfx() {}

    /**
     * The one-tap performance profiles. Each is a full 4-value setting
     * (scale + FSR + AA + fps), so applying a profile always sets all four.
     */
    public enum Profile {
        SMOOTH(60, 0, 0, 0),
        BALANCED(70, 0, 1, 0),
        SHARP(100, 2, 1, 0),
        COOL30(70, 0, 0, 30);

        public final int scale, fsr, aa, fps;

        Profile(int scale, int fsr, int aa, int fps) {
            this.scale = scale;
            this.fsr = fsr;
            this.aa = aa;
            this.fps = fps;
        }
    }

    public static int defaultScale() { return DEFAULT_PROFILE.scale; }
    public static int defaultFsr() { return DEFAULT_PROFILE.fsr; }
    public static int defaultAa() { return DEFAULT_PROFILE.aa; }
    public static int defaultFps() { return DEFAULT_PROFILE.fps; }

    /** Which named profile this exact 4-value tuple equals, or null for a free
     *  mix (e.g. scale 50 without FSR). With FSR on, the scale is ignored. */
    public static Profile match(int scale, int fsr, int aa, int fps) {
        for (Profile p : Profile.values()) {
            // With FSR on, any scale matches, because FSR then sets the render size. Only SHARP
            // uses FSR, so FSR modes 1, 3 and 4 always give null. The first match in declaration
            // order wins.
            if (p.fsr == fsr && p.aa == aa && p.fps == fps && (fsr != 0 || p.scale == scale)) {
                return p;
            }
        }
        return null;
    }

    /** Profile matching the stored values, or null. */
    public static Profile current(Store s) {
        return match(s.getInt(KEY_SCALE, defaultScale()), s.getInt(KEY_FSR, defaultFsr()),
                s.getInt(KEY_AA, defaultAa()), s.getInt(KEY_FPS, defaultFps()));
    }

    /** Apply a whole profile in one tap. */
    public static void apply(Store s, Profile p) {
        s.putInt(KEY_SCALE, p.scale);
        s.putInt(KEY_FSR, p.fsr);
        s.putInt(KEY_AA, p.aa);
        s.putInt(KEY_FPS, p.fps);
    }

    /** FSR upscale factor k per mode (render scale = 1/k), index = KEY_FSR. */
    public static final float[] FSR_RATIO = {0f, 1.3f, 1.5f, 1.7f, 2.0f};

    /** The factor a (scale, fsr) pair actually renders at: FSR supersedes the scale. */
    public static float effectiveScale(int scale, int fsr) {
        // An fsr outside 1..4 falls back to the plain percentage, so index 0 of FSR_RATIO is never
        // read. Example: fsr 2 gives 1/1.5, about 0.667.
        return (fsr > 0 && fsr < FSR_RATIO.length) ? 1f / FSR_RATIO[fsr] : scale / 100f;
    }

    /** Internal GL resolution for an output size + the same settings. */
    public static int[] internalSize(int outW, int outH, int scale, int fsr) {
        float k = effectiveScale(scale, fsr);
        // Example: 1920x1080 output at fsr 2 renders at 1280x720.
        return new int[]{Math.round(outW * k), Math.round(outH * k)};
    }

    /** Relative fill cost vs 100%: pixels scale with the square of the
     *  effective scale, reduced by a frame cap below 60, plus a fixed term for
     *  the FSR pass (or a small one for plain scaling) and an AA surcharge. */
    public static float cost(int scale, int fsr, int aa, int fpsLimit) {
        float k = effectiveScale(scale, fsr);
        float c = k * k;
        // FPS cap below 60 scales the cost proportionally (30fps = half).
        if (fpsLimit >= 10 && fpsLimit < 60) c *= fpsLimit / 60f;
        if (fsr > 0) c += 0.37f;
        else if (scale < 100) c += 0.02f;
        if (aa == 1) c += 0.06f;
        return c;
    }

    /** A cost mapped onto the menu's 5-square meter. */
    public static int squares(float cost) {
        // Divide by 0.22 and clamp to 1..5. The small epsilon keeps a cost that sits on an exact
        // multiple from rounding up a square through float error. Example: SHARP costs 0.444 +
        // 0.37 + 0.06 = 0.874, which gives 4 squares. 100% with no FSR and no AA costs 1.0, which
        // gives 5.
        return Math.max(1, Math.min(5, (int) Math.ceil(cost / 0.22f - 1e-4)));
    }
}
