/*
 * Creates one validation adapter for each library-model object and shares a single path provider
 * between them. As part of a composed factory, it builds those adapters and the path provider
 * against the root factory. It also forwards every change notification both to its own listeners
 * and to the parent composed factory, so the tree's content and label providers, which listen on
 * the composed factory, receive overlay label updates.
 */
package com.ixrorex.emf.validation.example;

import com.ixrorex.emf.validation.adapter.IModelValidationAdapter;
import com.ixrorex.emf.validation.adapter.ModelEObjectPathProvider;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ChangeNotifier;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.INotifyChangedListener;

/**
 * Creates the validation adapters of the library model and passes the overlay label updates on to
 * the composed adapter factory's listeners, such as the tree's content provider.
 */
public class ValidationAdapterFactory extends AdapterFactoryImpl implements ComposeableAdapterFactory, IChangeNotifier {
	/**
	 * The parent is set by the composed factory that takes this factory in; it stays null when the
	 * factory is used alone.
	 */
	private ComposedAdapterFactory parentAdapterFactory;
	private ChangeNotifier changeNotifier = new ChangeNotifier();
	/**
	 * It is created lazily, because the root factory is only known once the parent has been set.
	 */
	private ModelEObjectPathProvider pathProvider;

	/**
	 * Accepts the validation adapter type, the library package, and any object whose class belongs
	 * to that package.
	 */
	public boolean isFactoryForType(Object type) {
		return type == IModelValidationAdapter.class || type == LibraryModel.PACKAGE
				|| type instanceof EObject && ((EObject) type).eClass().getEPackage() == LibraryModel.PACKAGE;
	}

	protected Adapter createAdapter(Notifier target) {
		if (pathProvider == null) {
			// Built once, on the first adapter request, when composition has already happened, so
			// it resolves labels through the whole composed factory; after that, every adapter
			// shares the same instance.
			pathProvider = new ModelEObjectPathProvider(getRootAdapterFactory(), LibraryModel.LIBRARY);
		}
		// A fresh adapter is returned for each target, whatever its class; the adapter itself
		// passes non-books as OK.
		return new BookValidationAdapter(getRootAdapterFactory(), pathProvider);
	}

	public ComposeableAdapterFactory getRootAdapterFactory() {
		// Walks up the parent chain; a standalone factory is its own root.
		return parentAdapterFactory == null ? this : parentAdapterFactory.getRootAdapterFactory();
	}

	public void setParentAdapterFactory(ComposedAdapterFactory parentAdapterFactory) {
		this.parentAdapterFactory = parentAdapterFactory;
	}

	public void addListener(INotifyChangedListener listener) {
		changeNotifier.addListener(listener);
	}

	public void removeListener(INotifyChangedListener listener) {
		changeNotifier.removeListener(listener);
	}

	/**
	 * Local listeners are notified first, then the parent's, so listeners registered on the
	 * composed factory also see validation label updates.
	 */
	public void fireNotifyChanged(Notification notification) {
		changeNotifier.fireNotifyChanged(notification);
		if (parentAdapterFactory != null) {
			parentAdapterFactory.fireNotifyChanged(notification);
		}
	}
}
