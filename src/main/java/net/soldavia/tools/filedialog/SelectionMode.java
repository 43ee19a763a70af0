package net.soldavia.tools.filedialog;

/**
 * Integer mode codes 0 and 1, kept apart from FileOperation.
 */
public class SelectionMode {
	/**
	 * Индикатор, созданного режима.
	 */
	public final static int MODE_CREATE=0;
	/**
	 * Индикатор, открытого режима.
	 */
	public final static int MODE_OPEN=1;
}
