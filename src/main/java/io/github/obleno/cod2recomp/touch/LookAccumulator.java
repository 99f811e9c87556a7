package io.github.obleno.cod2recomp.touch;

/**
 * Thread-safe accumulator for aim deltas.
 *
 * Touch deltas are added as they arrive and drained once per look update, so
 * any burst of events between two updates folds into a single turn.
 */
public final class LookAccumulator {

    /**
     * Sums are kept in double so many small deltas lose no precision before a drain.
     */
    private double pitch;
    private double yaw;

    /** Adds a touch delta, in degrees, for the next drained turn. */
    public synchronized void add(float yawDeg, float pitchDeg) {
        yaw += yawDeg;
        pitch += pitchDeg;
    }

    /** Returns the accumulated {yaw, pitch} delta, in degrees, and clears it. */
    public synchronized float[] drain() {
        // Read and clear happen under one lock, so no delta added by another thread falls between
        // them.
        float[] r = new float[]{(float) yaw, (float) pitch};
        pitch = 0.0;
        yaw = 0.0;
        return r;
    }

    /** Discards any pending delta. */
    public synchronized void reset() {
        pitch = 0.0;
        yaw = 0.0;
    }
}
