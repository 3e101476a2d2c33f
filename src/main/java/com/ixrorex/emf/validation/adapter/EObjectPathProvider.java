/*
 * Builds a readable path for a model object by joining label texts of it and its containers with "
 * / ". The join stops before the first container whose EClass is exactly topLevelEClass.
 */
package com.ixrorex.emf.validation.adapter;

import com.ixrorex.emf.validation.diagnostic.IEObjectPathProvider;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ILabelProvider;

public class EObjectPathProvider implements IEObjectPathProvider {

	EClass topLevelEClass;
	ILabelProvider labelProvider; 
	
	public EObjectPathProvider(ILabelProvider labelProvider, EClass topLevelEClass) {
		this.topLevelEClass = topLevelEClass;
		this.labelProvider = labelProvider;
	}
	
	/**
	 * Example: B inside A inside a Root of the top-level class gives "A / B". Subclasses of the
	 * top-level class do not match. If no container matches, the path runs to the outermost
	 * container.
	 */
	public String getEObjectPath(EObject eObject) {
		EObject parent = eObject.eContainer();
		String path = labelProvider.getText(eObject);
		while(parent != null && parent.eClass() != topLevelEClass) {
			path = labelProvider.getText(parent) + " / " + path;
			parent = parent.eContainer();
		}
		return path;
	}
}
