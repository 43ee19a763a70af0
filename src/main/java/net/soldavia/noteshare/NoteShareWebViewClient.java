/*
 * Keeps navigation inside the WebView, shows the parent's progress bar while a page loads and logs
 * in automatically. When a login page finishes and no login has been posted yet, it posts
 * loginPostData to the server's j_spring_security_check address. When the welcome page appears, it
 * loads the stream or user page chosen by the type given to the constructor. Any other page hides
 * the progress bar.
 */
package net.soldavia.noteshare;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.soldavia.noteshare.webview.WebActivity;

public class NoteShareWebViewClient extends WebViewClient {
	
	
	/**
	 * parent and sview are static, so building a new client replaces them for every instance.
	 */
	protected static WebActivity parent;

	protected static String sview;

	protected String lang;

	byte[] loginPostData = null;
	
	// set once the login data has been posted, so a login page that comes back is not posted again
	public static boolean loggedIn = false;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the URL in this same view and returning true keeps links from opening outside
		// the app.
		view.loadUrl(url);
		return true;
	}

	public void login(WebView view) {
		view.postUrl(
				parent.getString(
						R.string.server)
						+ "j_spring_security_check", loginPostData);
		loggedIn = true;
	}

	public NoteShareWebViewClient(byte[] loginPostData, String type, WebActivity parent, String lang) {
		this.loginPostData = loginPostData;
		sview = type;
		NoteShareWebViewClient.parent = parent;
		// Resetting loggedIn means a newly built client posts the login once again.
		loggedIn = false;
		this.lang = lang;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		try {
			parent.showProgressBar();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (url.contains("login.html") && !loggedIn) {
			login(view);

		} else if (url.contains("welcome.html")) {
			if (sview.equals("stream")) {
				view.loadUrl(
						parent.getServerUrl(lang) + "/imagestream.html?nav=false");
			} else if (sview.equals("user")) {
				view.loadUrl(
						parent.getServerUrl(lang) + "/user.html?nav=false");
			}
		} else {
			parent.hideProgressBar();
		}
	}

}
