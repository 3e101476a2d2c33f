/*
 * Event reporting a change to a Diagnostic; getKind returns one of the four constants below.
 */
package com.ixrorex.emf.validation.adapter;

import com.ixrorex.emf.validation.Diagnostic;

public interface IDiagnosticChangeEvent {
	
	public int ADDED   = 1;
	public int REMOVED = 2;
	public int CHANGED = 3;
	public int CLEARED = 4;
	
	public int	getKind();
	public Diagnostic getDiagnostic();
}
