/*
 * Contract for an EMF adapter on a model object that holds validation state, a Diagnostic and an
 * overlay value for icon decoration. Adapter.Internal means it is notified when set on or removed
 * from a target.
 */
package com.ixrorex.emf.validation.adapter;

import com.ixrorex.emf.validation.Diagnostic;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;

public interface IModelValidationAdapter extends IDecoratedItem, Adapter.Internal {

	int getValidationState();
	
	boolean isDirtyValidationOverlay();
	void setDirtyValidationOverlay(boolean b);
	
	int getValidationOverlay();
	
	void setValidationOverlay(int state);
	void validate();
	
	Diagnostic getDiagnostic();
	AdapterFactory getAdapterFactory();
	
	void markParentsDirty();
	
	Object getVisibleRoot(Object object);
	
	void dispose();

}
