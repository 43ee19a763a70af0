/*
 * Contract for exporters that receive nodes through addElement and pages through addPage, then
 * finish.
 */
package net.soldavia.scribmasterlib.export;

import net.soldavia.scribmasterlib.page.Page;
import net.soldavia.scribmasterlib.svglib.tree.Node;

public interface ExportInterface {

	public abstract void addElement(final Node object) throws Exception;

	public abstract void addPage(final Page page) throws Exception;

	public abstract void finish();

}
