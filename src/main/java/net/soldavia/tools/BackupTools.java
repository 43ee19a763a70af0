package net.soldavia.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Tools to backup the complete data of a given application to and from sdcard
 * 
 */
public class BackupTools {

	public String appName;
	public static final String FILESDIR = "files";
	public String databaseDir;
	public String databaseName;

	/**
	 * Constructor
	 * 
	 * @param appName
	 *            to be used to place the backup files into a dedicated folder
	 *            on the sd card
	 * @param databaseDir
	 *            directory of the database
	 * @param databaseName
	 *            name of the database
	 */
	public BackupTools(String appName, String databaseDir, String databaseName) {
		super();
		this.appName = appName;
		this.databaseDir = databaseDir;
		this.databaseName = databaseName;
	}

	/**
	 * The database is copied before the writability check, so it runs even when false is returned.
	 * Copy errors are only logged; true means the files directory was walked.
	 */
	public boolean backupAllFilesToSDCard(Context ctx) {
		File filedir = ctx.getFilesDir();
		File sdcard = Environment.getExternalStorageDirectory();
		File backupDir = new File(getBackupDirectory());
		// backup files dir
		File backupFileDir = new File(backupDir.getAbsolutePath()
				+ File.separator + FILESDIR);

		// backup single database File
		File dbFile = ctx.getDatabasePath(databaseName);
		File backupDbFile = new File(backupDir.getAbsolutePath() + File.separator + dbFile.getName());
		FileHelper.copyFile(dbFile.getAbsolutePath(), backupDbFile.getAbsolutePath());
		
		// backup saved files:
		if (sdcard.canWrite()) {

			return backupDirToDir(filedir, backupFileDir);

		}

		return false;
	}

	/**
	 * Return a directory within sdcard, relative to root, in which a backup may
	 * take place
	 * 
	 * @return
	 */
	public String getBackupDirectory() {
		// Creates the folder as a side effect of every call.
		File sdcard = Environment.getExternalStorageDirectory();
		File backupDir = new File(sdcard.getAbsolutePath() + File.separator
				+ appName);
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		return backupDir.getAbsolutePath();
	}

	/**
	 * Restores the database first, overwriting the current one, then copies the backed-up files
	 * over the files directory.
	 */
	public boolean replayBackupFromSDCard(Context ctx) {
		File filedir = ctx.getFilesDir();
		File backupDir = new File(getBackupDirectory());
		File backupFileDir = new File(backupDir + File.separator + FILESDIR);
		File dbFile = ctx.getDatabasePath(databaseName);
		File backupDatabaseFile = new File(backupDir.getAbsolutePath() + File.separator + dbFile.getName());
		FileHelper.copyFile(backupDatabaseFile.getAbsolutePath(), dbFile.getAbsolutePath());
		return backupDirToDir(backupFileDir, filedir);

	}

	/**
	 * Returns false when srcdir can't be listed, e.g. when it doesn't exist; otherwise true, and
	 * copy failures are only logged.
	 */
	public boolean backupDirToDir(File srcdir, File destdir) {

			if (!destdir.exists()) {
				destdir.mkdirs();
			}

			File[] files = srcdir.listFiles();
			if (files == null) {
				return false;
			}
			for (File file : files) {
				if (!file.isDirectory()) {
					FileHelper.copyFile(srcdir.getAbsolutePath(),
							file.getName(), destdir.getAbsolutePath());
				} else {
					String path = destdir.getAbsolutePath() + File.separator
							+ file.getName();
					Log.i(appName, "copying to " + path);
					backupDirToDir(file, new File(path));
				}
			}
		 
		return true;
	}
}
