/*
 * Receives the path confirmed by the save/load button.
 */
package net.soldavia.tools.filedialog;

public interface OnHandleFileListener
{
	public void handleFile (String fileName);
}
