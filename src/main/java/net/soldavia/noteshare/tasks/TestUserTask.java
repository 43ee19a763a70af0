/*
 * Checks a user name and password against the server's testlogin endpoint in the background and
 * reacts on the UI thread with a toast or an account dialog. doInBackground posts the URL-encoded
 * credentials, reads JSON lines until one has a status, and maps it through TestUserResult;
 * failures yield ERROR. A static flag, cleared in onPostExecute, makes a run that starts while
 * another is in progress return null, which onPostExecute ignores. Dialogs appear only when
 * setDialogActivity was called before execute.
 */
package net.soldavia.noteshare.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.soldavia.noteshare.AccountDialogDelegate;
import net.soldavia.noteshare.R;
import net.soldavia.tools.ssl.SSLHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TestUserTask extends AsyncTask<String, String, TestUserResult> {
	/**
	 * Static and shared by all instances; onPreExecute also reads it to skip the progress dialog
	 * while a check is running.
	 */
	private static boolean alreadyRunning = false;
	protected Context context;
	protected String pwd;
	protected String username = null;
	protected boolean showMessages = true;
	protected SharedPreferences prefs;
	private AlertDialog progress = null;
	protected Activity dialogActivity = null;

	public TestUserTask(Context c, String username, String password,
			boolean showMessages) {
		this.context = c;
		this.username = username;
		this.pwd = password;
		this.showMessages = showMessages;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected TestUserResult doInBackground(String... params) {
		// A null result marks a skipped run; onPostExecute returns early on it and leaves the flag
		// to the run that set it.
		if (alreadyRunning)
			return null;
		alreadyRunning = true;

		try {
			this.pwd = URLEncoder.encode(this.pwd, "UTF-8");
			this.username = URLEncoder.encode(this.username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String serverurl = context.getString(R.string.server);
		DefaultHttpClient httpClient = SSLHelper.getHttpClient();
		String url = serverurl + "testlogin";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("username", this.username));
		nameValuePairs.add(new BasicNameValuePair("password", this.pwd));

		TestUserResult result = TestUserResult.ERROR;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);

			BufferedReader r = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String line;
			// the first line carrying a status decides the result
			while ((line = r.readLine()) != null) {
				JSONObject json = new JSONObject(line);
				if (json.has("status")) {
					int resultInt = json.getInt("status");
					result = TestUserResult.getTestUserResultFor(resultInt);
					break;
				}
			}
		} catch (Exception e) {
			// Any failure, including a line that is not JSON, ends with ERROR; a response without
			// any status line also keeps the ERROR set above.
			result = TestUserResult.ERROR;
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		if (showMessages && !alreadyRunning && dialogActivity != null)
			dialogActivity.showDialog(AccountDialogDelegate.DIALOG_PROGRESS_TESTUSER);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(TestUserResult result) {
		if (result == null)
			return;
		try {
			if (dialogActivity != null) {
				// With an activity present it replaces context for the toasts, and the progress
				// dialog opened in onPreExecute is dismissed.
				context = dialogActivity;
				dialogActivity.dismissDialog(AccountDialogDelegate.DIALOG_PROGRESS_TESTUSER);
			}
			switch (result) {
			case OK:
				// The success and server-error toasts depend only on showMessages, while the
				// not-existing and wrong-password dialogs depend only on dialogActivity.
				if (showMessages)
					Toast.makeText(context, R.string.msg_login_success,
							Toast.LENGTH_SHORT).show();
				break;
			case NOTEXISTING:
				if (dialogActivity != null)
					dialogActivity
							.showDialog(AccountDialogDelegate.DIALOG_NOTEXISTING);
				break;
			case WRONGPASSWORD:
				if (dialogActivity != null)
					dialogActivity
							.showDialog(AccountDialogDelegate.DIALOG_WRONGPWD);
				break;
			default:
				if (showMessages)
					Toast.makeText(context, R.string.msg_server_error,
							Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable e) {
			Log.e(TestUserTask.class.getCanonicalName(),
					"error after testing user login: ", e);
		} finally {
			// The flag is cleared even when showing a dialog or toast throws, so later checks are
			// not blocked.
			this.alreadyRunning = false;
		}
		super.onPostExecute(result);
	}

	public Activity getDialogActivity() {
		return dialogActivity;
	}

	public void setDialogActivity(Activity dialogActivity) {
		this.dialogActivity = dialogActivity;
	}

	public String getUsername() {
		return username;
	}
}
