/*
 * Works out which kind of stylus the device has and classifies touch events as pen or finger
 * input. autodetect sets the pressure threshold from the tablet resource, then chooses a PenDevice
 * from the model string, the pen touchscreen feature or a stylus system feature. The force methods
 * override that result. isPenEvent applies a test picked by the current PenDevice, so autodetect
 * or a force method should run before it.
 */
package net.soldavia.scribmasterlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Hardware {

	public static final String TAG=Hardware.class.getName();
	public static enum PenDevice {NOTE, TPT, ICS, NONE, NVIDIA};
	public static final String PEN_TYPE_CAPACITIVE="PEN_TYPE_CAPACITIVE";
	public static final String PEN_TYPE_ICS="PEN_TYPE_ICS";
	public static final String PEN_TYPE_SAMSUNG_NOTE="PEN_TYPE_SAMSUNG_NOTE";
	public static final String PEN_TYPE_LEFT_ALT="PEN_TYPE_LEFT_ALT";
	public static final String PEN_TYPE_AUTO="PEN_TYPE_AUTO";
	public static final String PEN_TYPE_THINKPAD_TABLET="PEN_TYPE_THINKPAD_TABLET";

	public static final float DEFAULT_PEN_WIDTH_THRESHOLD_TABLET=0.4f;
	public static final float DEFAULT_PEN_WIDTH_THRESHOLD_PHONE=0.6f;
	/**
	 * A pointer pressing below this value counts as pen when no pen device is known; autodetect
	 * replaces it with the tablet or phone default.
	 */
	private float penWidthThreshold=DEFAULT_PEN_WIDTH_THRESHOLD_TABLET;
	private String deviceModel;
	
	private PenDevice penDevice=PenDevice.NONE;
	private boolean penFeaturePresent;
	private boolean modelNotInLegacyList;
	
	public float getPenWidthThreshold() {
		return penWidthThreshold;
	}

	/**
	 * Reads the boolean resource isTablet, so the result depends on which resource values apply to
	 * the running configuration.
	 */
	public static float getDefaultPenWidthThreshold(Context context) {
		return isTablet(context) ? DEFAULT_PEN_WIDTH_THRESHOLD_TABLET : DEFAULT_PEN_WIDTH_THRESHOLD_PHONE ;
	}

	public void setPenWidthThreshold(float penWidthThreshold) {
		this.penWidthThreshold = penWidthThreshold;
	}

	/**
	 * Compared exactly against Build.MODEL; a match only affects modelNotInLegacyList.
	 */
	private static ArrayList<String>legacyPenModels=new ArrayList<String>() {
		private static final long serialVersionUID = 1868225202818950866L;
	{
		add("K1");
		add("A500");
		add("A501");
		add("AT100");
		add("AT1S0");
		add("GT-P1000");
		add("GT-P1000L");
		add("GT-P1000N");
		add("SGH-T849");
		add("GT-P7510");
		add("GT-P7501");
		add("GT-P6810");
		add("GT-P6210");
		add("Galaxy Nexus");
		add("VTAB1008");
	}};
	

	public static boolean isTablet(Context context) {
	    return context.getResources().getBoolean(R.bool.isTablet);
	}	
	/**
	 * Model checks come first and return early, so a matching model skips the feature checks and
	 * leaves modelNotInLegacyList unchanged.
	 */
	public void autodetect(Context context) {
		deviceModel = android.os.Build.MODEL;
		penWidthThreshold=getDefaultPenWidthThreshold(context );
		Log.v(TAG, deviceModel);
		// equalsIgnoreCase ignores case, but matches tests the whole string case-sensitively as a
		// regular expression, so GT-N.... needs exactly four characters after GT-N.
		if (deviceModel.equalsIgnoreCase("ThinkPad Tablet")||deviceModel.equalsIgnoreCase("ThinkPadTablet")){
			forceThinkpadTablet();
			return;
		}
		else if (deviceModel.equalsIgnoreCase("OP080")
				// note:
				|| deviceModel.equalsIgnoreCase("GT-I9220")
				|| deviceModel.matches("GT-N....")
				|| deviceModel.equalsIgnoreCase("SGH-i717")
				|| deviceModel.equalsIgnoreCase("SCH-i605")
				|| deviceModel.equalsIgnoreCase("SGH-i317")
				|| deviceModel.equalsIgnoreCase("SPH-L900")
				|| deviceModel.equalsIgnoreCase("Venue 10 5050")
				|| deviceModel.matches("SHV-E250.")
				|| deviceModel.matches("SAMSUNG-SM-N.*")
				// ENDnote:
				|| deviceModel.matches("SM-N....")
				|| deviceModel.matches("SM-N.*")
				|| deviceModel.equalsIgnoreCase("SM-P605")
				|| deviceModel.matches("SM-P6..")
				|| deviceModel.matches("SM-P9..")
				|| deviceModel.equalsIgnoreCase("SAMSUNG-SM-P907A")
				|| deviceModel.matches("SM-P.*")
				) {
			forceSamsungNote();
			return;
		}
		else
		penFeaturePresent = context
				.getPackageManager().hasSystemFeature(
						"android.hardware.touchscreen.pen");
		// Reached only when no model string matched.
		modelNotInLegacyList = !legacyPenModels.contains(deviceModel);
		// Both branches choose ICS, so any device that reports the pen touchscreen feature is
		// treated as ICS.
		if (penFeaturePresent) {
			if (Build.VERSION.SDK_INT >= 14) {
				penDevice = PenDevice.ICS;
			}
			else {
				penDevice = PenDevice.ICS;
			}
		}
		else {
			// The package manager answers null when it lists no features.
			FeatureInfo[] featureList = context.getPackageManager().getSystemAvailableFeatures();
			// With no list, or with no stylus feature name in it, the loop ends and NONE is set.
			for ( FeatureInfo feature : featureList != null ? featureList : new FeatureInfo[0] ) {
				if ( feature.name != null && (feature.name.equals("com.nvidia.feature.DirectStylus") || feature.name.equals("com.nvidia.nvsi.feature.DirectStylus"))) {
					penDevice = PenDevice.NVIDIA;
					return;
					
				}
			}
			penDevice = PenDevice.NONE;
		}
	}
	
	/**
	 * Returns null unless detection found the stylus system feature; otherwise the intent carries
	 * the given package name under the key package.
	 */
	@Nullable
	public Intent getNvidiaBroadcastIntent(String packageName) {
		if ( penDevice != PenDevice.NVIDIA ) {
			return null;
		}
		Intent intent = new Intent("com.nvidia.intent.action.ENABLE_STYLUS");
		intent.putExtra("package", packageName);
		return intent;		
	}

	public boolean hasPen() {
		return (penDevice != PenDevice.NONE);
	}

	/**
	 * Each PenDevice has its own test, and only the NONE branch looks beyond the first pointer.
	 */
	@SuppressLint("NewApi")
	public boolean isPenEvent(final MotionEvent event) {
		if (penDevice == PenDevice.TPT) {
			// A touch-major size of exactly 0 counts as pen.
			return (event.getTouchMajor() == 0);

		}
		if (penDevice == PenDevice.ICS || penDevice == PenDevice.NVIDIA ) {
			return ((event.getSource() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS);
		}
		if (penDevice == PenDevice.NOTE && Build.VERSION.SDK_INT < 14) {

			InputDevice dev = event.getDevice();

			// Counts as pen only if every bit of 0x103 is set in the device's sources.
			return ((dev.getSources() & 0x103) == 0x103);
		}
		if (penDevice == PenDevice.NOTE && Build.VERSION.SDK_INT >= 14) {
			return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
		}
		// Pointers are checked in order and the first hit returns true: with a threshold of 0.4, a
		// pointer at pressure 0.3 counts as pen even when its tool type is finger, and an
		// exception on one pointer is ignored before the next is checked.
		if (penDevice == PenDevice.NONE) {
			// guess: a stylus tool type or a pointer with low pressure counts as pen
			for (int i = 0; i < event.getPointerCount(); i++) {
				try {
					if (Build.VERSION.SDK_INT >= 14 &&
							event.getToolType(i)==MotionEvent.TOOL_TYPE_STYLUS) {
						return true;
					}
					if (event.getPressure(i) < penWidthThreshold) {
						return true;
					}
				} catch (Throwable t) {

				}
			}
			return false;
		}
		return false;
	}
	/**
	 * The force methods set flags without checking the model; forceCapacitivePen and forceLeftAlt
	 * leave penDevice as it was.
	 */
	public void forceThinkpadTablet() {

		penFeaturePresent = true;
		modelNotInLegacyList = true;
		penDevice = PenDevice.TPT;
	}

	public void forceSamsungNote() {

		penFeaturePresent = true;
		modelNotInLegacyList = true;
		penDevice = PenDevice.NOTE;
	}
	public void forceCapacitivePen() {
		penFeaturePresent = false;
		modelNotInLegacyList = true;
	}
	public void forceLeftAlt() {
		penFeaturePresent = true;
		modelNotInLegacyList = true;
	}
	public void forceICS() {

		penFeaturePresent = true;
		modelNotInLegacyList = true;
		penDevice = PenDevice.ICS;
	}

}
