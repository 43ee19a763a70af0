/*
 * Downloads message images from the server on a background thread, saves each to a local file with
 * a scaled PNG thumbnail beside it, and records it as the latest message image in preferences.
 * doInBackground builds one file name per image and a GET query carrying the credentials and
 * either a version or a message id, then hands both to downloadFromURL. The first exception ends
 * the loop and is kept in errorMessage, which onPostExecute uses to show or clear an error. An
 * optional Handler receives the start command before the work and the stop command after it.
 */
package net.soldavia.noteshare.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.soldavia.noteshare.MainConstants;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.helper.ErrorHandler;
import net.soldavia.noteshare.helper.JSONResponseHandler;
import net.soldavia.noteshare.messaging.MessageHandler;
import net.soldavia.noteshare.messaging.ServerMessageException;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.tools.ImageHelper;
import net.soldavia.tools.ssl.SSLHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;

public class DownloadImageTask extends AsyncTask<String, Void, List<String>> implements MainConstants {
	protected List<Integer> message_ids = null;
	/**
	 * -1 means no version, so images are chosen by message id instead.
	 */
	protected int version = -1;
	protected String server;
	protected String username;
	protected String filesdir;
	protected Context context = null;
	protected String errorMessage = null;
	protected String password;
	public final static String COMMAND_STARTPROGRESS = "start";
	public final static String COMMAND_STOPPROGRESS = "stop";
	protected String fromuser;
	protected Handler handler = null;

	public final static String URL = "/image";

	public DownloadImageTask(String serverName, String username,
			String password, String filesdir, List<Integer> messageId,
			String fromuser, int version, Context context, Handler handler) {
		this.server = serverName;
		this.username = username;
		this.password = password;
		this.filesdir = filesdir;
		this.message_ids = messageId;
		this.version = version;
		this.context = context;
		this.fromuser = fromuser;
		this.handler = handler;
	}

	@Override
	protected List<String> doInBackground(String... params) {
		List<String> imagenames = new ArrayList<String>(message_ids.size());
		// With a version there is a single name, <filesdir>/<username>.<version>.png, e.g. version
		// 3 for user u1 gives filesdir/u1.3.png.
		if (version != -1) {
			imagenames.add(filesdir + "/" + username + "." + version + ".png");
		} else {
			if (message_ids == null) {
				Log.e(this.getClass().getName(),
						"Version and Message-ID are -1!");
				return null;
			}
			for (int i : message_ids) {
				imagenames.add(MessageHandler.getFilenameForMessage(username,
						i, filesdir));
			}
		}
		try {
			// imagenames and message_ids are paired by index, so they must stay in the same order.
			for (int i = 0; i < message_ids.size(); i++) {
				String fileName = imagenames.get(i);
				int messageID = message_ids.get(i);
				StringBuffer query = new StringBuffer(server);
				query.append(URL).append("?").append("username").append("=")
						.append(URLEncoder.encode(this.username, "UTF-8"));
				if (password != null)
					query.append("&password=").append(
							URLEncoder.encode(this.password, "UTF-8"));
				// The version takes precedence over the message id; a message id of -1 adds
				// neither parameter.
				if (version != -1) {
					query.append("&version=").append(version);
				} else if (messageID != -1) {
					query.append("&messageid=").append(messageID);
				}
				downloadFromURL(query.toString(), fileName);
				Bitmap bmp = BitmapFactory.decodeFile(fileName);
				// The thumbnail is the saved image scaled to MESSAGE_THUMBSIZE, converted from dp
				// to pixels, and written as PNG to the file name plus .thumb.
				bmp = ImageHelper.scaleDownBitmap(bmp,
						ImageHelper.getPixelsForDP(context, MESSAGE_THUMBSIZE), context);
				bmp.compress(Bitmap.CompressFormat.PNG, 90,
						new FileOutputStream(fileName + ".thumb"));
				PrefHandler.setLatestMessageImage(fileName, context);
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Error while fetching image: ", e);
			// An unknown host means the server name could not be resolved, so a localized
			// no-server text replaces the raw exception message.
			if (e instanceof UnknownHostException) {
				this.errorMessage = context.getString(R.string.msg_no_server);
			} else {
				this.errorMessage = e.getMessage();
			}

		}
		// The list is returned even after a failure; onPostExecute tells the two cases apart by
		// errorMessage.
		return imagenames;
	}

	/**
	 * Fetches fileURL with an HTTP GET through the client from SSLHelper and writes the whole body
	 * to fileName, replacing any existing file; a content type that is null or starts with text is
	 * read as a JSON server message and thrown as ServerMessageException.
	 */
	public static void downloadFromURL(String fileURL, String fileName)
			throws ServerMessageException, JSONException, IOException {
		try {
			URL url = new URL(fileURL);
			File file = new File(fileName);
			HttpClient httpClient = SSLHelper.getHttpClient();
			HttpGet httpGet = new HttpGet(fileURL);

			long startTime = System.currentTimeMillis();
			Log.d("ImageManager", "download begining");
			// the password is masked so it does not end up in the log
			Log.d("ImageManager", "download url:"
					+ url.toString().replaceAll("password=[^&]*", "password=***"));
			Log.d("ImageManager", "download file name:" + fileName);

			HttpResponse response = httpClient.execute(httpGet);
			InputStream input = response.getEntity().getContent();
			String contentType = response.getEntity().getContentType()
					.getValue();
			// a text response carries a JSON error message from the server
			if (contentType == null || contentType.startsWith("text"))
				throw new ServerMessageException(JSONResponseHandler
						.getJSONFromInputStream(input));
			BufferedInputStream bis = new BufferedInputStream(input);
			// The body is held fully in memory before the file is opened, so a failed read leaves
			// an existing file unchanged.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = -1;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.close();
			Log.d("ImageManager",
					"download ready in"
							+ (System.currentTimeMillis() - startTime)
							+ " msec");

		} catch (IOException e) {
			Log.d("ImageManager", "Error: " + e);
			throw e;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (handler != null) {
			Message msg = new Message();
			msg.obj = COMMAND_STARTPROGRESS;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onPostExecute(List<String> result) {
		// A non-null result with no recorded error clears the last stored error; otherwise the
		// error text, or unknown, is shown.
		if (result != null && errorMessage == null)
			ErrorHandler.deleteLastError(context);
		else {
			if (errorMessage == null)
				errorMessage = "unknown";
			ErrorHandler.showError(errorMessage, context, false);

		}
		if (handler != null) {
			Message msg = new Message();
			msg.obj = COMMAND_STOPPROGRESS;
			handler.sendMessage(msg);
		}
	}
}
