/*
 * Maps raw pressure through the PressureNormalizer and raises anything below MIN_PRESSURE to it,
 * so an adjusted 0.1 becomes 0.25. Speed, distance and time are ignored.
 */
package net.soldavia.scribmasterlib.filter;

import net.soldavia.scribmasterlib.PressureNormalizer;

public class NormalizedPressureFilter implements IPressureFilter {

    public static final float MIN_PRESSURE=0.25f;
    protected PressureNormalizer normalizer;

    public NormalizedPressureFilter(PressureNormalizer normalizer) {
        this.normalizer=normalizer;
    }

    @Override
    public float filterPressure(float pressure, float xSpeed, float ySpeed, float distance, long timeDelta) {
        float p=normalizer.getAdjustedPressure(pressure);
        if(p<MIN_PRESSURE){
            p=MIN_PRESSURE;
        }
        return p;
    }

}
