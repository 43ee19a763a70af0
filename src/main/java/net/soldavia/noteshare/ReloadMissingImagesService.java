/*
 * Finds messages received from other users that carry an image whose file is missing on the
 * device, and hands their ids to a background download. onStartCommand reads the server from
 * resources and the saved username and password from default preferences, then queries the
 * messages content provider. For each row it builds the expected file path with MessageHandler and
 * checks whether the file exists. The collected external ids go to DownloadImageTask, and the
 * service stops itself right after starting the task.
 */
package net.soldavia.noteshare;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.soldavia.noteshare.messaging.MessageHandler;
import net.soldavia.noteshare.tasks.DownloadImageTask;

public class ReloadMissingImagesService extends Service {

	public ReloadMissingImagesService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only used through start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String host = getString(R.string.server);
		// If no user is saved, both defaults are empty strings, and those empty values are used
		// for the query filter and the file names.
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String imagePath = getFilesDir().getAbsolutePath();
		Context context = getApplicationContext();

		// The selection keeps rows with hasimage = 1 whose sender is not the current user, so only
		// received images are checked.
		Cursor c = getContentResolver().query(
				Uri.parse("content://" + getString(R.string.messages_authority)
						+ "/messages"), new String[] { "externalid" },
				"hasimage=? and fromuser <> ?",
				new String[] { "1", username }, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list reaches the task.
		c.moveToFirst();

		List<Integer> imagesToReload = new ArrayList<Integer>();
		while (c.isAfterLast() == false) {
			int extid = c.getInt(c.getColumnIndex("externalid"));
			File img = new File(MessageHandler.getFilenameForMessage(username,
					extid, imagePath));
			// For example, a message with externalid 42 whose expected file is absent adds 42 to
			// the list.
			if (!img.exists()) {
				imagesToReload.add(extid);
			}
			c.moveToNext();

		}
		c.close();
		// The task runs asynchronously and gets the application context rather than the service,
		// so it does not depend on this service staying alive.
		new DownloadImageTask(host, username, password, imagePath,
				imagesToReload, "", -1, context, null).execute("");
		// The service stops as soon as the task is launched and does not wait for the downloads.
		stopSelf();
		// If the process is killed, the service is not recreated until another start command
		// arrives.
		return START_NOT_STICKY;
	}

}
