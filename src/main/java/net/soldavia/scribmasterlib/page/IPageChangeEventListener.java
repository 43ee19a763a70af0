package net.soldavia.scribmasterlib.page;

/**
 * Every callback receives the ID of the page now current and the Page that was left.
 */
public interface IPageChangeEventListener {

	/**
	 * A new page was added.
	 * 
	 * @param pageID
	 *            the current page after switch.
	 * @param oldPage
	 *            the page before switch
	 */
	void onNewPage(int pageID, Page oldPage);

	/**
	 * Switched page to first page.
	 * 
	 * @param pageID
	 *            the current page after switch.
	 * @param oldPage
	 *            the page before switch
	 */
	void startPage(int pageID, Page oldPage);

	/**
	 * Switched to next page.
	 * 
	 * @param pageID
	 *            the current page after switch.
	 * @param oldPage
	 *            the page before switch
	 */
	void onNextPage(int pageID, Page oldPage);

	/**
	 * Switched to previous page.
	 * 
	 * @param pageID
	 *            the current page after switch.
	 * @param oldPage
	 *      the page before switch
	 */
	void onPreviousPage(int pageID, Page oldPage);

}
