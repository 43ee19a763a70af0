/*
 * Builds an HTTP POST to the given URL whose form body carries the user's credentials and optional
 * device and profile fields.
 */
package net.soldavia.noteshare.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.soldavia.noteshare.data.User;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class HttpHelper 
{
	public static HttpPost PreparePost(String url, User u,String uid, String version_info,String c2dmid)
	{
		
		HttpPost httppost = new HttpPost(url);
		// Add data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			{
				String name="";
				String pwd="";
				// If UTF-8 encoding throws, username may be left out while password is still added
				// as an empty string.
				try {
					 name = URLEncoder.encode(u.getName(), "UTF-8");
					nameValuePairs.add(new BasicNameValuePair("username", name));
					 pwd = URLEncoder.encode(u.getPwd(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				 nameValuePairs.add(new BasicNameValuePair("password", pwd));
				
				// The device, version and registration ids are added only when not null; the
				// profile fields below also skip empty strings.
				if (uid!=null) nameValuePairs.add(new BasicNameValuePair("device_id", uid));
				if (version_info!=null) nameValuePairs.add(new BasicNameValuePair("appversion", version_info));
				if (c2dmid!=null) nameValuePairs.add(new BasicNameValuePair("register_id", c2dmid));
			if (u.getFacebook_id()!=null && !u.getFacebook_id().equals("")) nameValuePairs.add(new BasicNameValuePair("facebook_id", u.getFacebook_id()));
			if (u.getFirstname()!=null && !u.getFirstname().equals("")) nameValuePairs.add(new BasicNameValuePair("firstname", u.getFirstname()));
			if (u.getLastname()!=null && !u.getLastname().equals("")) nameValuePairs.add(new BasicNameValuePair("lastname", u.getLastname()));
			if (u.getEmail()!=null && !u.getEmail().equals("")) nameValuePairs.add(new BasicNameValuePair("email", u.getEmail()));
		}
		try {
				// Encoding failures here are only printed, so the returned post may have no body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		}
		return httppost;

	}


}
