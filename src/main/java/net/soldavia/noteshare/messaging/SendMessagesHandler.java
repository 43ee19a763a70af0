/*
 * Queues outgoing messages, stores new ones through the messages content provider, uploads each as
 * a multipart POST and records a send state per message. Callers fill the list with addMessage, or
 * let sendFailedMessages reload stored rows, and call prepareMessagesBeforeSending before
 * sendMessages, so the ids that get marked are real row ids rather than -1. sendMessages calls
 * sendMessage once per message and then marks ids through the provider. errorMsg and errorState
 * describe only the most recent sendMessage call, and sendMessages reads errorState right after
 * each call to sort the failures.
 */
package net.soldavia.noteshare.messaging;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.soldavia.noteshare.MainConstants;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.data.Message;
import net.soldavia.noteshare.provider.MessagesContentProvider;
import net.soldavia.tools.ImageHelper;
import net.soldavia.tools.ssl.SSLHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SendMessagesHandler implements MainConstants {
	
	public static String TAG=SendMessagesHandler.class.getName();
	protected MessagesContentProvider contentProvider;
	protected Context context;
	/**
	 * Working list: addMessage appends to it, and sendFailedMessages clears and refills it, so
	 * messages added before a sendFailedMessages call are dropped.
	 */
	protected List<Message> messages=new ArrayList<Message>();
	private SharedPreferences prefs=null;
	/**
	 * Set by sendMessage from the server's error text or from an exception message, and
	 * overwritten by each later send.
	 */
	protected String errorMsg;
	/**
	 * Reset to null at the start of each sendMessage and set only when the server's JSON carries a
	 * non-empty error together with a state field.
	 */
	protected String errorState;
	
	public SendMessagesHandler(Context context, SharedPreferences prefs){
		this.context=context;
		this.prefs=prefs;
		ContentResolver r=context.getContentResolver();
		// getLocalContentProvider returns the provider object only when the provider runs in this
		// process; otherwise contentProvider stays null, and marking or reloading messages does
		// nothing.
		ContentProviderClient client = r.acquireContentProviderClient(Uri.parse("content://" + context.getString(R.string.messages_authority) + "/messages"));
		if(client!=null){
			contentProvider=(MessagesContentProvider)client.getLocalContentProvider();	
		}	
	}
	

	public String getErrorMsg() {
		return errorMsg;
	}


	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}


	public String getErrorState() {
		return errorState;
	}


	public void setErrorState(String errorState) {
		this.errorState = errorState;
	}


	public Message addMessage(int id, String filename, String username, String text){
		Message msg=new Message();
		msg.setFilename(filename);
				
		// A message counts as carrying an image exactly when a non-empty filename is given; null
		// or "" means text only.
		if(filename!=null&&filename.length()>=1){
			msg.setHasImage(true);
		}else{
			msg.setHasImage(false);
		}
		// An id of -1 marks the message as not yet stored, which is what
		// prepareMessagesBeforeSending looks for.
		msg.setId(id);
		msg.setText(text);
		msg.setTime(Calendar.getInstance().getTimeInMillis());
		msg.setFromuser(prefs.getString("username", ""));
		// The recipient arrives URL-encoded and is decoded here, and sendMessage encodes it again
		// for upload; if it is null, empty or fails to decode, touser stays unset and the message
		// goes to the image endpoint.
		if(username!=null&&!username.equals("")){
			try {
				msg.setTouser(URLDecoder.decode(username,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		messages.add(msg);
		return msg;
	}
	
	public int sendMessages() {
		List<Integer> donemessages = new ArrayList<Integer>();
		List<Integer> unknownUserMessages=new ArrayList<Integer>();
		Integer msgid;
		for (Message message : messages) {
			boolean success = sendMessage(message);
			msgid = Integer.valueOf(message.getId());
			if (success) {
				donemessages.add(msgid);
			} else {
				// Only failures where the server reported the unknown-user state are collected;
				// network errors or malformed replies leave the row's send state as it was.
				if(errorState!=null&&errorState.equals(JSONConstants.STATE_USER_UNKNOWN)){
					unknownUserMessages.add(msgid);
				}
			}
		}
		// State 1 marks delivered rows and state 2 marks rows whose recipient the server rejected
		// as unknown; the returned count covers only delivered ones.
		markMessagesWithSendState(donemessages, 1);
		markMessagesWithSendState(unknownUserMessages, 2);
		return donemessages.size();
	}
	
	public boolean sendMessage(Message message){
		Log.d(getClass().getCanonicalName(), "UPLOAD: SendMultipartFile");
		// Cleared first so that a state left over from the previous message cannot make
		// sendMessages misfile this one.
		errorState=null;
		DefaultHttpClient httpclient = SSLHelper.getHttpClient();
		String urlhost = context.getString(R.string.server);
		String method = "imageupload";
		// A non-empty recipient selects the messageupload endpoint; otherwise the post goes to
		// imageupload.
		if(message.getTouser()!=null&&message.getTouser().length()>=1){
			method="messageupload";
		}
		// The server string and the method name are joined with no separator between them.
		StringBuffer urlSB = new StringBuffer().append(urlhost).append(method);
		HttpPost httppost = new HttpPost(urlSB.toString());
		File file=null;
		if(message.isHasImage()){
			file = new File(message.getFilename());
			Log.d(TAG, "UPLOAD: file length = " + file.length());
			Log.d(TAG, "UPLOAD: file exist = " + file.exists());
		}		
		Log.d(TAG, "UPLOAD: setting up multipart entity");
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			if(message.isHasImage()){
				FileBody fileBody = new FileBody(file, "image/png");
				reqEntity.addPart("file", fileBody);
			}
			// Username, password, recipient and text are URL-encoded before being wrapped in UTF-8
			// string parts; lang and the fixed api value "1" go in unencoded.
			String userInfo = URLEncoder.encode(prefs.getString("username",
					""), "UTF-8");
			StringBody body = new StringBody(userInfo,
					Charset.forName("UTF-8"));
			reqEntity.addPart("username", body);
			userInfo = URLEncoder.encode(
					prefs.getString("password", ""), "UTF-8");
			body = new StringBody(userInfo, Charset.forName("UTF-8"));
			reqEntity.addPart("password", body);
			userInfo = "1";
			body = new StringBody(userInfo);
			reqEntity.addPart("api", body);
			if(message.getTouser()!=null){
				userInfo = URLEncoder.encode(message.getTouser(), "UTF-8");
				body = new StringBody(userInfo, Charset.forName("UTF-8"));
				reqEntity.addPart("touser", body);
			}			
			userInfo = context.getString(R.string.lang);
			body = new StringBody(userInfo);
			reqEntity.addPart("lang", body);
			if(message.getText()!=null){
				body=new StringBody(URLEncoder.encode(message.getText(), "UTF-8"), Charset.forName("UTF-8"));
				reqEntity.addPart("message", body);
			}
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the request still goes out with only the parts that were added
			// before the failure.
			Log.d(TAG, "UPLOAD: UnsupportedEncodingException");
			e.printStackTrace();
		}
		Log.d(TAG, "UPLOAD: user: " + prefs.getString("username", ""));
		httppost.setEntity(reqEntity);
		Log.d(TAG, "UPLOAD: executing request: " + httppost.getRequestLine());
		Log.d(TAG, "UPLOAD: request: " + httppost.getEntity().getContentType().toString());
		HttpResponse response;
		try {
			Log.d(TAG, "UPLOAD: about to execute");
			response = httpclient.execute(httppost);
			Log.d(TAG, "UPLOAD: respose code: " + response.getStatusLine().toString());
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line;
			StringBuffer answer=new StringBuffer();
			// Only the first line is checked for a leading brace, but every line must still parse
			// as a JSON object, or the inner catch returns false.
			boolean expectJson=true;
			 try {
			      while ((line = br.readLine()) != null) {
			    	if(expectJson){
			    		if(!line.trim().startsWith("{")){
			    			throw new IOException("no valid json answer!");
			    		}
			    		expectJson=false;
			    	}
			        JSONObject json=new JSONObject(line);
			        // A non-empty error field fails the send: errorMsg and, when present,
			        // errorState are stored before the IOException is thrown, and the inner catch
			        // then returns false with errorMsg set to that same text.
			        if(json.has("error")){
			        	String error=json.getString("error");
			        	if(error!=null&&!error.equals("")){
			        		errorMsg=error;
			        		if(json.has("state")){
				        		errorState=json.getString("state");
				        	}
			        		throw new IOException(error);
			        	}
			        }else if(json.has("state")&&json.getString("state").equals("success")){
			        	return true;
			        }
			        answer.append(line);
			      }
			      // Reaching the end with no error line counts as success, and this includes an
			      // empty body.
			      return true;
			    } catch(Exception e){
			    	Log.e(TAG, String.valueOf(e.getMessage()));
			    	errorMsg=e.getMessage();
			    	return false;
			    }
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			errorMsg=e.getMessage();
			return false;
		} catch (IOException e) {
			errorMsg=e.getMessage();
			Log.e(TAG, String.valueOf(e.getMessage()));
			return false;
		}
		
		
	}
	

	/**
	 * Replaces the working list with the rows from queryUnsendMessages and rebuilds each message,
	 * including its image path. It then runs sendMessages and returns the delivered count, or
	 * returns 0 when no local provider exists.
	 */
	public int sendFailedMessages() {
		int ret=0;
		if(contentProvider!=null){
			Cursor cur=contentProvider.queryUnsendMessages();
			cur.moveToFirst();
			messages.clear();
			Message msg;
			while(!cur.isAfterLast()){
				msg=new Message();
				msg.setId(cur.getInt(cur.getColumnIndex("_id")));
				msg.setTouser(cur.getString(cur.getColumnIndex("touser")));
				msg.setHasImage(cur.getInt(cur.getColumnIndex("hasimage"))==1);
				msg.setText(cur.getString(cur.getColumnIndex("messagetext")));
				msg.setFromuser(cur.getString(cur.getColumnIndex("fromuser")));
				msg.setExternal_id(cur.getInt(cur.getColumnIndex("externalid")));
				// The image path is built from the external id with the "send" prefix, which
				// matches the name prepareMessagesBeforeSending gives the copied image.
				msg.setFilename(MessageHandler.getFilenameForMessage("send", msg.getExternal_id(), context.getFilesDir().getAbsolutePath()));
				msg.setTime(cur.getLong(cur.getColumnIndex("time")));
				messages.add(msg);
				cur.moveToNext();
			}
			cur.close();
			ret=sendMessages();
		}
		return ret;
	}
	
	/**
	 * Stores each message whose id is still -1 as a new row with send state 0 and takes the new
	 * row id from the returned URI. For images it copies the file to a path derived from the
	 * external id and writes a PNG thumbnail beside it.
	 */
	public void prepareMessagesBeforeSending(){
		ContentValues cv=new ContentValues();
		for(Message msg:messages){
			if(msg.getId()==-1){
				//this message hasn't been saved in the database yet
				cv.clear();
				Uri result;
				// Negative time in whole seconds: a time of 5,123 ms gives -5123/1000 = -5,
				// because Java's integer division truncates toward zero.
				final long id=-1*msg.getTime()/1000;
				//use negative time in seconds as external id
				cv.put("externalid", Long.toString(id));
				cv.put("messagetext", msg.getText());
				cv.put("fromuser", msg.getFromuser());
				cv.put("touser", msg.getTouser());
				// Messages without a recipient are filed under the fixed partner name
				// "ImageStream".
				cv.put("talkpartner", msg.getTouser() != null ? msg.getTouser() : "ImageStream");
				cv.put("hasimage", msg.isHasImage());
				cv.put("new", false);
				cv.put("time", msg.getTime());
				cv.put("send", 0);
				try{
					result=context.getContentResolver().insert(Uri.parse("content://" + context.getString(R.string.messages_authority) + "/messages"), cv);
					// For a URI ending in .../messages/<id>, the second path segment is the new
					// row id; a null result or a shorter path throws into the catch below, and the
					// id stays -1.
					final String uri=result.getPathSegments().get(1);
					msg.setId(Integer.parseInt(uri));
					if(msg.isHasImage()){
						final String newfile=MessageHandler.getFilenameForMessage("send", id, context.getFilesDir().getAbsolutePath());
						//create a copy of the image and a thumbnail next to it
						ImageHelper.copyFile(msg.getFilename(), newfile);
						// The thumbnail is scaled to MESSAGE_THUMBSIZE, converted from dp to
						// pixels for this device.
						final Bitmap thumb=ImageHelper.scaleDownBitmap(BitmapFactory.decodeFile(newfile), ImageHelper.getPixelsForDP(context, MESSAGE_THUMBSIZE), context);
						try {
							thumb.compress(Bitmap.CompressFormat.PNG, 90, new FileOutputStream(newfile + ".thumb"));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}catch(Throwable t){
					// Any failure is logged with its message, or "" when it has none, and the loop
					// goes on to the next message.
					String exceptionmsg="";
					if(t.getMessage()!=null){
						exceptionmsg=t.getMessage();
					}
					Log.e(getClass().getName(), exceptionmsg);
				}
			}
		}
	}
	
	/**
	 * Does nothing when the provider could not be obtained locally.
	 */
	public void markMessagesWithSendState(List<Integer> messageids, int state){
		if(contentProvider!=null){
			contentProvider.updateMessagesAsSendState(messageids, state);
		}
	}
}
