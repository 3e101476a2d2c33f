/*
 * Callback that receives each fired diagnostic change event.
 */
package com.ixrorex.emf.validation.adapter;

public interface IDiagnosticEventListener {
	void handleEvent(IDiagnosticChangeEvent event);
}
