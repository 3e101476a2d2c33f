package com.ixrorex.emf.validation.diagnostic;

import org.eclipse.emf.ecore.EObject;

/**
 * Gives the text path of a model object, shown as a diagnostic's source.
 */
public interface IEObjectPathProvider {
	String getEObjectPath(EObject eObject);
}
