package net.soldavia.scribmasterlib.filter;

import net.soldavia.scribmasterlib.Hardware;
import net.soldavia.scribmasterlib.PressureNormalizer;
import net.soldavia.scribmasterlib.primitives.PenStyle;

public class PressureFilterFactory {
	final int screenWidth;
	final int screenHeight;
	final Hardware hardware;

	public PressureFilterFactory(int screenWidth, int screenHeight,
			Hardware hardware) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.hardware = hardware;
	}

	/**
	 * Create a pressure filter for a drawing with the given stylusStyle.
	 * If no pressure filter should be used a NoopPressureFilter is returned
	 * 
	 * @param pressureNormalizer pressureNormalizer in case no stylus is available
	 */
	public IPressureFilter createPressureFilter(PenStyle stylusStyle, PressureNormalizer pressureNormalizer) {
		IPressureFilter filter;
		// A null stylusStyle throws NullPointerException here, because switching on an enum
		// dereferences it.
		switch (stylusStyle) {
		case DRAW:
		case BLUR:
		case ERASE:
			filter = new NoopPressureFilter();
			break;
		case DRAW_SPEED:
			filter = new SpeedPressureFilter(screenWidth, screenHeight, true);
			break;
		case DRAW_SPEEDCAL:
			filter = new CalliPressureFilter(screenWidth, screenHeight, true);
			break;
		// Every other pen style uses the raw pen pressure when the hardware has a pen, and the
		// normalizer otherwise.
		default:
			if(hardware.hasPen()){
				filter = new StylusPressureFilter();
			}else{
				filter = new NormalizedPressureFilter(pressureNormalizer);
			}
			break;
		}
		return filter;
	}
}
