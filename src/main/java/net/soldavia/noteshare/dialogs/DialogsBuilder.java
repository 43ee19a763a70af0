/*
 * Builds the app's confirmation, choice, text-entry and account dialogs from a Context and
 * SharedPreferences given at construction. Each getter returns a new dialog without showing it,
 * and the caller shows it. For list, input and some button dialogs, the caller passes the callback
 * that receives the user's choice. Other dialogs act on their own: they write preferences, send
 * analytics events when a Tracker is given, or start an activity through the stored Context, so
 * that Context must be able to start activities.
 */
package net.soldavia.noteshare.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.SignupActivity;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.noteshare.webview.WebActivity;
import net.soldavia.scribmasterlib.DrawView;

public class DialogsBuilder {
	
	private Context context;
	/**
	 * Written directly by the stylus and account dialogs. commit() makes each write finish before
	 * the next step runs.
	 */
	private SharedPreferences prefs;
	
	public DialogsBuilder(Context context, SharedPreferences prefs) {
		this.context=context;
		this.prefs=prefs;
	}
	
	/**
	 * Both buttons log an analytics event when tracker is non-null. Yes opens the premiumlink URL,
	 * and if no app can handle it, a generic error toast is shown instead of letting
	 * ActivityNotFoundException escape the callback.
	 */
	public MaterialDialog getBuyPremiumDialog(final Tracker tracker) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title(context.getString(R.string.buypremium));
		builder.content(context.getString(R.string.buypremiumforfeature));
		builder.positiveText(context.getString(R.string.yes));
		builder.negativeText(context.getString(R.string.no));
		builder.autoDismiss(true);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog materialDialog) {
				if (tracker!=null) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(context.getString(R.string.tracking_category_premium)).setAction(context.getString(R.string.tracking_action_negative))
						.build());
				}
			}

			@Override
			public void onPositive(MaterialDialog materialDialog) {
				if (tracker!=null) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(context.getString(R.string.tracking_category_premium)).setAction(context.getString(R.string.tracking_action_buy))
						.build());
				}
				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(context.getString(R.string.premiumlink)));
				try {
					context.startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					Toast toast = Toast.makeText(
							context,
							context.getString(R.string.msg_genericerror),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		return builder.build();
	}

	/**
	 * The title is a fixed string, and the callback receives the index and text of the chosen
	 * entry from exitValues.
	 */
	public MaterialDialog getSaveFinishDialog(MaterialDialog.ListCallback callback) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title("Exit");
		builder.items(R.array.exitValues);
		builder.itemsCallback(callback);
		return builder.build();
	}
	public MaterialDialog getSaveNextDialog(MaterialDialog.ListCallback callback) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title("Before you continue");
		builder.items(R.array.saveNextValues);
		builder.itemsCallback(callback);
		return builder.build();
	}
	/**
	 * The caller's callback decides what yes and no do, and autoDismiss closes the dialog after
	 * either button.
	 */
	public MaterialDialog getAreYouSureDialog(String title, MaterialDialog.ButtonCallback callback) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title(title);
		builder.content(context.getString(R.string.msg_sure));
		builder.positiveText(context.getString(R.string.yes));
		builder.negativeText(context.getString(R.string.no));
		builder.autoDismiss(true);
		builder.callback(callback);
		return builder.build();
	}
	
	/**
	 * Only the positive button has a handler; no simply closes the dialog.
	 */
	public MaterialDialog getTutorialSaveDialog(MaterialDialog.SingleButtonCallback continueCallback) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title("Tutorial");
		builder.content(context.getString(R.string.msg_showdeletewarning));
		builder.positiveText(context.getString(R.string.yes));
		builder.negativeText(context.getString(R.string.no));
		builder.autoDismiss(true);
		builder.onPositive(continueCallback);
		return builder.build();
	}

	/**
	 * The version is stored only when OK is pressed, so cancelling or dismissing the changelog
	 * leaves the stored version unchanged.
	 */
	public MaterialDialog getChangelogDialogAndSetVersion(final int version) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.positiveText(R.string.ok);
		builder.autoDismiss(true);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog materialDialog) {
				PrefHandler.setVersion(version, context);
			}

			@Override
			public void onNegative(MaterialDialog materialDialog) {
			}
		});
		builder.title(context.getText(R.string.changelog_title));
		builder.content(context.getText(R.string.changelog));
		MaterialDialog dialog = builder.build();
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Either button turns off future stylus checks. Yes also stores stylusOnly in preferences and
	 * applies it to the given DrawView at once, so it takes effect in the open drawing.
	 */
	public MaterialDialog getShowStylusDialog(final DrawView drawView) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.positiveText(R.string.yes);
		builder.negativeText(R.string.no);
		builder.autoDismiss(true);

		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog materialDialog) {
				PrefHandler.setCheckForStylus(false, context);
			}

			@Override
			public void onPositive(MaterialDialog materialDialog) {
				PrefHandler.setCheckForStylus(false, context);
				prefs.edit().putBoolean("stylusOnly", true).commit();
				drawView.getConfig().setStylusOnly(true);
			}
		});
		// Title and content are set on the built dialog rather than through the builder.
		MaterialDialog dialog = builder.build();
		dialog.setCancelable(true);
		dialog.setTitle(context.getString(R.string.hint_stylus_title));
		dialog.setContent(context.getString(R.string.hint_stylus_text));
		return dialog;
	}
	
	/**
	 * The input starts empty, and the callback receives the entered text when OK is pressed.
	 */
	public MaterialDialog getUploadStreamDialog(MaterialDialog.InputCallback callback) {
		return new MaterialDialog.Builder(context)
				.positiveText(context.getString(R.string.ok))
				.negativeText(context.getString(R.string.cancel))
				.title(context.getString(R.string.stream_upload_title))
				.content(context.getString(R.string.stream_upload_msg))
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input("", "", callback)
				.build();
	}

	/**
	 * setText prefills the field, and the multi-line flag lets the user enter line breaks.
	 */
	public MaterialDialog getEnterTextDialog(String setText, MaterialDialog.InputCallback callback) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title(R.string.textedit_title);
		builder.positiveText(R.string.ok);
		builder.negativeText(R.string.cancel);
		builder.content(R.string.textedit_desc);
		builder.cancelable(true);
		builder.autoDismiss(true);
		builder.inputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE).input("", setText, callback)
				.build();
		return builder.build();
	}
	
	/**
	 * The callback receives the index and text of the chosen background_array entry.
	 */
	public MaterialDialog getBackgroundDialog(MaterialDialog.ListCallback listCallback) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.items(R.array.background_array);
		builder.title(R.string.background_title);
		builder.autoDismiss(true);
		builder.itemsCallback(listCallback);
		MaterialDialog dialog = builder.build();
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Yes clears the stored username and password, then opens WebActivity on its user view; no
	 * only closes the dialog.
	 */
	public MaterialDialog getUserNotExistingDialog(String username) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title(context.getString(R.string.msg_title_usernotfound,
				username));
		builder.positiveText(context.getString(R.string.yes));
		builder.negativeText(context.getString(R.string.no));
		builder.autoDismiss(true);
		builder.cancelable(true);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Each edit is committed on its own, so both credentials are cleared before the
				// activity starts.
				prefs.edit().putString("username", "")
						.commit();
				prefs.edit().putString("password", "")
						.commit();
				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra(WebActivity.EXTRA_KEY_VIEW, WebActivity.VIEW_USER);
				context.startActivity(intent);
				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
			}
		});
		MaterialDialog dialog = builder.build();
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Builds a plain AlertDialog. ad is final so the button listeners can dismiss it. Yes behaves
	 * as in getUserNotExistingDialog, while the no and neutral buttons only close the dialog.
	 */
	public AlertDialog getWrongPwdDialog(String username) {
		final AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setTitle(context.getString(R.string.msg_title_userwrongpwd,
				username));
		ad.setMessage(context.getString(R.string.msg_userwrongpwd_text));
		ad.setButton(AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.yes), new DialogInterface.OnClickListener(){
					
					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putString("username", "").commit();
				prefs.edit().putString("password", "").commit();
				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra(WebActivity.EXTRA_KEY_VIEW, WebActivity.VIEW_USER);
				context.startActivity(intent);
						ad.dismiss();
					}});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.no), new DialogInterface.OnClickListener(){
					
					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ad.dismiss();
					}});
				ad.setButton(AlertDialog.BUTTON_NEUTRAL,
				context.getString(R.string.msg_nouser_noaccount), new DialogInterface.OnClickListener(){
					
					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ad.dismiss();
					}});

			ad.setCancelable(true);
		return ad;
	}

	/**
	 * The listener receives the index of the tapped templateArray entry.
	 */
	public AlertDialog getTemplateDialog(DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(R.array.templateArray, listener);
		
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.chooseTemplate);
		dialog.setCancelable(true);
		return dialog;
	}
	/**
	 * The positive button opens SignupActivity; the negative button only closes the dialog.
	 */
	public MaterialDialog getNewUserDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title(context.getString(R.string.msg_title_nouser));
		builder.content(context.getString(R.string.msg_nouser));
		builder
				.positiveText(R.string.msg_nouser_new);
		builder.negativeText(R.string.msg_nouser_noaccount);
		builder.autoDismiss(true);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				Intent intent = new Intent(context, SignupActivity.class);
				context.startActivity(intent);
				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
			}
		});
		return builder.build();
	}
}
