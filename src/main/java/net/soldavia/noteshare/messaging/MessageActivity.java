/*
 * Shows stored messages from the messages content provider in a list, in one of two modes.
 * Overview mode lists one row per conversation. Detail mode lists the messages with one user, and
 * is used when the launching intent carries the fromuser extra. Clicks and context-menu actions
 * first move the adapter's cursor to the touched row and call prepareFields, which copies that row
 * into shared fields; the menu handlers that follow read those fields. Callbacks from the delete
 * dialog and the upload tasks requery the cursor and scroll to the end of the list.
 */
package net.soldavia.noteshare.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.soldavia.noteshare.MainConstants;
import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.ShowImageActivity;
import net.soldavia.noteshare.dialogs.DialogsBuilder;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.noteshare.provider.MessagesContentProvider;
import net.soldavia.noteshare.tasks.DownloadImageTask;
import net.soldavia.noteshare.tasks.UploadFailedMessagesTask;
import net.soldavia.noteshare.tasks.UploadImageTask;

public class MessageActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		UploadFailedMessagesTask.EventReadyListener,
		UploadImageTask.EventReadyListener {
    private DialogsBuilder dialogsBuilder;

    /**
     * OVERVIEW shows one row per conversation partner, and DETAIL shows every message with one
     * user. The adapter receives the same value to choose how each row is drawn.
     */
    public static enum MessageMode {
	OVERVIEW, DETAIL;
    }

    ListView listView;

    AlertDialog messageDialog = null;

    ImageButton answerButton;
    ImageButton deleteButton;
    ImageButton handleButton;
    public String[] options;

    /**
     * Static, so it outlives this instance. It is set to the adapter's cursor just before
     * ShowImageActivity is started.
     */
    protected static Cursor lastCursor = null;

    ImageButton tocanvasButton;
    Toolbar toolbar;

    String filesdir = null;
    /**
     * The user whose conversation is shown, taken from the intent extra. It stays null in OVERVIEW
     * mode.
     */
    String fromuserview;
    /**
     * fromuser, touser, message, hasimage and extid describe the row last clicked or long-pressed,
     * as copied by prepareFields. Handlers that run later read them, so they are only meaningful
     * after a row has been prepared.
     */
    String fromuser = null;
    String touser = null;
    String username = null;
    String message = null;
    String server = null;
    String password = null;
    int hasimage = 0;
    ProgressDialog progress = null;
    public static final String EXTRA_DELETE = "delete";
    public static final String EXTRA_FROMUSER = "fromuser";
    /**
     * Stays -1 until a row has been prepared.
     */
    int extid = -1;

    MessageAdapter adapter = null;
    boolean showedHelp = false;
    SharedPreferences prefs;
    boolean showHelp=false;
    MessageMode messageMode=MessageMode.OVERVIEW;

    /**
     * Builds the dialog but does not show it. Yes deletes the image file and its thumbnail when
     * the file exists, then deletes the provider rows. Only when at least one row was removed does
     * it toast, dismiss and call the listener with (false, ""). If no row was removed, the dialog
     * stays open and the listener is not called.
     */
    public static AlertDialog createDeleteDialog(final Activity parent,
	    String filename, final int extid, final UploadImageTask.EventReadyListener listener) {
	final AlertDialog ad = new AlertDialog.Builder(parent).create();

	final File fi = new File(filename);
	ad.setCancelable(true);
	ad.setTitle(parent.getString(R.string.msg_deletemessage));
	ad.setButton(AlertDialog.BUTTON_POSITIVE, parent.getString(R.string.yes),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			if (fi != null && fi.exists()) {
			    fi.delete();
			    // The thumbnail sits next to the image under the same name plus ".thumb", the same
			    // name MessageAdapter loads.
			    File thumb = new File(fi.getAbsolutePath() + ".thumb");
			    if (thumb.exists()) {
				thumb.delete();
			    }
			}
			// Rows are matched on external id alone, so every local row with that id is removed.
			if (parent.getContentResolver().delete(
				Uri.parse("content://"
					+ parent.getString(R.string.messages_authority)
					+ "/messages"), "externalid=" + extid, null) > 0) {
			    Toast.makeText(parent,
				    parent.getString(R.string.msg_deleted),
				    Toast.LENGTH_SHORT).show();
			    ad.dismiss();
			    if (listener!=null){
				listener.onEventReady(false, "");
			    }
			}
		    }
		});
	ad.setButton(AlertDialog.BUTTON_NEGATIVE, parent.getString(R.string.no),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			ad.dismiss();
		    }
		});
	return ad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	options = new String[] {
		getString(R.string.msgs_option_showimage),
		getString(R.string.msgs_option_answer),
		getString(R.string.msgs_option_tocanvas),
		getString(R.string.msgs_option_delete) };
	this.setContentView(R.layout.message);
	this.toolbar = (Toolbar) findViewById(R.id.toolbar);
	toolbar.setTitle(R.string.messages);
	this.filesdir = getFilesDir().getAbsolutePath();
	// The mode depends only on whether the extra is present. Overview mode also hides the
	// add-message view.
	if (getIntent() != null && getIntent().getExtras() != null
		&& getIntent().getExtras().containsKey(EXTRA_FROMUSER)) {
	    this.fromuserview = getIntent().getExtras().getString(EXTRA_FROMUSER);
	    messageMode=MessageMode.DETAIL;
	} else {
	    messageMode=MessageMode.OVERVIEW;
	    findViewById(R.id.addmessage).setVisibility(View.GONE);
	}
	this.prefs = PreferenceManager
		.getDefaultSharedPreferences(getApplicationContext());
	dialogsBuilder = new DialogsBuilder(this, prefs);
	this.username = this.prefs.getString("username", "");
	this.server = getString(R.string.server);
	this.password = this.prefs.getString("password", "");
	// Opening this screen clears the new-messages flag.
	PrefHandler.setNewMessages(false, getApplicationContext());

	// Uses the provider object directly so that its own query methods can be called. The cast and
	// the calls that follow need the provider to run in this process.
	MessagesContentProvider provider = (MessagesContentProvider) this
		.getContentResolver()
		.acquireContentProviderClient(
			Uri.parse("content://"
				+ getString(R.string.messages_authority)
				+ "/messages")).getLocalContentProvider();
	Cursor cursor = null;
	String title;
	if (messageMode==MessageMode.OVERVIEW) {
	    cursor = provider.queryAggregatedMessages();
	    title = getString(R.string.msgs_conversations);
	} else {
	    // The own name is matched case-insensitively. In that case own messages are listed
	    // together with stream messages, which have no receiver.
	    if (this.fromuserview.equalsIgnoreCase(this.username)) {
		cursor = provider.queryOwnMessagesAndStreamMessages(this.username);
	    } else {
		cursor = provider.queryMessagesWith(this.fromuserview);
	    }
	    title = fromuserview;
	}
	// The activity then deactivates and requeries this cursor along with its own lifecycle.
	this.startManagingCursor(cursor);
	listView = (ListView) findViewById(R.id.messagesView);
	LayoutInflater inflator = LayoutInflater.from(this);
	TextView header = (TextView) inflator
		.inflate(R.layout.messageheader, null);
	header.setText(title);
	// The header takes list position 0, and the handlers below rely on that offset. It is added
	// before setAdapter, which older Android versions require for header views.
	listView.addHeaderView(header);

	adapter = new MessageAdapter(this, cursor, messageMode);
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(this);
	if (messageMode==MessageMode.DETAIL) {
	    // getCount counts cursor rows only, while list positions include the header. With 10
	    // messages, position 9 is cursor row 8, which brings the end of the list into view.
	    listView.setSelection(adapter.getCount() - 1);
	    // The context menu exists only in detail mode.
	    registerForContextMenu(listView);
	    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View addPadView = inflater.inflate(R.layout.listviewhelp, null,
		    false);
	    listView.addFooterView(addPadView);
	}
	showHelp=prefs.getBoolean("showHelp", true);
    }

    /**
     * Relies on the fields that onCreateContextMenu prepared for the long-pressed row. Answer
     * stores the sender as the last contact, opens the main screen with that receiver and
     * finishes. Delete passes this activity as listener so the list refreshes. Copy does nothing
     * when the text is null. Every path except a missing image returns whatever super returns.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
	boolean consumed = false;
	switch (aItem.getItemId()) {
	case R.id.answer:
	    PrefHandler.setLastContact(fromuser, this);
	    Toast.makeText(this,
		    getString(R.string.msg_setuserasreceiver, fromuser),
		    Toast.LENGTH_SHORT).show();
	    Intent intent = new Intent(this, NoteShareActivity.class);
	    intent.putExtra(MainConstants.EXTRA_RECEIVERNAME, fromuser);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    this.finish();
	    break;
	case R.id.delete:
	    File file = MessageHandler.findFilenameForMessage(fromuser, touser,
		    extid, filesdir);
	    // An empty path is passed when no image file was found for the message.
	    AlertDialog dialog = createDeleteDialog(this,
		    file != null ? file.getAbsolutePath() : "", extid, this);
	    dialog.show();
	    break;
	case R.id.view:
	    lastCursor = adapter.getCursor();
	    File imageFile = MessageHandler.findFilenameForMessage(fromuser, touser,
		    extid, filesdir);
	    if (imageFile != null) {
		Intent showImageIntent = new Intent(this, ShowImageActivity.class);
		showImageIntent.putExtra("image", imageFile.getAbsolutePath());
		showImageIntent.putExtra("user", fromuser);
		showImageIntent.putExtra("extid", extid);
		startActivity(showImageIntent);
		break;
	    }
	    // When no image file exists, the item is reported as not consumed and super is skipped.
	    return consumed;
	case R.id.copytoclipboard:
	    if (this.message != null) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(this.message);
	    }
	    break;
	}
	consumed = super.onContextItemSelected(aItem);
	return consumed;
    }

    /**
     * The null checks make this a no-op before onCreate has built the list. requery reloads the
     * rows synchronously before the views are redrawn.
     */
    public void refreshCursorAndView() {
	if (adapter!=null&&listView!=null){
	    adapter.getCursor().requery();
	    adapter.notifyDataSetChanged();
	    listView.invalidateViews();
	}
    }

    /**
     * Prepares the row without starting an image download. Long-pressing the header gives position
     * 0 and row -1, so reading the columns throws and no menu is shown. The copy item is removed
     * for texts shorter than two characters, and the view item is removed unless hasimage is
     * exactly 1.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
	    ContextMenu.ContextMenuInfo menuInfo) {

	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	Cursor cursor = adapter.getCursor();
	int pos = info.position;
	try {
	    // the list has one header row, so the cursor row is one less
	    cursor.moveToPosition(pos - 1);
	    prepareFields(cursor, false);
	} catch (CursorIndexOutOfBoundsException e) {
	    return;
	}
	menu.setHeaderTitle(getString(R.string.message));

	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.messagemenu, menu);
	if (this.message == null || this.message.length() < 2) {
	    menu.removeItem(R.id.copytoclipboard);
	}
	if (this.hasimage != 1) {
	    menu.removeItem(R.id.view);
	}
    }

    /**
     * Returns true for every item, including ones not handled here. Home finishes this screen and
     * brings the main activity forward.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    this.finish();
	    Intent intent = new Intent(getApplicationContext(),
		    NoteShareActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    this.startActivity(intent);
	    break;
	}
	return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messageoptions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Requeries before super.onResume, so rows changed while the screen was hidden appear.
     */
    public void onResume() {
	if (adapter!=null&&listView!=null){
	    adapter.getCursor().requery();
	    adapter.notifyDataSetChanged();
	    listView.invalidateViews();
	}
	super.onResume();
    }

    protected void onPause() {
	super.onPause();
    }

    /**
     * adapter is always set by onCreate, which runs before this.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	if (adapter.isEmpty()) {
	    Toast.makeText(this, getString(R.string.msgs_no_messages),
		    Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Reads the current cursor row into the shared fields. A null receiver, as on stream rows,
     * becomes the own username before the image file is looked up. Example: fromuser "anna",
     * touser null and extid 7 try m.<own>.7.png, then m.send.7.png, then m.anna.7.png. A download
     * of that one id starts only when downloadImages is true, the row has an image and no file was
     * found.
     */
    public void prepareFields(Cursor cursor, boolean downloadImages)
	    throws CursorIndexOutOfBoundsException {
	fromuser = cursor.getString(cursor.getColumnIndex("fromuser"));
	extid = cursor.getInt(cursor.getColumnIndex("externalid"));
	touser = cursor.getString(cursor.getColumnIndex("touser"));
	hasimage = cursor.getInt(cursor.getColumnIndex("hasimage"));
	message = cursor.getString(cursor.getColumnIndex("messagetext"));
	if (touser == null) {
	    touser = this.username;
	}
	File file = MessageHandler.findFilenameForMessage(fromuser, touser,
		extid, filesdir);
	if (downloadImages && hasimage == 1
		&& (file == null || !file.exists())) {
	    ArrayList<Integer> arrayList = new ArrayList<Integer>(1);
	    arrayList.add(extid);
	    final Activity context = this;
	    // Created without a looper on the UI thread, so handleMessage runs there. Each message
	    // redraws the rows, so a finished download shows up.
	    Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		    listView.invalidateViews();
		    if (msg.obj instanceof String) {
			String str = (String) msg.obj;
			// "stop" closes the dialog only while it is showing. "start" opens a new
			// indeterminate, cancelable dialog and replaces the stored reference.
			if (progress != null && progress.isShowing()
				&& str.equals("stop")) {
			    progress.dismiss();
			} else if (str.equals("start")) {
			    progress = ProgressDialog
				    .show(context,
					    "",
					    getString(R.string.msg_imagenotfoundloading),
					    true, true);
			}
		    }
		};
	    };
	    DownloadImageTask task = new DownloadImageTask(this.server,
		    this.username, this.password, this.filesdir, arrayList,
		    fromuser, -1, this, handler);
	    task.execute("");
	}
    }

    /**
     * Any failure while reading the row is logged and ends the click. prepareFields is called with
     * downloadImages true, so a missing image starts a download here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
	    int position, long id) {
	HeaderViewListAdapter hadapter = (HeaderViewListAdapter) parent
		.getAdapter();
	try {
	    Cursor cursor = adapter.getCursor();
	    // the list has one header row, so the cursor row is one less
	    cursor.moveToPosition(position - 1);
	    prepareFields(cursor, true);
	} catch (Throwable e) {
	    Log.e(MessageActivity.class.getSimpleName(), e.getMessage());
	    return;
	}
	// In overview mode, a row the user sent to someone else names the partner in touser. For
	// example, fromuser "me" and touser "bob" open the conversation with bob.
	if (fromuser != null && touser != null && fromuser.equalsIgnoreCase(username) && !touser.equalsIgnoreCase(username)&&messageMode==MessageMode.OVERVIEW) {
	    fromuser = touser;
	}
	// If prepareFields has just started a download, no file exists yet, so nothing opens and only
	// the progress dialog appears.
	if (messageMode==MessageMode.DETAIL) {
	    lastCursor = adapter.getCursor();

	    File imageFile = MessageHandler.findFilenameForMessage(fromuser, touser,
		    extid, filesdir);
	    if (imageFile != null) {
		Intent showImageIntent = new Intent(this, ShowImageActivity.class);
		showImageIntent.putExtra("image", imageFile.getAbsolutePath());
		showImageIntent.putExtra("user", fromuser);
		showImageIntent.putExtra("extid", extid);
		startActivity(showImageIntent);
	    }

	} else {
	    // Opens a new instance of this screen in detail mode for the chosen partner.
	    Intent i = new Intent(getApplicationContext(), MessageActivity.class);
	    i.putExtra(MessageActivity.EXTRA_FROMUSER, fromuser);
	    startActivity(i);
	}

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
	    int position, long id) {
	// Returning false leaves the long press unconsumed.
	return false;
    }

    /**
     * Only requeries. The mode and conversation chosen in onCreate stay the same.
     */
    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	refreshCursorAndView();
    }

    /**
     * Called by the delete dialog and the image upload task. It refreshes the list and then
     * scrolls to its end.
     */
    @Override
    public void onEventReady(boolean errorOccured, String message) {
	refreshCursorAndView();
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	listView.setSelection(adapter.getCount() - 1);
    }

    /**
     * The menu item argument is unused. The task reports back through onEventReady(int).
     */
    public void sendOpenMessages(MenuItem v) {
	UploadFailedMessagesTask task = new UploadFailedMessagesTask(this.prefs, this);
	task.setReadyListener(this);
	task.execute();
    }

    @Override
    public void onEventReady(int sendMessages) {
	refreshCursorAndView();
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	listView.setSelection(adapter.getCount() - 1);
    }
}
