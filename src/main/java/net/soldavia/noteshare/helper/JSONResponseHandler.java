/*
 * Reads a whole stream or URL response as text and parses it into a JSONObject.
 */
package net.soldavia.noteshare.helper;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.soldavia.tools.ssl.SSLHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponseHandler {



	public static JSONObject getJSONFromInputStream(InputStream is) throws IOException, JSONException{
		String result = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		// Lines are rejoined with one newline each; the reader, and with it the stream, is closed
		// only when reading ends without an exception.
		while ((line=reader.readLine())!=null) {
			sb.append(line + "\n");
		}
		reader.close();

		result=sb.toString();


		return new JSONObject(result);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static JSONObject getJSONFromURL(String url) throws IOException, JSONException {
		URLConnection conn;
		URL link= new URL(url);
		try {
			conn = SSLHelper.getURLConnection(link);
		} catch (Exception e) {
			// Any failure from SSLHelper is wrapped so callers see only IOException or
			// JSONException; the IOException(Throwable) constructor needs API level 9, matching
			// the annotation.
			throw new IOException(e);
		}
		return(getJSONFromInputStream(conn.getInputStream()));
	}



}
