/*
 * Single-method contract for setting up a page container from a resource name; implementations may
 * fail with IOException.
 */
package net.soldavia.scribmasterlib;

import java.io.IOException;

import net.soldavia.scribmasterlib.page.PageContainer;

public interface IReferencedDocumentHandler {
	void init(String resourceName, PageContainer pageContainer)
			throws IOException;
}
