/*
 * Makes a file name from the current time.
 */
package net.soldavia.noteshare.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LoadSaveHelper {
	/**
	 * k gives hours 1 to 24 and m gives unpadded minutes, so names repeat within the same minute.
	 */
	private static SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd_k-m");
	
	public static String generateFilename()
	{
		return format.format(new Date(Calendar.getInstance().getTimeInMillis()));
	}

}
