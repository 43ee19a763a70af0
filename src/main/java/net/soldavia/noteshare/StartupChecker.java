/*
 * Decides which dialog, if any, to show at app start, using a start counter and an intro flag from
 * PrefHandler. Until the intro has been shown, only the Intro activity is launched and the counter
 * is not advanced. After that, the rating hint comes every sixth start unless it was already
 * shown, and the Facebook hint every tenth start unless the rating hint came up. The changelog is
 * shown when the version changed and no hint appeared. Then plugins are notified and the counter
 * is incremented. The constructor casts the application context to ScribmasterApp to get the
 * tracker.
 */
package net.soldavia.noteshare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import net.soldavia.noteshare.dialogs.DialogIDs;
import net.soldavia.noteshare.dialogs.DialogsBuilder;
import net.soldavia.noteshare.dialogs.HintDialogBuilder;
import net.soldavia.noteshare.plugins.PluginManager;
import net.soldavia.noteshare.preferences.PrefHandler;

/**
 * This class helps to decide which startup messages to show.
 *
 */
public class StartupChecker implements DialogIDs {

	public static final String TAG = "StartupChecker";
	public static final int STARTS_FOR_RECOMMENDATION = 6; // show dialog on every sixth start
	public static final int STARTS_FOR_FACEBOOKPAGE = 10; // show dialog on every tenth start
	public static final String SCRIBMASTER_FB_ID = "YOUR_FACEBOOK_PAGE_ID";
	
	private Context context;
	private SharedPreferences prefs = null;
	private PluginManager pluginManager = null;
	private Activity parent = null;
	private Tracker tracker = null;
	private DialogsBuilder dialogsBuilder = null;
	private HintDialogBuilder hdb = null;
	
	
	public StartupChecker(Context context, SharedPreferences prefs, Activity parent) {
		super();
		this.context = context;
		this.prefs = prefs;
		this.parent = parent;
		pluginManager = new PluginManager(context);
		hdb = new HintDialogBuilder(context);
		tracker = ((ScribmasterApp) context.getApplicationContext())
				.getTrackingHelper().getTracker();
		dialogsBuilder = new DialogsBuilder(context, prefs);
	}

	/**
	 * Shows up to one hint and also the changelog popup when the version changed.
	 * Increments amount of starts after running this method.
	 * @return whether a hint or the intro was shown
	 */
	public boolean checkStartupsAndShowHints() {
		// Records whether the rating hint was shown this start, so the Facebook hint can be
		// skipped.
		boolean shownRating = false;
		// Starts true and is reset to shownRating only when the Facebook hint is skipped. It ends
		// true if either hint appeared, and also in the intro branch.
		boolean shownHint = true;
		int starts = PrefHandler
				.getStarts(context);

		// if this is the first start, we won't show anything but the Intro:
		boolean newIntroShown = PrefHandler
				.getNewIntroShown(context);

		// Nothing else runs in this branch, including the increment, so counting begins only once
		// the intro has been shown.
		if (!newIntroShown) {			
			Intent i = new Intent(context, Intro.class);
			context.startActivity(i);
			
		} else {

			// Example: at starts = 30, a multiple of both 6 and 10, the rating hint wins if it was
			// never shown; otherwise the Facebook hint appears. The starts > 0 test skips the very
			// first counted start.
			if (starts % StartupChecker.STARTS_FOR_RECOMMENDATION == 0 && starts > 0 && !hdb.alreadyShowedDialog("rate")) {
				showRatingDialog();
				shownRating = true;
			}			
			// show facebook dialog (but only if we did not show the
			// recommendation dialog)
			if (starts % StartupChecker.STARTS_FOR_FACEBOOKPAGE == 0 && starts > 0 && !shownRating) {
				showFacebookDialog();
			} else {
				shownHint = shownRating;
			}

			
			// test for changelog.
			try {				
				
					PackageInfo pi = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
					int pversion = pi.versionCode;
					int actual = PrefHandler.getVersion(context);
					// getStarts still equals starts here because the increment comes later. The
					// changelog needs a changed version code, no hint this start and more than 3
					// starts. Otherwise, a stored version of 0 within the first 3 starts is set
					// quietly, so new users see no changelog until a later version change.
					if (actual != pversion && !shownHint && PrefHandler.getStarts(context) > 3) {						
						showChangelogDialog();						
					} else if (actual == 0 && PrefHandler.getStarts(context) <=3)
						PrefHandler.setVersion(pversion, context); 

				
			} catch (PackageManager.NameNotFoundException e) {
				// The failure is only logged; the plugins and the counter are still updated.
				Log.e(TAG, "Error while testing for version:", e);
			}
			
			// inform plugins we have started.
			pluginManager.onStart();
						
			// Incremented once per start after the intro has been shown.
			PrefHandler.setStarts(starts + 1, context);
			
		}

		return shownHint;		
	}

	
	protected void showRatingDialog() {
		// The dialog is skipped when HintDialogBuilder supplies no intent for the id.
		Intent intent = HintDialogBuilder.getIntentForId("rate", context);
		if ("rate" != null && intent != null) {
			Dialog d = hdb.createDialog(R.string.hint_recommend_title,
					R.string.hint_recommend_text, "rate", intent, tracker);
			d.show();
		}
	}
	
	protected void showHandwriteDialog() {
		Intent intent = HintDialogBuilder.getIntentForId("handwrite", context);
		if ("handwrite" != null & intent != null) {
			Dialog d = hdb.createDialog(R.string.hint_handwrite_title,
					R.string.hint_handwrite_text, "handwrite", intent, tracker);
			d.show();
		}
	}
	protected void showFacebookDialog() {
		// The dialog's action uses an ACTION_VIEW intent for the page with this id.
		Intent intent = StartupChecker.getOpenFacebookIntent(context,StartupChecker.SCRIBMASTER_FB_ID);
		Dialog d = hdb.createDialog(R.string.hint_facebook_title,
				R.string.hint_facebook_text, "facebook", intent, tracker);
		d.show();
	}
	
	
	protected void showChangelogDialog() {
		// If looking up the app's own package fails, nothing is shown and nothing is logged.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			int pversion = pi.versionCode;						
			Dialog d = dialogsBuilder.getChangelogDialogAndSetVersion(pversion);
			d.show();			
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
	
	
	public static Intent getOpenFacebookIntent(Context context, String facebook_id) {

		// The id is appended to the Facebook base address, and any app that handles the link can
		// open it.
		return new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://www.facebook.com/" + facebook_id));
		
	}
	
	/**
	 * Only used for testing.
	 */
	@VisibleForTesting
	public Dialog getCreateUserDialog() {
		// Uses a new DialogsBuilder instead of the field created in the constructor.
		return	new DialogsBuilder(context, prefs).getNewUserDialog();
		
	}
}
