/*
 * Works with a separate accounts plugin app: it checks whether the plugin's package is installed,
 * starts its service, and passes credentials and friend lists to that service as intent extras.
 * Credentials and friends are sent only when the plugin's signature matches this app's. The
 * friends list and cursor are static and shared by all instances.
 */
package net.soldavia.noteshare.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.soldavia.tools.friendsync.Friend;

public class PluginManager {
	public static final String PLUGIN_PACKAGE="net.soldavia.noteshareaccounts";
	public static final String PLUGIN_SERVICE=PLUGIN_PACKAGE + ".PluginService";
	public static final String FRIENDS_EXTRA="friends";
	private Context context;
	
	/**
	 * Static, so a list set through setEmailAddresses is seen by every instance for as long as the
	 * process lives.
	 */
	protected static List<Friend> emailAddresses=null;
	/**
	 * No method in this class assigns it.
	 */
	protected static Cursor emailAddressesCursor=null;
	
	public static Cursor getEmailAddressesCursor() {
		return emailAddressesCursor;
	}

	public static void setEmailAddresses(List<Friend> emailAddresses) {
		PluginManager.emailAddresses = emailAddresses;
	}
	
	public static List<Friend> getEmailAddresses() {
		return PluginManager.emailAddresses;
	}

	public PluginManager(Context context){
		this.context=context;
	}
	
	public boolean isAdressbookPluginInstalled(){
		PackageManager pm=context.getPackageManager();
		try {
			// getPackageInfo throws when the package is absent, and that becomes false; any other
			// exception also reads as not installed.
			pm.getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public void onStart(){
        try{
        	//start plugin service
        	Intent pluginIntent=new Intent();
        	pluginIntent.setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_SERVICE));
        	// This start carries the RUN action and no extras, while the two sends below carry
        	// extras and no action.
        	pluginIntent.setAction("android.intent.action.RUN");
        	context.startService(pluginIntent);
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/** Only a plugin signed with the app's own key gets the user's password. */
	private boolean isPluginSignedLikeApp(){
		// checkSignatures also returns a non-matching value when the plugin is not installed, so
		// the sends below are skipped in that case too.
		return context.getPackageManager().checkSignatures(context.getPackageName(), PLUGIN_PACKAGE)==PackageManager.SIGNATURE_MATCH;
	}
	
	public void sendCredentials(String username, String password){
        try{
        	if(!isPluginSignedLikeApp()){
        		return;
        	}
        	//send credentials to plugin service
        	Intent pluginIntent=new Intent();
        	pluginIntent.setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_SERVICE));
        	pluginIntent.putExtra("username", username);
        	pluginIntent.putExtra("password", password);
        	// Each call makes a separate service start, and any exception is only printed.
        	context.startService(pluginIntent);
        } catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	public void sendFriends(ArrayList<Friend> friends, String username, String password){
        try{
        	if(!isPluginSignedLikeApp()){
        		return;
        	}
        	Intent pluginIntent=new Intent();
        	pluginIntent.setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_SERVICE));
        	pluginIntent.putExtra("username", username);
        	pluginIntent.putExtra("password", password);
        	// The friends go in as a parcelable array list, which requires Friend to be Parcelable
        	// for this call to compile.
        	pluginIntent.putParcelableArrayListExtra(FRIENDS_EXTRA, friends);
        	context.startService(pluginIntent);
        }catch(Exception e){
        	e.printStackTrace();
        }	
	}
}
