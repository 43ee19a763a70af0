package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.ReloadMissingImagesService;
import net.soldavia.noteshare.preferences.PrefHandler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingReceiveTest {

	@Rule
	public MessagingServerRule server = new MessagingServerRule();

	@Test
	public void messagesFromAnotherUserAreDownloadedStoredNotifiedAndTheirImagesFetched() throws Exception {
		server.addUser("finn", "pw");
		server.addUser("gina", "pw2");
		server.upload("gina", "pw2", "finn", "hello finn", null);
		server.upload("gina", "pw2", "finn", "look at this", MessagingServerRule.png(Color.RED));
		MessagingUi.storeUser("finn", "pw");

		NoteShareActivity drawing = MessagingUi.startDrawingScreen();
		// the new-messages mark comes once all rows are stored
		MessagingServerRule.idleUntil(() -> PrefHandler.getNewMessages(drawing));
		assertEquals(2, MessagingUi.messages(drawing).getCount());

		Cursor rows = MessagingUi.messages(drawing);
		rows.moveToFirst();
		assertEquals("gina", rows.getString(rows.getColumnIndex("fromuser")));
		assertEquals("finn", rows.getString(rows.getColumnIndex("touser")));
		assertEquals("hello finn", rows.getString(rows.getColumnIndex("messagetext")));
		assertEquals(0, rows.getInt(rows.getColumnIndex("hasimage")));
		rows.moveToNext();
		assertEquals("look at this", rows.getString(rows.getColumnIndex("messagetext")));
		assertEquals(1, rows.getInt(rows.getColumnIndex("hasimage")));
		int imageId = rows.getInt(rows.getColumnIndex("externalid"));
		rows.close();

		NotificationManager notifications = (NotificationManager) drawing.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("gina", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("look at this", notification.extras.getString(Notification.EXTRA_TEXT));

		Intent reload;
		do {
			reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("the missing images are not fetched", reload);
		} while (!ReloadMissingImagesService.class.getName().equals(reload.getComponent().getClassName()));
		Robolectric.buildService(ReloadMissingImagesService.class, reload).create().startCommand(0, 1);
		File image = new File(drawing.getFilesDir(), "m.finn." + imageId + ".png");
		MessagingServerRule.idleUntil(() -> new File(image.getPath() + ".thumb").exists());
		assertEquals(Color.RED, BitmapFactory.decodeFile(image.getPath()).getPixel(5, 5));
	}
}
