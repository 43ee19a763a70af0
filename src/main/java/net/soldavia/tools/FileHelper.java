package net.soldavia.tools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The copy and move helpers catch and log every exception, so callers cannot tell a failed copy
 * from a good one.
 */
public class FileHelper {
	/**
	 * Move file from source dir to dest dir with the same file name
	 * 
	 * @param inputPath
	 *            source path, without file name
	 * @param inputFile
	 *            file name to be moved
	 * @param outputPath
	 *            destination path, without file name
	 */
	public static void moveFile(String inputPath, String inputFile,
			String outputPath) {
		// The source is deleted only after the copy finished and both streams closed; an exception
		// before that keeps the source.
		InputStream in = null;
		OutputStream out = null;

		try {

			// create output directory if it doesn't exist
			File dir = new File(outputPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			in = new FileInputStream(inputPath + File.separator + inputFile);
			out = new FileOutputStream(outputPath + File.separator + inputFile);

			byte[] buffer = new byte[BUFFERSIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;

			// delete the original file
			new File(inputPath + File.separator + inputFile).delete();

		}

		catch (FileNotFoundException fnfe1) {
			Log.e("tag", fnfe1.getMessage());
		}

		catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

	}

	public static final int BUFFERSIZE = 4096;

	/**
	 * Replaces every character that is not a letter, a digit or a hyphen with
	 * an underscore, so any string can be used as filename. A null filename
	 * gives an empty string.
	 * 
	 * @param filename
	 * @return
	 */
	public static String replaceIllegalFilenameCharacters(String filename) {

		// \p{L} keeps any Unicode letter, not just ASCII: "my file.svg" becomes "my_file_svg".
		String MyRegEx = "[^a-zA-Z0-9\\p{L}-]";

		String newFileName = filename;

		if (filename == null || filename == "")
			newFileName = "";

		newFileName = newFileName.replaceAll(MyRegEx, "_");

		return newFileName;

	}

	public static void copyFile(String inputPath, String inputFile,
			String outputPath) {

		InputStream in = null;
		OutputStream out = null;

		try {

			// create output directory if it doesn't exist
			File dir = new File(outputPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File infile = new File(inputPath + File.separator + inputFile);

			in = new FileInputStream(infile.getAbsoluteFile());
			File f = new File(outputPath + File.separator + inputFile);
			out = new FileOutputStream(f.getAbsoluteFile());

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;

		}

		catch (FileNotFoundException fnfe1) {
			Log.e("tag", fnfe1.getMessage());
		}

		catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

	}

	/**
	 * Closes the caller's stream after a full copy; if an exception occurs the stream stays open.
	 */
	public static void copyFile(InputStream in, String outputFile) {

		OutputStream out = null;

		try {

			out = new FileOutputStream(outputFile);

			byte[] buffer = new byte[BUFFERSIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;

		}

		catch (FileNotFoundException fnfe1) {
			Log.e("tag", fnfe1.getMessage());
		}

		catch (Exception e) {
			Log.e("tag", e.getMessage());
		}
	}

	/**
	 * The parent directory of outputFile must exist; unlike the three-argument version nothing is
	 * created here. An existing output file is overwritten.
	 */
	public static void copyFile(String inputFile, String outputFile) {

		InputStream in = null;
		OutputStream out = null;

		try {

			in = new FileInputStream(inputFile);

			out = new FileOutputStream(outputFile);

			byte[] buffer = new byte[BUFFERSIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;

		}

		catch (FileNotFoundException fnfe1) {
			Log.e("tag", fnfe1.getMessage());
		}

		catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

	}

	/**
	 * Children are emptied first because File.delete fails on non-empty directories. dir itself is
	 * kept, and it must be a readable directory, since list() returns null otherwise.
	 */
	public static void removeDirContent(File dir) {

		for (String children : dir.list()) {
			File file = new File(dir.getPath(), children);
			if (file.isDirectory()) {
				removeDirContent(file);
			}

			file.delete();
		}

	}

	/**
	 * Adds absolute paths of files only, appending to the given list; a missing or unreadable path
	 * adds nothing.
	 */
	public static void getRecursiveFilesFromPath(List<String> stringList,
			String path) {
		File[] filesAndDirs = new File(path).listFiles();

		if (filesAndDirs != null) {
			for (File file : filesAndDirs) {

				if (file.isDirectory())
					getRecursiveFilesFromPath(stringList, file.getAbsolutePath());
				else
					stringList.add(file.getAbsolutePath());
			}
		}
	}
}
