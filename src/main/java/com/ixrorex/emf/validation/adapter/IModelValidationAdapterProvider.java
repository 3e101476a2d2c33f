/*
 * Returns the validation adapter associated with a given object.
 */
package com.ixrorex.emf.validation.adapter;

public interface IModelValidationAdapterProvider {
	IModelValidationAdapter getModelValidationAdapter(Object eObject);
}
