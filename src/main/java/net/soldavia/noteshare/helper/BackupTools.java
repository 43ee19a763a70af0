/*
 * Copies the app's database file and its private files folder into a folder under external
 * storage, and copies them back the same way. Backup and restore build the same layout: the fixed
 * folder name under external storage, with FILESDIR and DBDIR subfolders. Both hand the files tree
 * to backupDirToDir, which walks it recursively.
 */
package net.soldavia.noteshare.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import net.soldavia.noteshare.db.DbHelper;
import net.soldavia.tools.FileHelper;

public class BackupTools {
	public static final String SMDir = "scribmaster";
	public static final String FILESDIR = "files";
	public static final String DBDIR = "databases";

	public static boolean backupAllFilesToSDCard(Context context)
	{
		File f = context.getFilesDir();
		File publ = Environment.getExternalStorageDirectory();
		File dir = new File(getBackupDirectory());
		File filesdir =new File(dir.getAbsolutePath()+File.separator+FILESDIR);
		File dbdir =new File(dir.getAbsolutePath()+File.separator+DBDIR);
		File dbfile = context.getDatabasePath(DbHelper.DB_NAME);
		// The database copy runs before the writability check, so it is attempted even when the
		// method then returns false.
		FileHelper.copyFile(dbfile.getParent(),DbHelper.DB_NAME,dbdir.getAbsolutePath());
		if (publ.canWrite()) {
			return(backupDirToDir(f,filesdir));	
		}
		return false;

	}

	public static String getBackupDirectory() {
		File publ = Environment.getExternalStorageDirectory();
		return (publ.getAbsolutePath()+File.separator+SMDir);
	}

	public static boolean replayBackupFromSDCard(Context context)
	{
		File f = context.getFilesDir();
		File publ = Environment.getExternalStorageDirectory();
		File dir = new File(publ.getAbsolutePath()+File.separator+SMDir);
		File filesdir =new File(dir.getAbsolutePath()+File.separator+FILESDIR);
		File dbfile = context.getDatabasePath(DbHelper.DB_NAME);
		File dbdir =new File(dir.getAbsolutePath()+File.separator+DBDIR);
		FileHelper.copyFile(dbdir.getAbsolutePath(),DbHelper.DB_NAME,dbfile.getParent());
		return (backupDirToDir(filesdir,f));

	}


	/**
	 * Recursively mirrors src into dst: plain files go through FileHelper.copyFile, and each
	 * subfolder is recreated under dst by a recursive call. It returns true once every entry has
	 * been visited and does not look at what copyFile reports.
	 */
	public static boolean backupDirToDir(File src, File dst) {
		if (!dst.exists()) {
			dst.mkdirs();	
		}
		for (File file : src.listFiles()) {
			if (!file.isDirectory()) {
				FileHelper.copyFile(src.getAbsolutePath(), file.getName(), dst.getAbsolutePath());
			}
			else {
				String path =dst.getAbsolutePath()+File.separator+file.getName();
				Log.i("SCRIBMASTER","copying to "+path);
				backupDirToDir(file,new File(path));
			}
		}
		return true;
	}


}
