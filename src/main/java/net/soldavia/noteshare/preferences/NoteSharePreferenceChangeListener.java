package net.soldavia.noteshare.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import net.soldavia.noteshare.tasks.TestUserTask;
import net.soldavia.tools.VendorHardwareSpecificTests;

/**
 * Verifies preference changes and displays messages if user choses impossible
 * setting.
 * 
 * 
 */
public class NoteSharePreferenceChangeListener implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static String testUsername = null;

	/**
	 * Static reference used for Toasts and the login test's dialogs; while null, the Toast is
	 * skipped but the setting is still reset.
	 */
	private static Activity dialogActivity = null;

	public static Activity getDialogActivity() {
		return dialogActivity;
	}

	public static void setDialogActivity(Activity activity) {
		dialogActivity = activity;
	}

	private Context context;

	

	public NoteSharePreferenceChangeListener(Context context) {
		this.context = context;

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref,
			String key) {
		// The refresh interval is checked and a new password tested; all other keys pass through
		// unchanged.
		if (key.equals(DefaultSharedPrefActivity.KEY_REFRESHINTERVAL)) {
			String refreshSetting = sharedPref.getString(
					DefaultSharedPrefActivity.KEY_REFRESHINTERVAL, "2"); // get
																			// current
																			// setting
			long intervalMs = getIntervalSettingFromString(refreshSetting);

			// an interval of 0 means push, which falls back to 2 if unsupported
			if (intervalMs == 0 && !VendorHardwareSpecificTests.isPushPossible(context)) {
				if (dialogActivity != null)
					Toast.makeText(dialogActivity, "Push not available on this device!",
						Toast.LENGTH_SHORT).show();
				// This write fires the listener again for the same key; "2" is non-zero, so the
				// second call stops there.
				sharedPref
					.edit()
					.putString(DefaultSharedPrefActivity.KEY_REFRESHINTERVAL,
							"2").commit();

			}

		} else if (key.equals(DefaultSharedPrefActivity.KEY_PASSWORD) && DefaultSharedPrefActivity.getInstance() != null) {
			// a password entered in the settings is tried on the server at once
			testUsername = sharedPref.getString(DefaultSharedPrefActivity.KEY_USERNAME, "");
			TestUserTask task = new TestUserTask(context, testUsername, sharedPref.getString(key, ""), true);
			task.setDialogActivity(dialogActivity);
			task.execute();
		}
	}

	public static long getIntervalSettingFromString(String refreshSetting) {
		// The result is in milliseconds: "2" gives 120000. A zero stays zero, which is the push
		// check above. Non-numeric text throws NumberFormatException.
		long minutes = Long.parseLong(refreshSetting);
		return minutes * 1000 * 60;
	}

	public static String getTestUsername() {
		return testUsername;
	}

}
