package net.soldavia.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Shows a hint until its preference key is set to true; from then on the showDialog methods return
 * null.
 */
public class HintDialogBuilder {

	protected Context context;
	protected SharedPreferences prefs;

	public HintDialogBuilder(Context context, SharedPreferences prefs) {
		this.context = context;
		this.prefs = prefs;
	}

	/**
	 * Icon 0 means the dialog shows no icon.
	 */
	public Dialog showDialog(int title, int hinttext, String prefsname) {
		return showDialog(title, hinttext,0,prefsname);
	}

	/**
	 * Display a hint dialog if <code>prefsname_</code> value is false.
	 * 
	 * In a dialog, display message <code>hint</code> and title
	 * <code>hinttitle</code> and let use buttons "Ok" and "Don't show again".
	 * 
	 * @param hinttitle
	 *            string resource id
	 * @param hint
	 *            string resource id
	 * @param icon
	 *            icon resource id
	 * @param prefsname_
	 *            String identifier in preferences
	 * @return Showed dialog, or null if it is not shown
	 */
	public Dialog showDialog(int hinttitle, int hint, int icon, final String prefsname_) {
		// An unknown key reads as false, so a new hint is shown.
		if (prefs.getBoolean(prefsname_, false)) {
			// do not show
			return null;
		}
		// else show
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(hinttitle));
		dialog.setMessage(context.getString(hint));
		dialog.setIcon(icon);
		// Cancelling dismisses without saving, so the hint comes back on the next call.
		dialog.setCancelable(true);

		dialog.setButton(context.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// commit() writes synchronously, so the flag is stored before the dialog closes.
		dialog.setButton2(context.getString(R.string.dontshowagain), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// save pref, this hint is not shown in later calls
				prefs.edit().putBoolean(prefsname_, true).commit();
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Display a hint dialog if <code>prefsname_</code> value is false.
	 * 
	 * In a dialog, display message <code>hint</code> and title
	 * <code>hinttitle</code> and let use buttons "Ok", "Cancel" and
	 * "Don't show again". "Ok" also marks the hint as shown and starts
	 * <code>startIntent</code>.
	 * 
	 * @param hinttitle
	 *            string resource id
	 * @param hint
	 *            string resource id
	 * @param prefsname_
	 *            String identifier in preferences
	 * @param startIntent
	 *            activity to start on "Ok"
	 * @return Showed dialog, or null if it is not shown
	 */
	public Dialog showDialog(int hinttitle, int hint, final String prefsname_, final Intent startIntent) {
		if (prefs.getBoolean(prefsname_, false)) {
			// do not show
			return null;
		}
		// else show
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(hinttitle));
		dialog.setMessage(context.getString(hint));
		dialog.setCancelable(true);

		// Unlike the other variant, Ok also stores the flag, so the hint is not shown again once
		// the activity was started; Cancel stores nothing.
		dialog.setButton(context.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// save pref, this hint is not shown in later calls
				prefs.edit().putBoolean(prefsname_, true).commit();
				dialog.dismiss();
				// context must be an Activity unless startIntent carries FLAG_ACTIVITY_NEW_TASK.
				context.startActivity(startIntent);
			}
		});

		dialog.setButton2(context.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setButton3(context.getString(R.string.dontshowagain), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// save pref, this hint is not shown in later calls
				prefs.edit().putBoolean(prefsname_, true).commit();
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

}
