package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.preferences.DefaultSharedPrefActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingLoginTest {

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
		MessagingServerRule.idleUntil(() -> "Login successful.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		MessagingUi.enterPreference(settings, "password", "wrong");
		// the progress dialog (200) gives way to the wrong-password dialog (202)
		MessagingServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Wrong password for anna", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		ShadowDialog.getLatestDialog().dismiss();

		MessagingUi.enterPreference(settings, "username", "bert");
		MessagingUi.enterPreference(settings, "password", "secret");
		MessagingServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The user bert does not exist", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
	}
}
