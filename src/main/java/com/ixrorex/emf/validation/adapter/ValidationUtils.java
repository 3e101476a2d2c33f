/*
 * Validates the objects of an EMF model tree through validation adapters obtained from an adapter
 * factory, then rolls each object's validation state up into an overlay value and notifies the
 * views. The usual order is validateTree first and computeOverlaysAndNotifyTree second, which
 * validateAndNotifyTree runs either on the caller's thread or on a new one. The overlay pass
 * recurses through containment children, recomputes only adapters marked dirty, and gathers one
 * viewer notification per changed element before firing any. The remaining helpers map severities,
 * build container label paths, clear diagnostics, collect affected objects and dispose adapters.
 */
package com.ixrorex.emf.validation.adapter;

import com.ixrorex.emf.validation.Severity;
import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;
import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.AdapterFactoryTreeIterator;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ViewerNotification;

public class ValidationUtils {
	private static Logger logger = Logger.getLogger(ValidationUtils.class);

	/**
	 * Runs synchronously on the caller's thread and does nothing when validation is switched off
	 * in the plugin.
	 */
	public static void validateAndNotifyTree(final EObject root, final AdapterFactory adapterFactory) {

		if (ValidationAdapterPlugin.INSTANCE.isValidationEnabled() == false) {
			return;
		}

		validateTree(root, true, adapterFactory);
		computeOverlaysAndNotifyTree(root, adapterFactory);
	}

	/**
	 * Runs the same validate-then-overlay sequence on a new thread; with waitUntilDone false this
	 * returns at once and the work finishes in the background.
	 */
	protected static void validateAndNotifyTree(final EObject root,
			final AdapterFactory adapterFactory, boolean waitUntilDone) {

		if (ValidationAdapterPlugin.INSTANCE.isValidationEnabled() == false) {
			return;
		}

		Thread overlayUpdateThread = new Thread() {
			@Override
			public void run() {

				ValidationUtils.validateTree(root, true, adapterFactory);
				ValidationUtils.computeOverlaysAndNotifyTree(root, adapterFactory);
			}
		};

		overlayUpdateThread.start();

		// If the join is interrupted, this returns while the thread may still be running, and the
		// caller's thread keeps its interrupt status to tell it so.
		if (waitUntilDone == true) {
			try {
				overlayUpdateThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * The factory must be a ComposedAdapterFactory or the cast throws ClassCastException.
	 * Notifications are collected first and fired only after the whole overlay pass, so each
	 * changed element gets at most one notification per call.
	 */
	protected static synchronized void computeOverlaysAndNotifyTree(Object root,
			AdapterFactory adapterFactory) {

		ComposedAdapterFactory composedAdapterFactory = (ComposedAdapterFactory) adapterFactory;

		Map<Object, ViewerNotification>  viewerNotifications = new HashMap<Object, ViewerNotification>();

		computeOverlay(root, viewerNotifications,adapterFactory);

		for (Iterator<ViewerNotification> iter = viewerNotifications.values().iterator(); iter.hasNext(); ) {

			ViewerNotification viewerNotification = iter.next();

			// by default the validation adapter is added.
			List<Object> types = new ArrayList<Object>();
			types.add(IModelValidationAdapter.class);
			if ( viewerNotification.getNotifier() instanceof Notifier) {
				types.add(viewerNotification.getNotifier());
			}

			// check if we could find another more specific registered adapter for this eObject.
			AdapterFactory validationAdapterFactory = composedAdapterFactory.getFactoryForTypes(types);
			// Only a delegate factory that implements IChangeNotifier can forward the notification
			// to its listeners; otherwise the change is just logged.
			if (validationAdapterFactory instanceof IChangeNotifier) {
				((IChangeNotifier)validationAdapterFactory).fireNotifyChanged(viewerNotification);
			} else {
				logger.error("Adapter Factory does not implement IChangeNotifier. Can't notify views properly.");
			}

		}

	}

	/**
	 * Walks the tree as the adapter factory's content providers present it, so children come from
	 * item providers rather than the containment list, and keeps only the EObjects.
	 */
	public static synchronized List<EObject> getTree(EObject root,boolean includeRoot, AdapterFactory adapterFactory) {
		List<EObject> eObjects = new ArrayList<EObject>();

		AdapterFactoryTreeIterator iterator = new AdapterFactoryTreeIterator<Object>(adapterFactory, root, includeRoot);
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof EObject) {
				eObjects.add((EObject)object);
			}
		}

		return eObjects;
	}

	/**
	 * Returns how many objects had a validation adapter and were validated; objects without one
	 * are logged and not counted. Like getTree and computeOverlaysAndNotifyTree, it locks on the
	 * ValidationUtils class, so concurrent calls to these methods run one at a time.
	 */
	public static synchronized int validateTree(EObject root,boolean includeRoot, AdapterFactory adapterFactory) {

		long start = System.currentTimeMillis();

		if (ValidationAdapterPlugin.INSTANCE.isValidationEnabled() == false) {
			return 0;
		}

		AdapterFactoryTreeIterator  treeIterator = new AdapterFactoryTreeIterator<Object>(adapterFactory, root, includeRoot) {
			private static final long serialVersionUID = 1L;


			protected Iterator<Object> getChildren(Object object) {
				return super.getChildren(object);
			}
		};

		int validationCount = 0;

		for (Iterator<Object> i = treeIterator; i.hasNext();) {
			Object object = i.next();

			// ask the adapterfactory for a validation adapter for this type of object
			IModelValidationAdapter validationAdapter = (IModelValidationAdapter) adapterFactory.adapt(object, IModelValidationAdapter.class);
			if (validationAdapter != null) {
				validationAdapter.validate();
				validationCount++;
			} else {
				if (object != null) {
					if (object instanceof EObject) {
						EObject eObject = (EObject)object;
						logger.warn("Can't create validation adapter for eObject of eClass '" + eObject.eClass().getName() + "'. " + object);
					} else {
						logger.warn("Can't create validation adapter for object of class: " + object.getClass().getName());
					}
				} else {
					logger.error("Can't create validation adapter for null object");
				}
			}
		}

		long end = System.currentTimeMillis();
		long duration = end - start;

		// root.eClass() is called here, so the root must be an EObject instance that is not null.
		logger.debug("Validated tree with " + validationCount + " eObjects in " + duration + "ms. Root class = " + root.eClass().getName());

		return validationCount;
	}


	/**
	 * Returns the highest validation value among the root and its contained descendants and stores
	 * it as the root's overlay. Example: own state 0 and child overlays 1 and 2 give overlay 2. A
	 * root whose adapter is not dirty is not descended into and simply returns its stored overlay.
	 */
	private static int computeOverlay(Object root, Map<Object, ViewerNotification> viewerNotifications,AdapterFactory adapterFactory) {

		int overlay = 0;

		IModelValidationAdapter rootValidationAdapter = (IModelValidationAdapter) adapterFactory.adapt(root, IModelValidationAdapter.class);
		ITreeItemContentProvider treeAdapter = (ITreeItemContentProvider) adapterFactory.adapt(root, ITreeItemContentProvider.class);
		if (rootValidationAdapter != null) {

			if (rootValidationAdapter.isDirtyValidationOverlay() == true){

				// Uses the item provider's children, which may include cross-referenced objects
				// that the containment check below filters out.
				Collection<?> children = treeAdapter.getChildren(root);

				Iterator<?> iter = children.iterator();
				while (iter.hasNext()) {

					int childOverlay = 0;
					// only descend into contained eObjects, not crosslinks...
					Object child = iter.next();

					if (child instanceof EObject) {
						EObject eObject = (EObject) child;
						// child has got to be a containment.
						if (eObject.eContainmentFeature() == null || eObject.eContainmentFeature().isContainment() == false) {
							continue;
						}
					}

					childOverlay = computeOverlay(child, viewerNotifications,adapterFactory);

					if (childOverlay > overlay) {
						overlay = childOverlay;
					}

				}
				if (rootValidationAdapter.getValidationState() > overlay) {
					overlay = rootValidationAdapter.getValidationState();
				}

				// A notification is queued only when the overlay value actually changes, which
				// keeps unchanged elements from being refreshed.
				if (overlay != rootValidationAdapter.getValidationOverlay()) {
					rootValidationAdapter.setValidationOverlay(overlay);

					final Object endRoot = root;

					ViewerNotification elementNotification = null;

					// The anonymous subclass overrides getNotifier so the notification reports the
					// tree element itself as its source.
					Notification notification = new NotificationImpl(Notification.ADD, 1, 2) {
						public Object getNotifier() {
							return endRoot;
						}

						public Object getFeature() {
							return super.getFeature();
						}

					};
					// The flags ask for a label update without a content refresh of the element.
					elementNotification = new ViewerNotification(notification, notification.getNotifier(), false, true);
					viewerNotifications.put(root, elementNotification);

				}
				// Clearing the dirty flag means later calls reuse the stored overlay until
				// something marks this adapter dirty again.
				rootValidationAdapter.setDirtyValidationOverlay(false);

			}
			overlay = rootValidationAdapter.getValidationOverlay();

		} else {

			logger.warn("Unable to find validation adapter for eObject: " + root);
		}

		return overlay;
	}


	/**
	 * Builds a label path from the nearest container upward, prepending each label, and stops at
	 * the first container whose EClass is the same object as topLevelEClass. Example: with
	 * containers A (the top-level class) > B > C, the result is "B / C / "; the object's own label
	 * is not included and the path ends with the separator. A container without a label provider
	 * is skipped.
	 */
	protected static String getEObjectPath(AdapterFactory adapterFactory,EObject eObject, EClass topLevelEClass) {

		EObject parent = eObject.eContainer();

		String path = "";

		while (parent!=null && parent.eClass()!=topLevelEClass) {

			IItemLabelProvider labelProvider = (IItemLabelProvider) adapterFactory.adapt(parent, IItemLabelProvider.class);

			if (labelProvider!=null) {

				String partialPath = labelProvider.getText(parent);

				path = partialPath + " / " + path;

			} else {
				logger.error("Unable to find adapter for: "+ parent);
			}

			parent = parent.eContainer();
		}

		return path;
	}


	/**
	 * OK maps to 0, WARNING to 2 and ERROR to 3; any other constant keeps 0. A null severity
	 * throws NullPointerException in the switch.
	 */
	public static int toDiagnosticSeverity (Severity severity) {
		int i = 0;
		switch(severity) {
		case OK:
			i = 0;
			break;
		case WARNING:
			i = 2;
			break;
		case ERROR:
			i = 3;
			break;
		default:
			break;
		}
		return i;
	}

	/**
	 * Walks the containment tree, not the adapter factory's view of it, and removes each object's
	 * diagnostic only if the diagnostics model holds it.
	 */
	public static void removeDiagsFromTree(AdapterFactory adapterFactory, EObject root, boolean includeRoot) {
		DiagnosticsContentProvider model = ValidationAdapterPlugin.INSTANCE.getProblemDiagnosticsModel();

		TreeIterator<EObject> treeIterator;

		// The singleton set makes getAllContents include the root itself, while eAllContents
		// yields only its descendants.
		if (includeRoot == true) {
			Set<EObject> rootSet = Collections.singleton(root);
			treeIterator = EcoreUtil.getAllContents(rootSet);
		} else {
			treeIterator = root.eAllContents();
		}

		for (Iterator<EObject> i = treeIterator; i.hasNext();) {
			EObject eObject = i.next();

			// ask the adapterfactory for a validation adapter for this type of object
			IModelValidationAdapter validationAdapter = (IModelValidationAdapter) adapterFactory.adapt(eObject, IModelValidationAdapter.class);
			if (validationAdapter != null) {
				if (model.existsDiagnostic(validationAdapter.getDiagnostic()) ) {
					model.removeDiagnostic(validationAdapter.getDiagnostic());
				}
			}
		}
	}

	/**
	 * The adapter is cast to the concrete ModelValidationAdapter class, so a different
	 * implementation of the interface would throw ClassCastException. Null entries are dropped.
	 * When there is nothing to return, the list is the immutable empty list and cannot be added
	 * to.
	 */
	public static List<EObject> getAffectedObjects(AdapterFactory adapterFactory, EObject eObject, Notification notification) {
		List<EObject> affectedObjects;
		ModelValidationAdapter validationAdapter = (ModelValidationAdapter) adapterFactory.adapt(eObject, IModelValidationAdapter.class);
		if (validationAdapter != null) {
			EObject[] objectsToValidate = validationAdapter.getAffectedObjects(notification);
			if (objectsToValidate != null) {
				affectedObjects = new ArrayList<EObject>();
				for(EObject oneEObject : objectsToValidate) {
					if (oneEObject != null) {
						affectedObjects.add(oneEObject);
					}
				}
			} else {
				affectedObjects = Collections.emptyList();
			}
		} else {
			logger.warn("Cannot find validation adapter for eObject " + eObject);
			affectedObjects = Collections.emptyList();
		}
		return affectedObjects;
	}

	/**
	 * Only the adapter that the factory supplies for this object is disposed.
	 */
	public static void removeValidationAdapter(AdapterFactory adapterFactory, EObject objectRemoved) {
		IModelValidationAdapter adapter = (IModelValidationAdapter) adapterFactory.adapt(objectRemoved, IModelValidationAdapter.class);
		if (adapter != null) {
			adapter.dispose();
		} 
	}

	/**
	 * Adapters found in eAdapters are disposed in a second loop, so that if dispose changes that
	 * list, it is not modified while it is being iterated.
	 */
	public static void removeValidationAdapterOrig(EObject objectRemoved) {
		List<IModelValidationAdapter> adaptersToRemove = new ArrayList<IModelValidationAdapter>();
		List<Adapter> adapters = objectRemoved.eAdapters();
		for(Adapter adapter : adapters) {
			if (adapter instanceof IModelValidationAdapter) {
				adaptersToRemove.add((IModelValidationAdapter) adapter);
			}
		}
		for(IModelValidationAdapter adapter : adaptersToRemove) {
			adapter.dispose();
		}
	}

}
