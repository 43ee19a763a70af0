/*
 * Posts notifications for a given context: either a sound-only alert, or a titled message alert
 * that opens MessageActivity for the sender. Both paths use the same NOTIFICATION_ID, so each new
 * notification replaces the one already shown.
 */
package net.soldavia.noteshare.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.messaging.MessageActivity;

public class NotificationHelper {
	
	private NotificationManager mNotificationManager;
	private int NOTIFICATION_ID=1;
	private Context mContext;
	private CharSequence mContentTitle;
	private PendingIntent mContentIntent;
	
	public NotificationHelper(Context context) {
		mContext=context;
	}
	
	/**
	 * Only the icon and the default sound are set, with no title or text.
	 */
	public void createSoundNotification() {
	    	Notification.Builder notification = new Notification.Builder(mContext);
	    	notification.setSmallIcon(R.drawable.newmessage);
	    	notification.setDefaults(Notification.DEFAULT_SOUND);

	    	mNotificationManager =
	                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    	mNotificationManager.notify(NOTIFICATION_ID, notification.build());
	    }
    
	public void createNotification(String fromuser,String title, String message)
    {
    	// The manager is fetched on each call and kept in a field, so createNotification needs no
    	// earlier call.
    	mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The ticker shows the app name, not the message.
		CharSequence tickerText = mContext.getText(R.string.app_name);

		long when = System.currentTimeMillis();

		mContentTitle = title;
		Intent notificationIntent = new Intent();
		mContentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		Notification.Builder notification = new Notification.Builder(mContext);
		notification.setSmallIcon(R.drawable.newmessage);
		notification.setTicker(tickerText);
		notification.setWhen(when);
		notification.setContentTitle(mContentTitle);
		notification.setContentText(message);
		notification.setDefaults(Notification.DEFAULT_SOUND);
	
		// Tapping the notification starts MessageActivity with the sender in EXTRA_FROMUSER;
		// CLEAR_TOP removes activities above an existing instance instead of stacking a new one.
		Intent myIntent=new Intent(Intent.ACTION_MAIN);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    myIntent.setClass(mContext,MessageActivity.class);
	    myIntent.putExtra(MessageActivity.EXTRA_FROMUSER, fromuser);
	    PendingIntent pIntent=PendingIntent.getActivity(mContext, 0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
    	notification.setContentIntent(pIntent);
		
		mNotificationManager.notify(NOTIFICATION_ID, notification.build());

    }
    

}
