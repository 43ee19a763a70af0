/*
 * Shows an error as a short toast and remembers the last message in preferences, so the same
 * message is not shown twice in a row unless overrideAlreadyShown is true; deleteLastError resets
 * that memory.
 */
package net.soldavia.noteshare.helper;

import android.content.Context;
import android.widget.Toast;

import net.soldavia.noteshare.preferences.PrefHandler;

public class ErrorHandler 
{
	public static void showError(String err,Context context, boolean overrideAlreadyShown)
	{
		if (overrideAlreadyShown || !PrefHandler.getLastError(context).equals(err))
		{
			Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
			PrefHandler.setLastError(err, context);
		}
	}
	
	public static void deleteLastError(Context context)
	{
		PrefHandler.setLastError("",context);
	}
	

}
