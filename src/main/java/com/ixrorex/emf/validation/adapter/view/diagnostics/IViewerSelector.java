/*
 * Lets an editor or view receive objects to select, as Go To does.
 */
package com.ixrorex.emf.validation.adapter.view.diagnostics;

import java.util.Collection;

public interface IViewerSelector {

	public void setSelectionToViewer(Collection<?> selection);

}
