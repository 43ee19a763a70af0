/*
 * Downloads a URL with the client from SSLHelper and saves the body to a file, unless the server
 * answers with a text content type, in which case the body is read as JSON and thrown as a
 * ServerMessageException.
 */
package net.soldavia.noteshare.helper;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.soldavia.noteshare.messaging.ServerMessageException;
import net.soldavia.tools.ssl.SSLHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;

public class ImageFromURLDownloader {
	/**
	 * Private so the class is used only through its static method.
	 */
	private ImageFromURLDownloader() {

	}

	public static void downloadFromURL(String URL, String savePath)
			throws ServerMessageException, JSONException, IOException {
		try {
			URL url = new URL(URL);

			File file = new File(savePath);

			HttpClient httpClient = SSLHelper.getHttpClient();
			HttpGet get = new HttpGet(URL);

			long startTime = System.currentTimeMillis();
			Log.d("ImageManager", "download begining");
			Log.d("ImageManager", "download url:" + url);
			Log.d("ImageManager", "download file name:" + savePath);

			HttpResponse response = httpClient.execute(get);
			InputStream is = response.getEntity().getContent();
			String type = response.getEntity().getContentType().getValue();
			// A missing content type value, or one starting with text, is treated as a server
			// message rather than file data.
			if (type != null && !type.startsWith("text")) {
				BufferedInputStream bis = new BufferedInputStream(is);

				// The whole body is buffered in memory one byte at a time; 50 is only the initial
				// capacity.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(baf.toByteArray());
				fos.close();
				Log.d("ImageManager", "download ready in"
						+ (System.currentTimeMillis() - startTime)
						+ " msec");
			} else {
				throw new ServerMessageException(
						JSONResponseHandler.getJSONFromInputStream(is));
			}
		} catch (IOException e) {
			Log.d("ImageManager", "Error: " + e);
			throw e;
		}

	}

}
