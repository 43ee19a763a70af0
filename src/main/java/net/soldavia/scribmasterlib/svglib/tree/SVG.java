/*
 * Group node that also stores a PageParameter, which stays null until setPageParameter is called.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import net.soldavia.scribmasterlib.page.PageParameter;

public class SVG extends SVGGroup {
	
	protected PageParameter pageParameter = null;
	
	public PageParameter getPageParameter() {
		return pageParameter;
	}

	public void setPageParameter(PageParameter pageParameter) {
		this.pageParameter = pageParameter;
	}

}
