/*
 * Registers a new account by POSTing name, password, e-mail and app language to the server's
 * newuser endpoint, then reports to a ResultCallback on the UI thread. doInBackground returns
 * false at once while the static flag from an earlier run is still set; onPostExecute clears it.
 * The response is read line by line as JSON, and a status of 0 is the only outcome treated as
 * success.
 */
package net.soldavia.noteshare.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.soldavia.noteshare.R;
import net.soldavia.tools.ssl.SSLHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupTask extends AsyncTask<String, String, Boolean> {
	/**
	 * Static, so shared by every SignupTask; set in doInBackground and cleared in onPostExecute.
	 */
	private static boolean alreadyRunning = false;
	protected Context context;
	protected String email;
	protected String pwd;
	protected String username = null;
	protected boolean showMessages = true;
	protected SharedPreferences prefs;
	private AlertDialog progress = null;
    protected ResultCallback callback;

	public SignupTask(Context c, String username, String password,
			String email, ResultCallback cb, boolean showMessages) {
		this.context = c;
		this.username = username;
		this.pwd = password;
		this.email = email;
		this.showMessages = showMessages;
        this.callback = cb;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (alreadyRunning)
			return false;
		alreadyRunning = true;

		try {
			// username and pwd are replaced by their UTF-8 URL-encoded forms, so getUsername
			// returns the encoded name after the run.
			this.pwd = URLEncoder.encode(this.pwd, "UTF-8");
			this.username = URLEncoder.encode(this.username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String serverurl = context.getString(R.string.server);
		DefaultHttpClient httpClient = SSLHelper.getHttpClient();
		// The server string resource must end with a separator, since the path is appended
		// directly.
		String url = serverurl + "newuser";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("name", this.username));
		nameValuePairs.add(new BasicNameValuePair("pwd", this.pwd));
		nameValuePairs.add(new BasicNameValuePair("email", this.email));
		nameValuePairs.add(new BasicNameValuePair("lang", context
				.getString(R.string.lang)));

		TestUserResult result = TestUserResult.ERROR;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);

			BufferedReader r = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String line;
			// Each line is parsed as its own JSON object: the first with status 0 returns true, a
			// line that is not JSON returns false, and lines with another status or none are
			// skipped.
			while ((line = r.readLine()) != null) {
				try {
					JSONObject json = new JSONObject(line);
					if (json.has("status")) {
						int resultInt = json.getInt("status");
                        if (resultInt == 0)
                            return true;
					}
				} catch (JSONException e) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Clearing the flag lets the next signup run; onSuccess is called only for a true result.
		this.alreadyRunning = false;
        if(result){
            callback.onSuccess();
        }
        else {
            callback.onError();
        }
	}

	public String getUsername() {
		return username;
	}


    public interface ResultCallback {
        public void onSuccess();
        public void onError();
    }
}
