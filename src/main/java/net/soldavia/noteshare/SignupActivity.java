/*
 * Registration screen. The button checks the input locally, shows an indeterminate progress dialog
 * and runs SignupTask. The task's callback leads to onSignupSuccess or onSignupFailed. The button
 * stays disabled while the request runs, and both outcomes enable it again. On success the name
 * and password are saved under "username" and "password", the keys ReloadMissingImagesService
 * reads. The activity then closes when the confirmation snackbar is dismissed. The login link just
 * finishes the activity.
 */
package net.soldavia.noteshare;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;

import net.soldavia.noteshare.tasks.SignupTask;

public class SignupActivity extends AppCompatActivity {
	private static final String TAG = "SignupActivity";

	@InjectView(R.id.input_name)
	EditText nameText;
	@InjectView(R.id.input_email)
	EditText emailText;
	@InjectView(R.id.input_password)
	EditText passwordText;
	@InjectView(R.id.btn_signup)
	Button signupButton;
	@InjectView(R.id.link_login)
	TextView loginLink;
    @InjectView(R.id.input_password2)
    EditText confirmPasswordText;
	@InjectView(R.id.toolbar)
	Toolbar toolbar;
	
	MaterialDialog progressDialog = null;
	/**
	 * Captured when the form is submitted and read again in onSignupSuccess to save the
	 * credentials.
	 */
	String name,email,pwd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		// Must follow setContentView so the annotated ids can be found in the inflated layout.
		ButterKnife.inject(this);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setTitle(R.string.create_account_activity);
		}
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signup();
			}
		});

		loginLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the registration screen
				finish();
			}
		});
	}

	public void signup() {
		Log.d(TAG, "Signup");

		// On invalid input the field errors set by validate stay visible and a failure snackbar is
		// shown, without calling the server.
		if (!validate()) {
			onSignupFailed();
			return;
		}

		// Disabled so a second tap cannot start another request while the task runs.
		signupButton.setEnabled(false);

		progressDialog = new MaterialDialog.Builder(this).title(
				R.string.create_account).content(R.string.please_wait)
				.progress(true, 0).show();

		name = nameText.getText().toString();
		email = emailText.getText().toString();
		pwd = passwordText.getText().toString();
        String confirmPwd = confirmPasswordText.getText().toString();
		SignupTask.ResultCallback callback = new SignupTask.ResultCallback() {
			
			@Override
			public void onSuccess() {
				SignupActivity.this.onSignupSuccess();				
			}
			
			@Override
			public void onError() {
				SignupActivity.this.onSignupFailed();
			}
		};
		// The argument order here is name, password, then email.
		SignupTask task = new SignupTask(this,
				name, pwd,  email, callback, true);
		task.execute();

	}

	public void onSignupSuccess() {
		signupButton.setEnabled(true);
		setResult(RESULT_OK, null);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (progressDialog != null)
			progressDialog.dismiss();
		// signup sets both before starting the task, so they are null only if this method is
		// reached some other way.
		if (name != null && pwd != null) {
			prefs.edit().putString("username",name).commit();
			prefs.edit().putString("password",pwd).commit();
			// Closing is deferred to onDismissed so the message is seen. Any kind of dismissal,
			// whether timeout or swipe, finishes the activity.
			Snackbar snack = Snackbar.make(signupButton, R.string.account_success, Snackbar.LENGTH_SHORT);
			snack.addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					SignupActivity.this.finish();
				}

				@Override
				public void onShown(Snackbar snackbar) {

				}
			});
			snack.show();
		}

	}

	public void onSignupFailed() {
		Snackbar.make(signupButton,R.string.account_error, Snackbar.LENGTH_SHORT).show();
				
		if (progressDialog != null)
			progressDialog.dismiss();
		signupButton.setEnabled(true);
	}

	/**
	 * Every check runs instead of stopping at the first failure, so each field shows its own error
	 * at once.
	 */
	public boolean validate() {
		boolean valid = true;

		String name = nameText.getText().toString();
		String email = emailText.getText().toString();
		String password = passwordText.getText().toString();
        String confirmPassword = confirmPasswordText.getText().toString();

		// For example "ab" fails. An empty name is also covered by the length test.
		if (name.isEmpty() || name.length() < 3) {
			nameText.setError("at least 3 characters");
			valid = false;
		} else {
			nameText.setError(null);
		}

		if (email.isEmpty()
				|| !Patterns.EMAIL_ADDRESS.matcher(email)
						.matches()) {
			emailText.setError("enter a valid email address");
			valid = false;
		} else {
			emailText.setError(null);
		}

		// Only the length is tested, 4 to 10 inclusive; the characters themselves are not checked.
		if (password.isEmpty() || password.length() < 4
				|| password.length() > 10) {
			passwordText.setError("between 4 and 10 alphanumeric characters");
			valid = false;
		} else {
			passwordText.setError(null);
		}

        // A mismatch is reported on the first password field and replaces any length error shown
        // there.
        if (!password.equals(confirmPassword))
        {
            passwordText.setError("passwords do not match!");
            valid = false;
        }
        else if (valid)
        {
            passwordText.setError(null);
        }

		return valid;
	}
}
