/*
 * Holds shared constants: start-count thresholds, autosave file names, thumbnail and stream sizes,
 * request codes and intent extra keys.
 */
package net.soldavia.noteshare;

public interface MainConstants {

	/**
	 * These fields sit in an interface, so those without modifiers, such as this one, THUMB_SIZE,
	 * streamWidth and streamHeight, are still public static final, and assigning to them does not
	 * compile.
	 */
	float TEXTSIZE = 24;
	public static final int STARTS_FOR_ADS = 1;
	public static final int STARTS_FOR_ADS_ACTIVITY = 5;
	public static final int STARTS_FOR_REFRESH_REGISTRATION = 5;
	public static final int MIN_SIZE_TO_SHOW_ADS = 700;
	public static final String KINDLEFIRE_MANUFACTURER = "Amazon";
	public static final String AUTOSAVE_NAME = "autosave";
	public static final String AUTOSAVE_NAME_ALTERNATIVE = "autosave2";

	final int THUMB_SIZE = 150;

	int streamWidth = 920;
	int streamHeight = 473;
	public static final int INFO_WAITING_TIME_MS = 3000;
	public final static int MESSAGE_THUMBSIZE = 50;
	
	public static final String EXPORT_FOLDER = "scribmaster";
	/**
	 * The four RESULT_ codes differ from each other, so each request can be told apart by its code
	 * when its result comes back.
	 */
	public final static int RESULT_EXPORT = 1532;
	public final static int RESULT_LOAD_SVG = 1533;
	public final static int RESULT_GALLERY = 1534;
    public final static int RESULT_PHONE_GALLERY = 1535;

	public static final String EXTRA_LOADSMFILE = "loadsmfile";
	public static final String EXTRA_LOADIMAGE = "loadimage";
    public static final String EXTRA_LOADSMFILEINTO = "loadsmfileinto";

    public static final String EXTRA_RECEIVERSET = "receiver";
    public static final String EXTRA_RECEIVERNAME = "receivername";

    public static final String EXTRA_TUTORIAL = "tutorial";

    public static final String SCRIBMASTER_FB_ID = "YOUR_FACEBOOK_APP_ID";
    static final String EXTRA_FACEBOOK_LOGIN = "fblogin";
    static final String EXTRA_FACEBOOK_LOGOUT = "fblogout";
}
