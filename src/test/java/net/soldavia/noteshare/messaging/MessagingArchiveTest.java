/*
 * Robolectric tests of the message archive against the local server that MessagingServerRule
 * provides around each test. receive() creates two accounts, uploads an image message and a text
 * message from gina to finn, starts the drawing screen as finn and waits until both rows are
 * stored and the new-messages mark is set. The tests open the archive overview and then gina's
 * conversation. They tap a message to fetch its missing image and use the image viewer's menu to
 * answer, move the image to the canvas or delete it. They also use a message's context menu and
 * resend unsent messages after a failed upload. Small helpers read list rows by adapter position,
 * count the process's open descriptors on a file and find dialog buttons by their text.
 */
package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import net.soldavia.noteshare.ShowImageActivity;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.scribmasterlib.DrawView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingArchiveTest {

	/**
	 * JUnit applies the rule around every test; some tests stop and restart the server through it.
	 */
	@Rule
	public MessagingServerRule server = new MessagingServerRule();

	/** gina sends finn a drawing, then a text; finn's app starts and receives both. */
	NoteShareActivity receive() throws Exception {
		server.addUser("finn", "pw");
		server.addUser("gina", "pw2");
		// The first upload carries a red PNG and the second has none, so the conversation holds
		// one image message followed by one text message.
		server.upload("gina", "pw2", "finn", "look at this", MessagingServerRule.png(Color.RED));
		server.upload("gina", "pw2", "finn", "hello finn", null);
		// finn's credentials are stored before the drawing screen starts, so the messages are
		// fetched for finn when it starts.
		MessagingUi.storeUser("finn", "pw");
		final NoteShareActivity drawing = MessagingUi.startDrawingScreen();
		// the new-messages mark is set after the rows are stored, in the same step that shows the archive
		MessagingServerRule.idleUntil(() -> MessagingUi.messages(drawing).getCount() == 2 && PrefHandler.getNewMessages(drawing));
		return drawing;
	}

	/** How many of the process's open files are path. */
	static long openFiles(String path) throws Exception {
		long n = 0;
		// This relies on Linux /proc, where each entry is one descriptor open in this process and
		// links to the file it refers to.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Both sides are canonicalised, so a descriptor counts once when its link resolves to
			// the same file as path.
			n += fd.getCanonicalPath().equals(new File(path).getCanonicalPath()) ? 1 : 0;
		}
		return n;
	}

	/** The conversation with gina, opened from the archive's overview. */
	MessageActivity openConversation(NoteShareActivity drawing) {
		MessageActivity overview = (MessageActivity) startArchive(drawing);
		ListView conversations = (ListView) overview.findViewById(R.id.messagesView);
		// The overview has two list entries, and gina's conversation sits at position 1.
		assertEquals(2, conversations.getAdapter().getCount());
		assertEquals("gina", ((TextView) row(conversations, 1).findViewById(R.id.toUser)).getText().toString());
		conversations.performItemClick(row(conversations, 1), 1, 0);
		// startNext starts the activity that the click asked for, because Robolectric only records
		// the launch.
		return MessagingUi.startNext(overview, MessageActivity.class);
	}

	MessageActivity startArchive(NoteShareActivity drawing) {
		MessagingUi.chooseOption(drawing, R.id.messagearchive);
		return MessagingUi.startNext(drawing, MessageActivity.class);
	}

	/** The row the list shows at position. */
	static android.view.View row(ListView list, int position) {
		// Idling first lets pending adapter and layout work finish, so the children exist before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt indexes only the visible children, so the first visible position is
		// subtracted; position 2 with position 0 at the top gives child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void theArchiveShowsTheConversationsAndAMissingImageIsFetchedWhenItsMessageIsTapped() throws Exception {
		NoteShareActivity drawing = receive();
		MessageActivity conversation = openConversation(drawing);
		ListView messages = (ListView) conversation.findViewById(R.id.messagesView);
		assertEquals("look at this", ((TextView) row(messages, 1).findViewById(R.id.messageText)).getText().toString());
		assertEquals("hello finn", ((TextView) row(messages, 2).findViewById(R.id.messageText)).getText().toString());

		// The image is stored under the receiver's name and the message's external id 1.
		final File image = new File(conversation.getFilesDir(), "m.finn.1.png");
		// The first tap on a message whose image is missing fetches it, and the thumbnail file
		// appears once the fetch is done.
		messages.performItemClick(row(messages, 1), 1, 0);
		MessagingServerRule.idleUntil(() -> new File(image.getPath() + ".thumb").exists());
		// The descriptor count taken here is the baseline; binding the row three more times must
		// not raise it.
		long open = openFiles(image.getPath() + ".thumb");
		for (int i = 0; i < 3; i++) {
			messages.getAdapter().getView(1, null, messages);
		}
		assertTrue("a bound row leaves its thumbnail open", openFiles(image.getPath() + ".thumb") <= open);
		// With the image now present, a second tap opens the viewer with the image path and
		// external id 1.
		messages.performItemClick(row(messages, 1), 1, 0);
		ShowImageActivity shown = MessagingUi.startNext(conversation, ShowImageActivity.class);
		assertEquals(image.getPath(), shown.getIntent().getStringExtra("image"));
		assertEquals(1, shown.getIntent().getIntExtra("extid", -1));
	}

	@Test
	public void anImageIsAnsweredDeletedOrTakenToTheCanvas() throws Exception {
		NoteShareActivity drawing = receive();
		MessageActivity conversation = openConversation(drawing);
		ListView messages = (ListView) conversation.findViewById(R.id.messagesView);
		final File image = new File(conversation.getFilesDir(), "m.finn.1.png");
		messages.performItemClick(row(messages, 1), 1, 0);
		MessagingServerRule.idleUntil(() -> new File(image.getPath() + ".thumb").exists());
		messages.performItemClick(row(messages, 1), 1, 0);

		ShowImageActivity shown = MessagingUi.startNext(conversation, ShowImageActivity.class);
		imageMenuButton(R.string.msgs_option_answer).performClick();
		// The last contact is cleared after the answer tap, so the assertion shows that the
		// contact is set when the drawing screen is shown again.
		PrefHandler.setLastContact("", drawing);
		MessagingUi.returnToDrawingScreen(shown);
		assertEquals("gina", PrefHandler.getLastContact(drawing));
		assertTrue(MessagingUi.shows(drawing, "gina is now the receiver."));

		// The viewer is started again from the conversation for the next menu choice.
		shown = MessagingUi.startNext(conversation, ShowImageActivity.class);
		imageMenuButton(R.string.msgs_option_tocanvas).performClick();
		Intent toCanvas = MessagingUi.returnToDrawingScreen(shown);
		// "To canvas" returns to the drawing screen with the image path in the loadimage extra,
		// and the canvas then stops being empty.
		assertEquals(image.getPath(), toCanvas.getStringExtra("loadimage"));
		final DrawView canvas = (DrawView) drawing.findViewById(R.id.drawView);
		MessagingServerRule.idleUntil(() -> !canvas.getLayerContainer().isImageEmpty());

		// The delete choice asks for confirmation; after the positive answer, the image file and
		// its row are removed, leaving one stored message.
		messages.performItemClick(row(messages, 1), 1, 0);
		shown = MessagingUi.startNext(conversation, ShowImageActivity.class);
		imageMenuButton(R.string.msgs_option_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Message deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(image.exists());
		assertEquals(1, MessagingUi.messages(drawing).getCount());
	}

	@Test
	public void aMessageIsCopiedOrDeletedFromItsContextMenu() throws Exception {
		NoteShareActivity drawing = receive();
		MessageActivity conversation = openConversation(drawing);
		ListView messages = (ListView) conversation.findViewById(R.id.messagesView);

		// Row 2 is the text message, and its text must land on the clipboard.
		chooseFromContextMenu(messages, 2, conversation.getString(R.string.menu_copytoclipboard));
		ClipboardManager clipboard = (ClipboardManager) conversation.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello finn", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Row 1 is the image message, deleted through the confirmation dialog.
		chooseFromContextMenu(messages, 1, conversation.getString(R.string.msgs_option_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Message deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, MessagingUi.messages(drawing).getCount());
		// Footer views are left out of the count, so only the adapter's own rows are compared.
		assertEquals(2, messages.getAdapter().getCount() - messages.getFooterViewsCount());
	}

	/** A long press on the message at position, then a choice in its menu. */
	static void chooseFromContextMenu(ListView list, int position, String choice) {
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu appears as the newest dialog, an AlertDialog whose list holds the
		// menu's titles.
		list.showContextMenuForChild(row(list, position));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their string value, and the first match is clicked, after which
			// the looper is idled so the choice takes effect.
			if (String.valueOf(items.getAdapter().getItem(i)).equals(choice)) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A missing choice fails the test instead of silently doing nothing.
		throw new AssertionError("no " + choice + " in the menu");
	}

	@Test
	public void aDrawingThatFailedToUploadIsSentAgainFromTheArchiveMenu() throws Exception {
		MessagingUi.storeUser("hugo", "pw");
		// Write permission is granted and the server is stopped, so the stream upload fails and
		// its row is stored with send 0.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		server.stop();
		NoteShareActivity drawing = MessagingUi.startDrawingScreen();
		MessagingUi.drawStroke(drawing);
		MessagingUi.sendToStream(drawing, "Draft");
		MessagingServerRule.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sending failed"));
		final Cursor row = MessagingUi.messages(drawing);
		row.moveToFirst();
		assertEquals(0, row.getInt(row.getColumnIndex("send")));

		// The restarted server gets hugo's account added again before the archive is opened.
		server.restart();
		server.addUser("hugo", "pw");
		drawing = MessagingUi.startDrawingScreen();
		MessageActivity archive = startArchive(drawing);
		ListView conversations = (ListView) archive.findViewById(R.id.messagesView);
		// The unsent drawing is listed under the ImageStream conversation.
		assertEquals("ImageStream", ((TextView) row(conversations, 1).findViewById(R.id.toUser)).getText().toString());
		MessagingUi.chooseOption(archive, R.id.sendopenmessages);
		// requery reloads the cursor on each poll until the resent row reads send 1.
		MessagingServerRule.idleUntil(() -> row.requery() && row.moveToFirst() && row.getInt(row.getColumnIndex("send")) == 1);
		// The stream page for hugo must now contain the drawing's "Draft" text.
		String page = new String(server.get("en/imagestream.html?username=hugo"), "UTF-8");
		assertTrue(page, page.contains("Draft"));
	}

	@Test
	public void aFailureAfterAnUnknownReceiverLeavesItsMessageToBeSentAgain() throws Exception {
		server.addUser("hugo", "pw");
		MessagingUi.storeUser("hugo", "pw");
		Context app = RuntimeEnvironment.getApplication();
		// unsent: a text to zed, who has no account, then a drawing whose image file is gone
		for (int i = 1; i <= 2; i++) {
			ContentValues row = new ContentValues();
			// Negative external ids -1 and -2 are used for the two rows, and the stream row has no
			// receiver.
			row.put("externalid", -i);
			row.put("fromuser", "hugo");
			row.put("touser", i == 1 ? "zed" : null);
			row.put("talkpartner", i == 1 ? "zed" : "ImageStream");
			row.put("messagetext", "text " + i);
			row.put("hasimage", i == 2);
			row.put("new", false);
			// The times 1 and 2 give the two rows a fixed order.
			row.put("time", i);
			row.put("send", 0);
			// The rows are inserted through the app's messages content provider under its
			// configured authority.
			app.getContentResolver().insert(Uri.parse("content://" + app.getString(R.string.messages_authority) + "/messages"), row);
		}
		NoteShareActivity drawing = MessagingUi.startDrawingScreen();
		MessagingUi.chooseOption(startArchive(drawing), R.id.sendopenmessages);
		final Cursor rows = MessagingUi.messages(drawing);
		// The test waits until the first row in cursor order reads send 2; the next row must still
		// read 0, left to be sent again.
		MessagingServerRule.idleUntil(() -> rows.requery() && rows.moveToFirst() && rows.getInt(rows.getColumnIndex("send")) == 2);
		rows.moveToNext();
		assertEquals(0, rows.getInt(rows.getColumnIndex("send")));
	}

	/** The image viewer's menu opens by itself over the image. */
	static Button imageMenuButton(int text) {
		// Idling lets the viewer show its menu dialog before the dialog's buttons are searched.
		shadowOf(Looper.getMainLooper()).idle();
		List<Button> buttons = new ArrayList<Button>();
		// collect walks the dialog's whole view tree and gathers every Button into the list.
		MessagingUi.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, buttons);
		for (Button b : buttons) {
			// Each button's text is compared with the resolved string, so the id names a label,
			// not a view.
			if (b.getText().toString().equals(b.getContext().getString(text))) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
