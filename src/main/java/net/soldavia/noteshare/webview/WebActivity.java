/*
 * Shows the help page, a user page or an image stream from the server in a WebView, picked by the
 * intent's view extra. onCreate loads preferences and binds views, then onNewIntent builds the web
 * client around login post data, sends an analytics screen hit and keeps any user extra;
 * onPostCreate then runs loadURLByView. A held user is posted once as form data and then cleared,
 * so later loads use plain URLs.
 */
package net.soldavia.noteshare.webview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.soldavia.noteshare.NoteShareWebViewClient;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.data.User;

import org.apache.http.util.EncodingUtils;

public class WebActivity extends AppCompatActivity {

	private AdView adView;

	protected NoteShareWebViewClient wvclient;
	public static final String EXTRA_KEY_USERNAME = "username";
	public static final String EXTRA_KEY_VIEW = "view";

	protected SharedPreferences prefs;
	@InjectView(R.id.web_view)
	protected WebView webView;
	@InjectView(R.id.webtoolbar)
	protected Toolbar toolbar;
	protected String lang;
	protected String view;
	protected User user = null;

	@InjectView(R.id.progress_spinner)
	ProgressBar progressBar;

	public static final String VIEW_HELP = "help";
	public static final String VIEW_STREAM = "stream";
	public static final String VIEW_USER = "user";

	Tracker tracker = null;

	/**
	 * Creates the tracker on the first call and returns the same one afterwards; synchronized so
	 * two first calls cannot each build one.
	 */
	synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
			tracker = googleAnalytics.newTracker(R.xml.global_tracker);

			tracker.enableAdvertisingIdCollection(true);

		}
		return tracker;
	}

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setContentView(R.layout.webview);
		ButterKnife.inject(this);
		// Runs after prefs and inject because onNewIntent reads prefs for post data and configures
		// webView; lang is set afterwards but is only read once onPostCreate loads a page.
		onNewIntent(getIntent());
		lang = getString(R.string.lang);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		user = null;

		// The view string decides which page loadURLByView opens and whether back walks the web
		// history.
		view = intent.getExtras().getString(EXTRA_KEY_VIEW);

		webView.getSettings().setJavaScriptEnabled(true);
		// The client gets login post data built from the credentials stored at this moment.
		wvclient = new NoteShareWebViewClient(getPostData(), view, this, getString(R.string.lang));
		webView.setWebViewClient(wvclient);

		Tracker t = getTracker();
		t.setScreenName(view);
		t.send(new HitBuilders.AppViewBuilder().build());

		webView.clearCache(true);
		webView.getSettings().setSavePassword(false);

		if (intent.getExtras() != null && intent.getExtras().containsKey("user")) {
			user = (User) intent.getExtras().get("user");
		}

		// Stores the intent so loadURLByView reads the username extra of the latest intent rather
		// than the first one.
		setIntent(intent);
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public String getServerUrl(String lang) {
		if (lang == null) {
			lang = "";
		}
		return (getString(R.string.server) + lang);
	}

	public void loadURLByView(boolean loadProgress) {
		if (view.equals(VIEW_USER)) {
			if (user != null) {

				webView.postUrl(getServerUrl(lang) + "user.html?nav=false", getPostDataForUser(user));
				// Cleared after posting so a later reload of this view takes the GET path instead
				// of posting the form again.
				user = null;
			} else {
				String username = prefs.getString("username", "");
				// A stored non-empty username loads the updateuser page, an empty one the user
				// page.
				if (username != null && !username.equals("")) {
					webView.loadUrl(getServerUrl(lang) + "/updateuser.html?nav=false");
				} else {
					webView.loadUrl(getServerUrl(lang) + "/user.html?nav=false");
				}
			}
			if (loadProgress) {
				showProgressBar();
			}
		} else if (view.equals(VIEW_STREAM)) {
			Bundle extras = getIntent().getExtras();

			// Without a username extra the stream view loads nothing and shows no spinner.
			if (extras != null && extras.containsKey(EXTRA_KEY_USERNAME)) {

				if (user != null) {
					webView.postUrl(getServerUrl(lang) + "imagestream.html?nav=false",
							getPostDataForUser(this.user));
					user = null;
				} else {
					String username = extras.getString(EXTRA_KEY_USERNAME);
					webView.loadUrl(getServerUrl(lang) + "/imagestream.html?" + EXTRA_KEY_USERNAME + "="
							+ username + "&nav=false");
				}
				if (loadProgress) {
					showProgressBar();
				}
			}
		} else if (view.equals(VIEW_HELP)) {
			webView.loadUrl(getString(R.string.help_link));
			if(loadProgress) {showProgressBar();}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		loadURLByView(true);
	}

	/**
	 * Builds the login form body from stored credentials, URL-encoding each value so for example a
	 * username "a b&c" becomes "a+b%26c"; if encoding fails the raw values are used.
	 */
	public byte[] getPostData() {
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		try {
			username = URLEncoder.encode(username, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String data = "j_username=" + username + "&j_password=" + password
				+ "&submit=submit";

		return EncodingUtils.getBytes(data, "BASE64");
	}

	/**
	 * Constructs postdata for a given user.
	 *
	 * @param user
	 *            The user
	 * @return The post data containing information from the given {@link User}
	 */
	public byte[] getPostDataForUser(User user) {

		// Any exception, such as URLEncoder getting a null name, password, Facebook id or email,
		// is logged and an empty array is returned.
		try {
			String name = URLEncoder.encode(user.getName(), "UTF-8");
			String pwd = URLEncoder.encode(user.getPwd(), "UTF-8");
			String facebookId = URLEncoder.encode(user.getFacebook_id(), "UTF-8");
			String email = URLEncoder.encode(user.getEmail(), "UTF-8");
			String firstname = null;
			String lastname = null;
			// First and last name are sent only as a pair; if either is null both are left out.
			if (user.getLastname() != null && user.getFirstname() != null) {
				lastname = URLEncoder.encode(user.getLastname(), "UTF-8");
				firstname = URLEncoder.encode(user.getFirstname(), "UTF-8");
			}

			// For example the result reads name=n&email=e&pwd=p&pwd2=p&facebook_id=f, followed by
			// &firstname=..&lastname=.. when both names exist.
			StringBuffer sb = new StringBuffer();
			sb.append("name=");
			sb.append(name);
			sb.append("&email=");
			sb.append(email);
			sb.append("&pwd=");
			sb.append(pwd);
			sb.append("&pwd2=");
			sb.append(pwd);
			sb.append("&");
			sb.append("facebook_id=");
			sb.append(facebookId);
			if (firstname != null && lastname != null) {
				sb.append("&");
				sb.append("firstname=");
				sb.append(firstname);
				sb.append("&");
				sb.append("lastname=");
				sb.append(lastname);
			}
			return EncodingUtils.getBytes(sb.toString(), "BASE64");
		} catch (Exception e) {
			Log.e(WebActivity.class.getName(), e.getMessage());
		}
		return new byte[] {};

	}

	public void back() {

		// Views other than user and stream step back through web history; those two views, or any
		// page with no history, close the activity.
		if (webView.canGoBack() && !view.equals(VIEW_USER) && !view.equals(VIEW_STREAM)) {
			webView.goBack();
		} else {
			finish();
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				break;
		}
		// Every item is reported as handled, though only the home button does anything.
		return true;
	}


}
