package net.soldavia.scribmasterlib;

import android.content.Context;

/**
 * Maps the raw pressure a device reports onto about 0..1: devices differ in the largest value
 * they report, so pressures are taken relative to the largest one seen so far (at least 1).
 */
public class PressureNormalizer {

	private float maxPressure = 1f;

	public PressureNormalizer(Context context) {
	}

	public float getAdjustedPressure(float pressure) {
		if (pressure > maxPressure) {
			maxPressure = pressure;
		}
		return pressure / maxPressure;
	}
}
