/*
 * Static helpers that map a user name and external message id to an image file in the app's files
 * directory, and that fetch the message list from a server as JSON. Every image name has the form
 * m.<lowercased user>.<extid>.png.
 */
package net.soldavia.noteshare.messaging;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import net.soldavia.noteshare.data.User;
import net.soldavia.noteshare.helper.HttpHelper;
import net.soldavia.tools.ssl.SSLHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {

	/**
	 * Example: ("Anna", 42, "/files") gives "/files/m.anna.42.png". A null user gives "".
	 */
	public static String getFilenameForMessage(String fromuser,
			long extid, String filesdir) {
		if (fromuser != null) {
			return filesdir + "/m."
					+ fromuser.toLowerCase() + "." + extid
					+ ".png";
		} else {
			return "";
		}
	}

	/**
	 * Posts the credentials and device data and reads the UTF-8 response line by line. When the
	 * first line starts with "[", all lines are joined and parsed as one array. Otherwise the
	 * first line is parsed as an object and its "error" value is thrown as an IOException. An
	 * empty body leaves the buffer empty, and parsing that throws JSONException.
	 */
	public static JSONArray downloadMessages(String url,
			String username, String password, String deviceName, String regId, String appVCode,
			Context context) throws IOException, JSONException {
		User user = new User();
		user.setName(username);
		user.setPwd(password);
		HttpClient httpclient = (HttpClient) SSLHelper.getHttpClient();
		HttpResponse response = httpclient.execute(HttpHelper.PreparePost(url, user, deviceName, appVCode, regId));
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent(), "UTF-8"));

		StringBuffer buf = new StringBuffer();
		String line = null;
		boolean first = true;
		while ((line = reader.readLine()) != null) {
			// a first line that is not a JSON array carries an error object
			if ((!first || line.trim().startsWith("["))) {
				first = false;
				buf.append(line);
			} else {
				JSONObject jsonObject = new JSONObject(line);
				String error = jsonObject.getString("error");
				if (error != null) {
					throw new IOException(error);
				} else {
					throw new IOException("unknown");
				}
			}
		}

		return new JSONArray(buf.toString());
	}

	/**
	 * Tries the receiver's name, then "send", then the sender's name, and returns the first file
	 * that exists. It returns null when none of the three exists.
	 */
	public static final File findFilenameForMessage(String fromuser,
			String touser, int extid, String filesdir) {
		String filename = MessageHandler
				.getFilenameForMessage(touser, extid,
						filesdir);
		File fi = new File(filename);
		if (!fi.exists()) {
			filename = MessageHandler
					.getFilenameForMessage("send", extid, filesdir);
			fi = new File(filename);
			if (!fi.exists()) {
				filename = MessageHandler
						.getFilenameForMessage(fromuser, extid, filesdir);
				fi = new File(filename);
				if (!fi.exists()) {
					fi = null;
				}
			}

		}
		return fi;
	}

}
