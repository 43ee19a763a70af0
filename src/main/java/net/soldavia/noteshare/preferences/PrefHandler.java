/*
 * Wraps the app's named preference files behind static getters and setters, one key per value.
 * Each read or write opens the file again through getPrefs or getGlobalPrefs. Both methods open
 * the same PREFS_NAME file: the new-messages, stylus-check and address-plugin flags use the
 * multi-process mode, and everything else uses private mode. Every setter commits synchronously,
 * and each getter supplies its own default when the key is missing.
 */
package net.soldavia.noteshare.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.primitives.PenStyle;

/**
 * Access to the app's stored preferences.
 * 
 * 
 */
public class PrefHandler {

	/**
	 * A separate file for hints only; the settings screen's reset-help button clears it
	 * completely, so anything stored there is lost on a reset.
	 */
	public static final String HINT_PREFS_NAME = "notesharehintprefs";
	public static final String PREFS_NAME = "noteshareprefs";

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getGlobalPrefs(Context context) {
		// Same file as getPrefs, but opened with MODE_MULTI_PROCESS, which makes the platform
		// reload it when another process has changed it.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	public static boolean isUsingFacebook(Context context) {
		return getPrefs(context).getBoolean("usingfacebook", false);
	}

	public static void setIsUsingFacebook(boolean facebook, Context context) {
		getPrefs(context).edit().putBoolean("usingfacebook", facebook)
				.commit();
	}

	/**
	 * Per-user key: user "u1" reads "version.u1". The default of -1 marks a user with no stored
	 * version, while the app-wide getVersion defaults to 0.
	 */
	public static int getVersionForUser(String user, Context context) {
		return getPrefs(context).getInt("version." + user, -1);
	}

	public static void setVersionForUser(String user, int version, Context context) {
		getPrefs(context).edit().putInt("version." + user, version).commit();
	}

	public static void setLatestMessageImage(String msgImage, Context context) {
		getPrefs(context).edit().putString("messageimage", msgImage).commit();
	}

	public static String getLatestMessageImage(Context context) {
		return getPrefs(context).getString("messageimage", "");
	}

	public static void setLastContact(String lastContact, Context context) {
		getPrefs(context).edit().putString("lastcontact", lastContact).commit();
	}

	public static String getLastContact(Context context) {
		return getPrefs(context).getString("lastcontact", "");
	}

	public static void setLastError(String lastError, Context context) {
		getPrefs(context).edit().putString("lasterror",
					lastError).commit();
	}

	public static String getLastError(Context context) {
		return getPrefs(context).getString("lasterror", "");
	}
	
	public static void setDeviceId(String deviceId, Context context) {
		getPrefs(context).edit().putString("deviceid", deviceId).commit();
	}

	public static String getDeviceId(Context context) {
		return getPrefs(context).getString("deviceid", "");
	}

	public static void setRegistrationId(String registrationId, Context context) {
		getPrefs(context).edit().putString("registrationid", registrationId).commit();
	}

	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString("registrationid", "");
	}

	public static void setVersion(int version, Context context) {
		getPrefs(context).edit().putInt("version", version).commit();
	}

	public static int getVersion(Context context) {
		return getPrefs(context).getInt("version", 0);
	}

	public static void setShowIntro(boolean show, Context context) {
		getPrefs(context).edit().putBoolean("showhelp", show).commit();
	}

	public static boolean getShowIntro(Context context) {
		// Defaults to true, so the help shows until something stores false.
		return getPrefs(context).getBoolean("showhelp", true);
	}

	public static void setNewIntroShown(boolean shown, Context context) {
		getPrefs(context).edit().putBoolean("newintro", shown)
				.commit();
	}

	public static boolean getNewIntroShown(Context context) {
		return getPrefs(context).getBoolean("newintro", false);
	}
	
	public static void setStarts(int starts, Context context) {
		getPrefs(context).edit().putInt("starts", starts).commit();
	}

	public static int getStarts(Context context) {
		return getPrefs(context).getInt("starts", 0);
	}
	
	public static void setMessages(int messages, Context context) {
		getPrefs(context).edit().putInt("messages", messages).commit();
	}

	public static int getMessages(Context context) {
		// The default of -1 tells a count that was never stored apart from a stored count of zero.
		return getPrefs(context).getInt("messages", -1);
	}

	public static void setNewMessages(boolean newMessages, Context context) {
		getGlobalPrefs(context).edit().putBoolean("newmessages", newMessages).commit();
	}

	public static boolean getNewMessages(Context context) {
		return getGlobalPrefs(context).getBoolean("newmessages", false);
	}
	


	public static void setCheckForStylus(boolean checkForStylus, Context context) {
		getGlobalPrefs(context).edit().putBoolean("checkstylus", checkForStylus).commit();
	}

	public static boolean getCheckForStylus(Context context) {
		// Defaults to true, so the stylus check runs until it is switched off.
		return getGlobalPrefs(context).getBoolean("checkstylus", true);
	}

	public static void setAddressPluginInstalled(boolean installed, Context context) {
		getGlobalPrefs(context).edit().putBoolean("addressplugininstalled", installed).commit();
	}

	public static boolean getAddressPluginInstalled(Context context) {
		return getGlobalPrefs(context).getBoolean("addressplugininstalled", false);
	}

	public static void setAutosave(String autosaveFilename, Context context) {
		getPrefs(context).edit().putString("autosave", autosaveFilename).commit();
	}

	public static String getAutosave(Context context) {
		return getPrefs(context).getString("autosave", "");
	}

	/**
	 * Returns null when slot n was never written, so a stored 0, which is a valid color int, is
	 * not mistaken for an empty slot. n is used as given, with no range check.
	 */
	public static Integer getRecentColor(int n, Context context) {
		SharedPreferences prefs = getPrefs(context);
		
		if(!prefs.contains("recentColor"+n)) {
			return null;
		}
		return prefs.getInt("recentColor"+n, 0);
	}

	public static void setRecentColor(int n, int color, Context context) {
		getPrefs(context).edit().putInt("recentColor"+n, color).commit();
	}

	/**
	 * Both keys are written together: if either argument is null, both become empty, which the
	 * getters read back as null, so only one half of a quick action is never stored. Each put is
	 * its own commit.
	 */
	public static void setQuickActionButton(PenStyle penStyle, DrawingConstants.FormMode formMode, Context context) {
		SharedPreferences prefs = getPrefs(context);
		if (penStyle == null || formMode == null) {
			prefs.edit().putString("quickstyle", "").commit();
			prefs.edit().putString("quickform", "").commit();
		} else {
			// Values are stored with toString and read back with fromString, so these two
			// conversions must stay inverse.
			prefs.edit().putString("quickstyle", penStyle.toString()).commit();
			prefs.edit().putString("quickform", formMode.toString()).commit();
		}
	}

	public static PenStyle getQuickPenStyle(Context context) {
		String stored = getPrefs(context).getString("quickstyle", "");
		// The empty string is the "no quick action" marker written by setQuickActionButton; a
		// missing key gives the same result.
		if (stored.equals("")) {
			return null;
		} else {
			return PenStyle.fromString(stored);
		}
	}

	public static DrawingConstants.FormMode getQuickFormMode(Context context) {
		String stored = getPrefs(context).getString("quickform", "");
		if (stored.equals("")) {
			return null;
		} else {
			return DrawingConstants.FormMode.fromString(stored);
		}
	}

}
