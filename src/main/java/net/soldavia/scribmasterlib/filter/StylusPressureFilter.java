package net.soldavia.scribmasterlib.filter;

/**
 * This filter is for devices which provide a pressure sensitive pen. 
 * It just uses the given pressure.
 *
 */
public class StylusPressureFilter implements IPressureFilter {

	@Override
	public float filterPressure(float pressure, float diffX, float diffY,
			float distance, long millis) {
		// Passes the pressure through unchanged, with no clamping or smoothing.
		return pressure;
	}

}
