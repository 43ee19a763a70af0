/*
 * Checks whether a companion premium package signed like this app is installed and whether a
 * package named com.android.vending is present, and builds a version label from these results.
 */
package net.soldavia.noteshare.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PremiumVersionChecker {
	public static final String PREMIUM_PACKAGE="soldavia.net.notesharepremium";
	/**
	 * Caches only a positive result, for the process lifetime; a miss is checked again on the next
	 * call.
	 */
	protected static boolean proVersionFound=false;
	
	public static boolean isProInstalled(Context context)
	{
		if (!proVersionFound) {
			// SIGNATURE_MATCH requires both packages to be installed and signed with the same
			// certificates.
			if (context.getPackageManager().checkSignatures(context.getPackageName(), "soldavia.net.notesharepremium")== PackageManager.SIGNATURE_MATCH)
				proVersionFound=true;
			else
				return false;
		}
		return true;
	}
	
	public static boolean isGooglePlayInstalled(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		boolean app_installed = false;
		try
		{
		    PackageInfo info = pm.getPackageInfo("com.android.vending", 
		                    PackageManager.GET_ACTIVITIES);
		  String label = (String) info.applicationInfo.loadLabel(pm);
		  // The package counts as installed only if it is found and its label is not Market.
		  if(label!=null && !label.equals("Market"))
		  {
		      app_installed = true;
		  }
		}
		catch (PackageManager.NameNotFoundException e) 
		{
		    app_installed = false;   
		}
		return app_installed ;
	}
	
	public static String getVersionString (Context ctx)
	{
		try {
			StringBuilder version= new StringBuilder();
			version.append(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
			if (isProInstalled(ctx)) 
				version.append(" Premium");
			else
				if (ctx.getPackageManager().checkSignatures(ctx.getPackageName(), "soldavia.net.notesharepremium")==PackageManager.SIGNATURE_NO_MATCH)
					version.append(" INVALID KEY!");
				else
			
					version.append(" Free");
					
			return version.toString();
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "unknown";
		}
		
	}
	

}
