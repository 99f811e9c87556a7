package io.github.obleno.cod2recomp.touch;

/**
 * Turns a drag delta on the look region into a camera turn in degrees.
 *
 * Takes the touch delta in pixels and converts to dp itself using the given
 * density, then applies the look sensitivity, the ADS multiplier while aiming
 * down sights, and the optional Y inversion.
 */
public final class LookConverter {

    // Degrees of turn per dp of drag at sensitivity 1.00.
    public static final float BASE_DEG_PER_DP = 0.35f;

    private LookConverter() {
    }

    /**
     * @param dxPx    horizontal delta in pixels
     * @param dyPx    vertical delta in pixels
     * @param density screen density the view is drawn with
     * @return {yawDegrees, pitchDegrees}
     */
    public static float[] convert(float dxPx, float dyPx, float density,
                                  ControlSettings s, boolean ads) {
        // At density 2, sensitivity 1 and no ADS, a 100px drag is 50dp, which gives 17.5 degrees.
        float k = BASE_DEG_PER_DP / density * s.lookSens * (ads ? s.lookSensAds : 1f);
        float yaw = dxPx * k;
        // Inversion affects pitch only, never yaw.
        float pitch = dyPx * k * (s.invertY ? -1f : 1f);
        return new float[]{yaw, pitch};
    }
}
