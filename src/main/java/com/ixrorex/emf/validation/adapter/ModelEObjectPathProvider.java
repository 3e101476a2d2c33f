/*
 * Path provider whose segment labels come from an EMF adapter factory.
 */
package com.ixrorex.emf.validation.adapter;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;

public class ModelEObjectPathProvider extends EObjectPathProvider {
	
	/**
	 * Wraps the factory in AdapterFactoryLabelProvider, so each segment is the text from the item
	 * provider the factory adapts to that object.
	 */
	public ModelEObjectPathProvider(AdapterFactory adapterFactory, EClass topLevelEClass) {
		this(new AdapterFactoryLabelProvider(adapterFactory), topLevelEClass);
	}
	
	public ModelEObjectPathProvider(ILabelProvider labelProvider, EClass topLevelEClass) {
		super(labelProvider, topLevelEClass);
	}
}
