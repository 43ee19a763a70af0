/*
 * Shows one-time hint dialogs and help overlays, recording in a private hint preferences file
 * which ones the user has already handled. createDialog builds an OK / Cancel / don't-show-again
 * dialog keyed by a name. Once that name is stored as true, it returns a NullDialog whose show()
 * does nothing, so callers can always call show(). getIntentForId supplies the activity for the
 * rate and handwrite hints. showHelpOverlay fades in a full-screen image and fades it out on a
 * tap.
 */
package net.soldavia.noteshare.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.preferences.PrefHandler;

public class HintDialogBuilder implements DialogIDs{

	protected SharedPreferences prefs;
	protected Context context;

	public static final String HINT_RECOMMEND = "recommend";
	public static final String HINT_RATE = "rate";
	public static final String HINT_FACEBOOK = "facebook";
	public static final String HINT_HANDWRITE = "handwrite";
	public static final String HINT_ANSWER = "answer";

	/**
	 * This preferences file is separate from the default app preferences, and its keys are hint
	 * and overlay names.
	 */
	public HintDialogBuilder(Context context) {
		this.context=context;
		this.prefs = context.getSharedPreferences(
				PrefHandler.HINT_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean alreadyShowedDialog(String dialogname) {
		return prefs.getBoolean(dialogname, false);
	}


	/**
	 * Returns null for any id other than HINT_RATE and HINT_HANDWRITE.
	 */
	public static Intent getIntentForId(String id, Context context) {
		Intent intent=null;
		switch (id) {
		case HINT_RATE:
			intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(context.getString(R.string.applink)));
			break;
		case HINT_HANDWRITE:
			intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(context.getString(R.string.handwritelink)));
			break;

		default:
			break;
		}
		return intent;
	}
	
	public MaterialDialog createDialog(int title, int text, final String dialogname,
			final Intent startIntent, final Tracker tracker) {

		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		MaterialDialog dialog;
		// A hint already marked as shown gets an inert dialog, and the builder is left
		// unconfigured.
		if (prefs.getBoolean(dialogname, false)) {
			dialog= new NullDialog(builder);
		}
		else {
		builder.title(context.getString(title));
		builder.content(context.getString(text));
		builder.positiveText(context.getString(R.string.ok));
		builder.negativeText(context.getString(R.string.cancel));
		builder.neutralText(R.string.dontshowagain);

		builder.autoDismiss(true);
		// Cancel only logs "<name>_<negative action>" and keeps the hint eligible. OK and
		// don't-show-again both store the name as true, and OK also logs the name and starts
		// startIntent.
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog materialDialog) {
				if (tracker != null)
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory(context
									.getString(R.string.tracking_category_marketing))
							.setAction(
									dialogname
											+ "_"
											+ context
													.getString(R.string.tracking_action_negative))
							.build());
				materialDialog.dismiss();
			}

			@Override
			public void onPositive(MaterialDialog materialDialog) {
				prefs.edit().putBoolean(dialogname, true).commit();
				if (tracker != null)
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory(
									context.getString(R.string.tracking_category_marketing))
							.setAction(dialogname).build());
				context.startActivity(startIntent);
			}
			
			@Override
			public void onNeutral(MaterialDialog dialog) {
				super.onNeutral(dialog);
				prefs.edit().putBoolean(dialogname, true).commit();
			}
		});
		
		dialog = builder.build();
		}
		return dialog;
	}
	
	/**
	 * Overrides show() to do nothing, so an already-handled hint never appears even though callers
	 * treat it like a normal dialog.
	 */
	public class NullDialog extends MaterialDialog {

		protected NullDialog(Builder builder) {
			super(builder);
		}

		/* (non-Javadoc)
		 * @see com.afollestad.materialdialogs.MaterialDialog#show()
		 */
		@Override
		public void show() {
		}
	};


	/**
	 * The animate() and float setAlpha calls are used only behind the SDK 12 check.
	 */
	@SuppressLint("NewApi")
	public Dialog showHelpOverlay(String overlayName, Activity activity, int overlayImageId) {
		Dialog result=null;
		// A null overlayName shows the overlay every time without recording it. A named overlay is
		// marked as shown before it is displayed, so it appears only once even if the user never
		// taps it.
		if (overlayName==null || !prefs.getBoolean(overlayName, false)) {
			if (overlayName!=null)
				prefs.edit().putBoolean(overlayName, true).commit();

			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.helpoverlay_layout);
			final ImageView iv=(ImageView) dialog.findViewById(R.id.overlayimage);
			iv.setImageDrawable(activity.getResources().getDrawable(overlayImageId));
			// The fade needs API 12. On older devices the image shows at full opacity and a tap
			// dismisses at once.
			if (android.os.Build.VERSION.SDK_INT >= 12) {
				iv.setAlpha(0f);
				// If starting the animation throws, the image is made fully opaque so it never
				// stays invisible.
				try {
					iv.animate().alpha(1f).setDuration(1000)
					.setListener(null);
				} catch (Throwable e) {
					iv.setAlpha(1f);
				}
			}
			LinearLayout overlayLayout = (LinearLayout)dialog.findViewById(R.id.helpoverlay_layout);
			overlayLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// On API 12 and later, dismissal waits for the 600 ms fade-out to end.
					if (Build.VERSION.SDK_INT >=12) {
					iv.animate()
					.alpha(0)
					.setDuration(600).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							dialog.dismiss();
						}
					});
					} else {
						dialog.dismiss();
					}
				}
			});
			dialog.show();
			result=dialog;
		}
		// Null when the named overlay had already been shown.
		return result;
	}
	
}
