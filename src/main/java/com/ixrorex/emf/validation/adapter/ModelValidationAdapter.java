package com.ixrorex.emf.validation.adapter;

import com.ixrorex.emf.validation.Diagnostic;
import com.ixrorex.emf.validation.ValidatorException;
import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;
import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsContentProvider;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Attached to one model object. It keeps that object's latest diagnostic, keeps the consolidated
 * problem model in step with it, and revalidates when the object changes. Severity 2 is a warning
 * and 3 is an error, matching the overlay images below.
 */
public abstract class ModelValidationAdapter extends AdapterImpl implements
		IModelValidationAdapter, IDecoratedItem {
	private static Logger logger = Logger
			.getLogger(ModelValidationAdapter.class);

	private Diagnostic diagnostic = Diagnostic.OK_INSTANCE;
	private boolean dirtyOverlay = false;
	// Severity of the overlay; 0 means no overlay
	private int overlay = 0;

	private boolean useBatchValidation = false;

	private AdapterFactory adapterFactory;

	AdapterFactoryContentProvider contentProvider;

	public ModelValidationAdapter(AdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	protected ResourceLocator getResourceLocator() {
		return ValidationAdapterPlugin.INSTANCE;
	}

	public int getValidationState() {
		return diagnostic.getSeverity();
	}

	/**
	 * Returning OK makes a validator failure appear as no problem.
	 */
	public Diagnostic handleValidatorException(ValidatorException exception) {
		// Overridable default behavior is to log the exception.
		logger.error(exception.getMessage());
		return Diagnostic.OK_INSTANCE;
	}

	public abstract Diagnostic validate(EObject eObject);

	public void validate() {
		int oldValidationSeverity = diagnostic.getSeverity();
		Diagnostic oldDiagnostic = diagnostic;

		// Once the adapter is detached from its object, validation is only logged.
		if (target != null) {
			Diagnostic newDiagnostic = validate((EObject) target);
			// A null result from the subclass counts as OK, so a severity is always available
			// below.
			if (newDiagnostic == null)
			{
				newDiagnostic = Diagnostic.OK_INSTANCE;
			}
			int newValidationSeverity = newDiagnostic.getSeverity();
			// Only a severity change dirties this overlay and every ancestor's. A new diagnostic
			// at the same severity leaves the overlays alone.
			if (oldValidationSeverity != newValidationSeverity) {
				this.dirtyOverlay = true;
				markParentsDirty();
			}

			// If we're keeping track of a new diagnostic
			if (oldDiagnostic != newDiagnostic) {
				// Get the error and warning diag model
				DiagnosticsContentProvider model = ValidationAdapterPlugin.INSTANCE
						.getProblemDiagnosticsModel();
				// If the model contains a stale diagnostic, we may need to do
				// something with it
				if (model.existsDiagnostic(oldDiagnostic)) {
					// Reached only when validate returned a different instance, compared by
					// reference, and the old one is still listed. A validator returning the same
					// OK_INSTANCE twice never touches the model.
					switch (newValidationSeverity) {
					case 0:
						// Since the diagnostic has changed and the new one is
						// okay, we remove the old one from the consolidated
						// view
						model.removeDiagnostic(oldDiagnostic);
						diagnostic = newDiagnostic;
						break;
					case 2:
					case 3:
						// For severity 2 or 3, the listed diagnostic is updated in place and kept.
						// The consolidated model keeps holding the same instance and only needs
						// refreshing, not a remove and add.
						if (!oldDiagnostic.equals(newDiagnostic)) {
						oldDiagnostic.update(newDiagnostic);
						// And then notify the tree that it needs to update at
						// this node
						model.updateDiagnostic(oldDiagnostic);	
						}
						diagnostic = oldDiagnostic;
						break;
					default:
						logger.error("Ooops. Don't know how to handle diagnostic state: "
								+ diagnostic.toString());
						diagnostic = newDiagnostic;
					}
				} else {
					// The old diagnostic is not listed. OK results stay local; warnings and errors
					// are added to the consolidated model.
					switch (newValidationSeverity) {
					case 0:
						diagnostic = newDiagnostic;
						break;
					case 2:
					case 3:
						// Since no diagnostic is there, let's add the diag to
						// the consolidated/aggregate model
						model.addDiagnostic(newDiagnostic);
						diagnostic = newDiagnostic;
						break;
					default:
						logger.error("Ooops. Don't know how to handle diagnostic state: "
								+ newDiagnostic.toString());
						diagnostic = newDiagnostic;
					}
				}
			}

		} else {
			logger.error("Running validation on adapter that no longer has a target");
		}
	}


	/**
	 * Walks up the tree content provider's parent chain and flags each ancestor that has a
	 * validation adapter. Ancestors without one are skipped. The walk stops at the first parent
	 * that cannot be adapted to ITreeItemContentProvider.
	 */
	public void markParentsDirty() {

		// Get the tree parent content provider
		ITreeItemContentProvider treeAdapter = (ITreeItemContentProvider) adapterFactory
				.adapt(target, ITreeItemContentProvider.class);

		// Get its parent
		Object parent = treeAdapter.getParent(target);

		while (parent != null) {
			IModelValidationAdapter validationAdapter = (IModelValidationAdapter) adapterFactory
					.adapt(parent, IModelValidationAdapter.class);
			if (validationAdapter != null) {
				validationAdapter.setDirtyValidationOverlay(true);
			}

			treeAdapter = (ITreeItemContentProvider) adapterFactory.adapt(
					parent, ITreeItemContentProvider.class);
			if (treeAdapter != null) {
				parent = treeAdapter.getParent(parent);
			} else {
				parent = null;
			}
		}
	}

	public void notifyChanged(Notification notification) {
		boolean computeOverlaysAndNotifyTree = false;

		switch (notification.getEventType()) {
		case Notification.SET:
		case Notification.UNSET: {
			EObject notifier = (EObject) notification.getNotifier();

			if (notification.getFeature() instanceof EReference) {
				EReference reference = (EReference) notification.getFeature();
				// The object was attached to or detached from its container
				if (reference.isContainer()
						&& (notification.getNewValue() == null || notification
								.getOldValue() == null)) {
					// A container reference with one side null means this object was just attached
					// or detached. Its diagnostics are cleared from the tree. The break leaves
					// only the switch, so affected objects and the overlay refresh below still
					// run, but this object is not revalidated.
					computeOverlaysAndNotifyTree = true;
					ValidationUtils.removeDiagsFromTree(adapterFactory,
							notifier, true);
					break;
				}
				if (notification.getOldValue() != null) {
					// A replaced containment value has left the model, so its validation adapter
					// goes too.
					if (isFeatureContained(notification)) {
						EObject objectRemoved = (EObject) notification
								.getOldValue();
						ValidationUtils.removeValidationAdapter(
								adapterFactory, objectRemoved);
					}
					// Set the dirty overlay for this object adapter
					this.setDirtyValidationOverlay(true);
					// Then mark parents as dirty
					markParentsDirty();
				}
			}

			// Default values for descriptor, for this child
			boolean validateChildren = false;
			boolean markParentsDirty = true;
			boolean hasDirtyOverlay = true;
			computeOverlaysAndNotifyTree = true;

			// In batch mode the work is queued as a descriptor carrying these flags. Otherwise it
			// runs at once.
			if (useBatchValidation) {
				ValidationDescriptor validationDescriptor = new ValidationDescriptor(
						(EObject) target, validateChildren, markParentsDirty,
						hasDirtyOverlay, computeOverlaysAndNotifyTree,
						adapterFactory, ValidationUtils
								.getAffectedObjects(adapterFactory,
										(EObject) target, notification));
				BatchValidator.INSTANCE
						.scheduleValidation(validationDescriptor);
			} else {
				// Revalidate the current adapter
				validate();
			}
			break;
		}
		case Notification.ADD: {
			EObject objectAddedParent = (EObject) notification.getNotifier();

			// Default values for descriptor, for this child
			//
			boolean validateChildren = true;
			boolean markParentsDirty = true;
			boolean hasDirtyOverlay = true;
			computeOverlaysAndNotifyTree = true;

			// validateChildren is true for additions, so the notifier and its whole subtree,
			// including the new objects, are validated.
			if (useBatchValidation) {
				ValidationDescriptor validationDescriptor = new ValidationDescriptor(
						objectAddedParent, validateChildren, markParentsDirty,
						hasDirtyOverlay, computeOverlaysAndNotifyTree,
						adapterFactory, ValidationUtils.getAffectedObjects(
								adapterFactory, objectAddedParent, notification));
				BatchValidator.INSTANCE.scheduleValidation(validationDescriptor);
			} else {
				// Time to validate
				ValidationUtils.validateTree(objectAddedParent, true,
						adapterFactory);

				// Set the dirty overlay for this object adapter
				this.setDirtyValidationOverlay(true);
				// Mark parents as dirty
				markParentsDirty();

			}
			break;
		}
		case Notification.ADD_MANY: {
			EObject objectsAddedParent = (EObject) notification.getNotifier();

			// Default values for descriptor, for this child
			boolean validateChildren = true;
			boolean markParentsDirty = true;
			boolean hasDirtyOverlay = true;
			computeOverlaysAndNotifyTree = true;

			if (useBatchValidation) {
				ValidationDescriptor validationDescriptor = new ValidationDescriptor(
						objectsAddedParent, validateChildren,
						markParentsDirty, hasDirtyOverlay,
						computeOverlaysAndNotifyTree, adapterFactory,
						ValidationUtils.getAffectedObjects(adapterFactory,
								objectsAddedParent, notification));
				BatchValidator.INSTANCE
						.scheduleValidation(validationDescriptor);
			} else {
				ValidationUtils.validateTree(objectsAddedParent, true,
						adapterFactory);
				// Set the dirty overlay for this object adapter
				this.setDirtyValidationOverlay(true);
				// Then mark parents as dirty
				markParentsDirty();
			}
			break;
		}

		case Notification.REMOVE: {
			if (isFeatureContained(notification)) {
				// TODO: Check that this is always an EObject
				EObject objectRemoved = (EObject) notification.getOldValue();
				ValidationUtils.removeValidationAdapter(adapterFactory,
						objectRemoved);
				// Queued batch work for the removed object is cancelled so it is not validated
				// after leaving the model.
				if (useBatchValidation) {
					BatchValidator.INSTANCE
							.findAndRemoveScheduledValidation(objectRemoved);
				}
			}
			// Default values for descriptor, for this child
			boolean validateChildren = false;
			boolean markParentsDirty = true;
			boolean hasDirtyOverlay = true;
			computeOverlaysAndNotifyTree = true;

			if (useBatchValidation) {
				ValidationDescriptor validationDescriptor = new ValidationDescriptor(
						(EObject) target, validateChildren, markParentsDirty,
						hasDirtyOverlay, computeOverlaysAndNotifyTree,
						adapterFactory, ValidationUtils
								.getAffectedObjects(adapterFactory,
										(EObject) target, notification));
				BatchValidator.INSTANCE
						.scheduleValidation(validationDescriptor);
			} else {
				// Revalidate the current adapter
				validate();
				// Set the dirty overlay for this object adapter
				this.setDirtyValidationOverlay(true);
				// Then mark parents as dirty
				markParentsDirty();
			}

			break;
		}

		case Notification.REMOVE_MANY: {

			@SuppressWarnings("unchecked")
			List<Object> removeList = (List<Object>) notification.getOldValue();
			for (Object objectRemoved : removeList) {
				if (isFeatureContained(notification)) {
					ValidationUtils.removeValidationAdapter(adapterFactory,
							(EObject) objectRemoved);
					if (useBatchValidation) {
						BatchValidator.INSTANCE
								.findAndRemoveScheduledValidation((EObject) objectRemoved);
					}
					// Set the dirty overlay for this object adapter
					this.setDirtyValidationOverlay(true);
				}
			}
			// This case is never queued; validation runs at once even in batch mode. The overlay
			// refresh at the end still happens only outside batch mode.
			computeOverlaysAndNotifyTree = true;
			// Time to find the nearest parent we can find
			markParentsDirty();
			// Now validate
			validate();

			break;
		}

		case Notification.MOVE: {
			EObject notifier = (EObject) notification.getNotifier();

			// Default values for descriptor, for this child
			boolean validateChildren = true;
			// A move reorders a list without changing containment. Parents and the overlay are not
			// dirtied, but the subtree is still revalidated.
			boolean markParentsDirty = false;
			boolean hasDirtyOverlay = false;
			computeOverlaysAndNotifyTree = true;

			if (useBatchValidation) {
				ValidationDescriptor validationDescriptor = new ValidationDescriptor(
						notifier, validateChildren, markParentsDirty,
						hasDirtyOverlay, computeOverlaysAndNotifyTree,
						adapterFactory, ValidationUtils.getAffectedObjects(
								adapterFactory, notifier, notification));
				BatchValidator.INSTANCE
						.scheduleValidation(validationDescriptor);
			} else {
				ValidationUtils.validateTree(notifier, true, adapterFactory);
			}

			break;
		}
		// A stale adapter has been removed -- in the case where a major model
		// change has occurred
		case Notification.REMOVING_ADAPTER: {
			Object adapterObject = notification.getOldValue();
			// Acts only when the adapter being removed is this one. Its diagnostic leaves the
			// consolidated model, and any queued validation of its target is cancelled.
			if (adapterObject == this) {
				// Get the error and warning diag model
				DiagnosticsContentProvider model = ValidationAdapterPlugin.INSTANCE
						.getProblemDiagnosticsModel();

				// If the model contains a stale diagnostic, get rid of it
				if (model.existsDiagnostic(getDiagnostic())) {
					model.removeDiagnostic(getDiagnostic());
					logger.debug("Removing diagnostic and validation adapter");
				}

				if (useBatchValidation) {
					if (target instanceof EObject) {
						BatchValidator.INSTANCE
								.findAndRemoveScheduledValidation((EObject) target);
					}
				}
			}

			break;
		}
		}

		// This is where each validation adapter can tell other validation
		// adapters that they need to change
		EObject[] objectsToValidate = this.getAffectedObjects(notification);
		// A null array means no affected objects; null entries are logged and skipped.
		if (objectsToValidate != null) {
			for (int i = 0; i < objectsToValidate.length; i++) {
				if (objectsToValidate[i] != null) {
					// Does this object have a validation adapter?
					if (objectsToValidate[i] instanceof EObject) {
						IModelValidationAdapter affectedObjectValidationAdapter = (IModelValidationAdapter) adapterFactory
								.adapt(objectsToValidate[i],
										IModelValidationAdapter.class);
						if (affectedObjectValidationAdapter != null) {
							affectedObjectValidationAdapter.validate();
						}
					}
				} else {
					logger.warn("Asking to validate null or non-EObject. Notifier: "
							+ notification.getNotifier());
				}
			}
		}

		// When not validating in batches, compute overlays and refresh the
		// tree from the visible root here
		if (!useBatchValidation && computeOverlaysAndNotifyTree) {
			// In batch mode the descriptor's postValidation does this step. Starting from the
			// visible root recomputes overlays for the whole displayed tree.
			Object root = getVisibleRoot(target);
			ValidationUtils.computeOverlaysAndNotifyTree(root, adapterFactory);
		}
	}

	protected EObject getRootContainer(EObject eObject) {
		return EcoreUtil.getRootContainer(eObject);
	}

	public Object getVisibleRoot(Object element) {
		AdapterFactoryContentProvider contentProvider = getContentProvider(adapterFactory);
		Object root = getVisibleRoot(element, contentProvider);
		return root;
	}

	/**
	 * Climbs while the parent is an EObject. A null or non-EObject parent, such as a resource,
	 * makes the current element the visible root. Recursion depth equals the containment depth.
	 */
	private Object getVisibleRoot(Object target,
			AdapterFactoryContentProvider contentProvider) {
		Object parent = contentProvider.getParent(target);
		Object root;
		if (parent != null) {
			if (parent instanceof EObject) {
				root = getVisibleRoot(parent, contentProvider);
			} else {
				root = target;
			}
		} else {
			root = target;
		}
		return root;
	}

	protected AdapterFactoryContentProvider getContentProvider(
			AdapterFactory adapterFactory) {
		// Created once and cached. Later calls reuse it even when passed a different factory.
		if (contentProvider == null) {
			contentProvider = createContentProvider(adapterFactory);
		}
		return contentProvider;
	}

	protected AdapterFactoryContentProvider createContentProvider(
			AdapterFactory adapterFactory) {
		return new AdapterFactoryContentProvider(adapterFactory);
	}

	/**
	 * Returns the first IModelValidationAdapter on the object, or null if it has none.
	 */
	protected Adapter findValidationAdapter(EObject eObject) {
		Adapter foundAdapter = null;
		List<Adapter> adapters = eObject.eAdapters();
		for (Adapter adapter : adapters) {
			if (adapter instanceof IModelValidationAdapter) {
				foundAdapter = adapter;
				break;
			}
		}
		return foundAdapter;
	}

	/**
	 * The stored overlay maps 0 to no image, 2 to warning and 3 to error. Any other value is
	 * logged and gives no image.
	 */
	public Object getOverlayImageDescriptor() {
		ImageDescriptor imageDescriptor;
		switch (overlay) {
		case 0:
			imageDescriptor = null;
			break;
		case 2:
			imageDescriptor = ValidationAdapterPlugin.INSTANCE
					.getImageDescriptor("full/ovr16/warning");
			break;
		case 3:
			imageDescriptor = ValidationAdapterPlugin.INSTANCE
					.getImageDescriptor("full/ovr16/error");
			break;
		default:
			logger.error("Unknown diagnostic severity: " + overlay);
			imageDescriptor = null;
		}
		return imageDescriptor;
	}

	/**
	 * This method should be overridden in the case that one model object impacts
	 * another. The returned objects are revalidated after the notification has
	 * been handled. This method is not called for children of the current object
	 * and should be used to advertise the impact of a particular change.
	 *
	 * @param notification -
	 *            the notification being handled.
	 */
	public EObject[] getAffectedObjects(Notification notification) {
		return null;
	}

	public boolean isDirtyValidationOverlay() {
		return dirtyOverlay;
	}

	public void setDirtyValidationOverlay(boolean dirtyValidationOverlay) {
		this.dirtyOverlay = dirtyValidationOverlay;
	}

	public int getValidationOverlay() {
		return overlay;
	}

	public void setValidationOverlay(int validationOverlay) {
		this.overlay = validationOverlay;
	}

	public Diagnostic getDiagnostic() {
		return diagnostic;
	}

	protected void setDiagnostic(Diagnostic diagnostic) {
		this.diagnostic = diagnostic;
	}

	/**
	 * Matches only the IModelValidationAdapter class itself, which is the type key passed to
	 * adapterFactory.adapt when looking this adapter up.
	 */
	public boolean isAdapterForType(Object type) {
		if (type == IModelValidationAdapter.class) {
			return true;
		} else {
			return false;
		}
	}

	public void dispose() {
		if (target != null) {
			// With delivery on, EMF sends REMOVING_ADAPTER to this adapter as it is removed, and
			// that branch may already drop the diagnostic. The existence check keeps it from being
			// removed twice.
			target.eAdapters().remove(this);

			// If the model contains a stale diagnostic, get rid of it
			DiagnosticsContentProvider model = ValidationAdapterPlugin.INSTANCE
					.getProblemDiagnosticsModel();

			if (model.existsDiagnostic(diagnostic)) {
				model.removeDiagnostic(diagnostic);
			}
		}
	}

	private boolean isFeatureContained(Notification notification) {
		boolean isContained = false;

		Object changedFeature = notification.getFeature();
		if (changedFeature instanceof EReference) {
			EReference reference = (EReference) changedFeature;
			if (reference.isContainment()) {
				isContained = true;
			}
		}
		return isContained;
	}

	public AdapterFactory getAdapterFactory() {
		return adapterFactory;
	}
}
