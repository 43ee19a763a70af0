package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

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
		MessagingServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Wrong password for anna", shadowTitle((AlertDialog) ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		MessagingUi.enterPreference(settings, "username", "bert");
		MessagingUi.enterPreference(settings, "password", "secret");
		MessagingServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The user bert does not exist", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
	}

	private static String shadowTitle(AlertDialog dialog) {
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
	}
}
