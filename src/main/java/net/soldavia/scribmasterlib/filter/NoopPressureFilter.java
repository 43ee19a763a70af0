package net.soldavia.scribmasterlib.filter;

/**
 * does always return 1. Basic "do nothing" filter.
 *
 */
public class NoopPressureFilter implements IPressureFilter {

    @Override
    public float filterPressure(float pressure, float xSpeed, float ySpeed, float distance, long timeDelta) {
        // Input pressure is ignored entirely.
        return 1;
    }

}
