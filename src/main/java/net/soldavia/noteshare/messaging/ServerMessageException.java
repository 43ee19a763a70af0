/*
 * Wraps a server JSON reply; getState and getErrorMessage read its "state" and "error" fields, and
 * return null after printing the stack trace when a field is missing.
 */
package net.soldavia.noteshare.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageException extends Exception{

	private JSONObject json;
	
	public ServerMessageException(JSONObject json){
		this.json=json;
	}
	
	public String getState(){
		String ret=null; 
		try {
			ret=json.getString("state");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public String getErrorMessage(){
		String ret=null;
		try {
			ret=json.getString("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
