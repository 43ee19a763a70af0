/*
 * Picks the dialog mode: save a file, load a file, or choose a folder.
 */
package net.soldavia.tools.filedialog;

public enum FileOperation
{
	SAVE, LOAD, FOLDER
};
