package io.github.obleno.cod2recomp.touch;

/**
 * Gyro aim: the phone's angular velocity feeds the same look accumulator as
 * touch look, so the two compose.
 *
 * <p>Rad/s in, degrees out. dt is clamped so a sensor stall cannot fire one
 * giant impulse on resume. Samples whose combined rate is below
 * {@link #DEAD_ZONE_DEG_PER_S} are discarded whole.
 */
public final class GyroAim {

    /**
     * 180/pi.
     */
    private static final float RAD_TO_DEG = 57.29578f;
    /** Below this combined rate (deg/s) a sample is discarded whole. */
    public static final float DEAD_ZONE_DEG_PER_S = 0.4f;
    /** A stalled frame must not replay its delta as one impulse. */
    private static final long MAX_DT_NS = 50_000_000; // 50 ms

    private final LookAccumulator out;
    /**
     * -1 means no previous sample since construction or reset().
     */
    private long lastNs = -1;

    public GyroAim(LookAccumulator out) {
        this.out = out;
    }

    public void reset() {
        lastNs = -1;
    }

    /**
     * One sample in, deflection out.
     *
     * @param wx,wy,wz     gyroscope rates in rad/s
     * @param rotation     current display rotation in degrees (0/90/180/270)
     */
    public void onSample(ControlSettings settings, float wx, float wy, float wz,
                         long tNanos, int rotation, boolean ads, boolean touching) {
        long prev = lastNs;
        // The timestamp advances before the mode and touch gates. After a gated stretch, dt is
        // measured from the latest sample, not from the last one used.
        lastNs = tNanos;
        if (prev < 0) return;
        // Example: a 200 ms gap counts as dt = 0.05 s. Repeated or backwards timestamps give dt <=
        // 0 and are skipped.
        float dt = Math.min(tNanos - prev, MAX_DT_NS) / 1e9f;
        if (dt <= 0f) return;

        switch (settings.gyroMode) {
            case OFF:
                return;
            case ADS_ONLY:
                if (!ads) return;
                break;
            default:
                break;
        }
        if (settings.gyroOnlyWhileTouching && !touching) return;

        // Rotations 180 and 270 flip both axes.
        float sign = (rotation == 270 || rotation == 180) ? -1f : 1f;

        // Yaw comes from the x rate and pitch from the y rate for every rotation. Only the signs
        // change; the axes are never swapped.
        float yaw = -sign * wx * RAD_TO_DEG;
        float pitch = sign * wy * RAD_TO_DEG;

        // Magnitude gate: drops drift without snapping diagonal aim to an axis.
        if (Math.hypot(yaw, pitch) < DEAD_ZONE_DEG_PER_S) return;

        if (settings.gyroInvertX) yaw = -yaw;
        if (settings.gyroInvertY) pitch = -pitch;

        // Hip fire uses a factor of 1.0, not lookSens. Example: with gyroSens 1, ADS at 0.6 and dt
        // 0.01 s, a yaw of 30 deg/s adds 0.18 deg.
        float gain = settings.gyroSens * (ads ? settings.lookSensAds : 1.0f) * dt;
        out.add(yaw * gain, pitch * gain);
    }
}
