/*
 * Builds and shows one of three account dialogs chosen by an integer id. DialogsBuilder supplies
 * the user-not-found and wrong-password dialogs, and a platform progress dialog covers the login
 * test.
 */
package net.soldavia.noteshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;

import net.soldavia.noteshare.dialogs.DialogsBuilder;
import net.soldavia.noteshare.preferences.NoteSharePreferenceChangeListener;

/**
 * helper class to show account-related dialogs.
 */
public class AccountDialogDelegate {

	public final static int DIALOG_PROGRESS_TESTUSER = 200;
	public final static int DIALOG_NOTEXISTING = 201;
	public final static int DIALOG_WRONGPWD = 202;

	protected DialogsBuilder dialogsBuilder;
	protected Context context;

	public AccountDialogDelegate(Context ctx, SharedPreferences prefs) {
		context = ctx;
		dialogsBuilder = new DialogsBuilder(ctx, prefs);
	}

	/**
	 * Each returned dialog is already showing. The two error dialogs name the user from
	 * NoteSharePreferenceChangeListener.getTestUsername(), and an id other than the three
	 * constants returns null without showing anything.
	 */
	public Dialog showDialog(int id) {
		Dialog out = null;
		switch (id) {
		case DIALOG_PROGRESS_TESTUSER:
			out = ProgressDialog.show(context, context
					.getString(R.string.msg_test_login), "");
			break;
		case DIALOG_NOTEXISTING:
			MaterialDialog notExistingDialog = dialogsBuilder.getUserNotExistingDialog(NoteSharePreferenceChangeListener
					.getTestUsername());
			out = notExistingDialog;
			notExistingDialog.show();
			break;
		case DIALOG_WRONGPWD:
			AlertDialog wrongPwdDialog = dialogsBuilder.getWrongPwdDialog(NoteSharePreferenceChangeListener.getTestUsername());
			out = wrongPwdDialog;
			wrongPwdDialog.show();
			break;
		}
		return out;
	}

}
