package net.soldavia.tools.filedialog;

/**
 * One row of the file dialog: a name and its type, 0 the up folder, 1 a folder, 2 a file. Rows
 * sort by type, so the up folder comes first and folders before files, then by name ignoring case.
 */
public class FileData implements Comparable<FileData> {

	private final String fileName;
	private final int fileType;

	public FileData(String fileName, int fileType) {
		this.fileName = fileName;
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFileType() {
		return fileType;
	}

	@Override
	public int compareTo(FileData other) {
		if (fileType != other.fileType) {
			return fileType < other.fileType ? -1 : 1;
		}
		return fileName.compareToIgnoreCase(other.fileName);
	}
}
