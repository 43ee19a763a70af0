package net.soldavia.tools.filedialog;

import java.io.File;

public class FileUtils {

	public final static String FILTER_ALLOW_ALL="*.*";
	
	/**
	 * "*.*" or any directory passes. Otherwise the suffix from the last dot must equal the filter,
	 * case ignored: "A.TXT" matches ".txt" and ".TXT" but not "txt".
	 */
	public static boolean accept(File file, String fileFilter) {		
		if (fileFilter.compareTo(FILTER_ALLOW_ALL) == 0)
			return true;
		else
			if (file.isDirectory())
				return true;

		int index = file.getName().lastIndexOf('.');

		if ((index == -1)) {
			return false;	
		}
		else 
		{
			String fileSuffix = file.getName().substring(index);
			
			if (fileSuffix.toLowerCase().compareTo(fileFilter.toLowerCase()) == 0) {
				return true;
			}
		}
		return false;
	}
}
