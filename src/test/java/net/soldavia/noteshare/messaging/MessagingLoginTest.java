/*
 * Tests of the messaging login as a user meets it. A password entered in the settings is checked
 * against the test server, which answers with a success toast, a wrong-password dialog or an
 * unknown-user dialog. A login page that loads again after the login leaves no spinner behind. The
 * credentials reach the plugin only when its signature matches the app's.
 */
package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.plugins.PluginManager;
import net.soldavia.noteshare.preferences.DefaultSharedPrefActivity;
import net.soldavia.noteshare.webview.WebActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingLoginTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own server
	 * rule with its own users.
	 */
	@Rule
	public MessagingServerRule server = new MessagingServerRule();

	@Test
	public void aPasswordEnteredInTheSettingsIsTestedOnTheServer() throws Exception {
		server.addUser("anna", "secret");
		NoteShareActivity drawing = MessagingUi.startDrawingScreen();
		MessagingUi.clickMenuPiece(drawing, MessagingUi.PIECE_SETTINGS);
		final DefaultSharedPrefActivity settings = MessagingUi.startNext(drawing, DefaultSharedPrefActivity.class);

		MessagingUi.enterPreference(settings, "username", "anna");
		MessagingUi.enterPreference(settings, "password", "secret");
		// The answer is not read at once; the looper runs until the success toast appears.
		MessagingServerRule.idleUntil(() -> "Login successful.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		MessagingUi.enterPreference(settings, "password", "wrong");
		// the progress dialog (200) gives way to the wrong-password dialog (202)
		MessagingServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		// The title names the user whose password failed.
		assertEquals("Wrong password for anna", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		ShadowDialog.getLatestDialog().dismiss();

		// An unknown user gets a MaterialDialog rather than an AlertDialog, so this wait tells the
		// two answers apart.
		MessagingUi.enterPreference(settings, "username", "bert");
		MessagingUi.enterPreference(settings, "password", "secret");
		MessagingServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The user bert does not exist", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
	}

	@Test
	public void aLoginPageThatComesBackAfterTheLoginIsNotPostedAgain() throws Exception {
		MessagingUi.storeUser("anna", "expired");
		NoteShareActivity drawing = MessagingUi.startDrawingScreen();
		MessagingUi.clickMenuPiece(drawing, MessagingUi.PIECE_ONLINE_GALLERY);
		MessagingUi.continueWithoutSaving();
		WebActivity web = MessagingUi.startNext(drawing, WebActivity.class);
		WebView page = (WebView) web.findViewById(R.id.web_view);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// The login page finishes loading twice, as when it comes back after the login was posted.
		// The spinner must then be gone rather than kept showing for a second post.
		client.onPageFinished(page, MessagingServerRule.BASE + "login.html");
		client.onPageFinished(page, MessagingServerRule.BASE + "login.html");
		assertEquals(View.GONE, web.findViewById(R.id.progress_spinner).getVisibility());
	}

	@Test
	public void theCredentialsGoOnlyToAPluginSignedLikeTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The app is signed with one signature and the plugin with another. A mismatch must start
		// no service.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = PluginManager.PLUGIN_PACKAGE;
		plugin.signatures = new Signature[] { new Signature("0c0d") };
		shadowOf(app.getPackageManager()).installPackage(plugin);
		new PluginManager(app).sendCredentials("anna", "secret");
		assertNull(shadowOf(app).getNextStartedService());

		// Installing again under the same package name replaces the plugin, now signed like the
		// app. This time the service starts and receives the password as an extra.
		plugin.signatures = new Signature[] { new Signature("0a0b") };
		shadowOf(app.getPackageManager()).installPackage(plugin);
		new PluginManager(app).sendCredentials("anna", "secret");
		assertEquals("secret", shadowOf(app).getNextStartedService().getStringExtra("password"));
	}
}
