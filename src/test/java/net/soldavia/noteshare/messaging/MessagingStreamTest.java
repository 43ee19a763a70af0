package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.webview.WebActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingStreamTest {

	@Rule
	public MessagingServerRule server = new MessagingServerRule();

	@Test
	public void theDrawingGoesToTheStreamUnderItsTitleAndItsRowIsMarkedSent() throws Exception {
		server.addUser("dora", "pw");
		MessagingUi.storeUser("dora", "pw");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NoteShareActivity drawing = MessagingUi.startDrawingScreen();
		MessagingUi.drawStroke(drawing);

		MessagingUi.sendToStream(drawing, "Sunset");
		MessagingServerRule.idleUntil(() -> "Your drawing is in the stream.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		String page = new String(server.get("en/imagestream.html?username=dora"), "UTF-8");
		assertTrue(page, page.contains("Sunset"));
		byte[] image = server.get("image?messageid=1");
		assertEquals((byte) 0x89, image[0]);
		assertEquals('P', image[1]);
		Cursor row = drawing.getContentResolver().query(Uri.parse("content://" + drawing.getString(R.string.messages_authority) + "/messages"),
				new String[] { "fromuser", "touser", "messagetext", "hasimage", "send" }, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("dora", row.getString(0));
		assertTrue(row.isNull(1));
		assertEquals("Sunset", row.getString(2));
		assertEquals(1, row.getInt(3));
		assertEquals(1, row.getInt(4));
		row.close();
	}

	@Test
	public void theOnlineGalleryShowsTheUsersStreamPage() throws Exception {
		server.addUser("emil", "pw");
		server.upload("emil", "pw", null, "Harbour", MessagingServerRule.png(Color.BLUE));
		MessagingUi.storeUser("emil", "pw");
		NoteShareActivity drawing = MessagingUi.startDrawingScreen();

		MessagingUi.clickMenuPiece(drawing, MessagingUi.PIECE_ONLINE_GALLERY);
		MessagingUi.continueWithoutSaving();
		WebActivity web = MessagingUi.startNext(drawing, WebActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals(MessagingServerRule.BASE + "en/imagestream.html?username=emil&nav=false", url);
		String page = new String(server.get(url.substring(MessagingServerRule.BASE.length())), "UTF-8");
		assertTrue(page, page.contains("Harbour") && page.contains("image?messageid=1"));
	}

	@Test
	public void helpLoadsItsPage() throws Exception {
		NoteShareActivity drawing = MessagingUi.startDrawingScreen();

		MessagingUi.clickMenuPiece(drawing, MessagingUi.PIECE_HELP);
		WebActivity web = MessagingUi.startNext(drawing, WebActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals(drawing.getString(R.string.help_link), url);
		String page = new String(server.get(url.substring(MessagingServerRule.BASE.length())), "UTF-8");
		assertTrue(page, page.contains("<h1>Help</h1>"));
	}
}
