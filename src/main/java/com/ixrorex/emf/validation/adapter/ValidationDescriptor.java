package com.ixrorex.emf.validation.adapter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.AdapterFactoryItemDelegator;

/**
 * One queued unit of validation: the object, whether its subtree is included, and which follow-up
 * steps postValidation runs.
 */
public class ValidationDescriptor {

	private static Logger logger = Logger.getLogger(ValidationDescriptor.class);

    EObject eObject;
    boolean validateChildren;
    boolean markParentsDirty;
    boolean hasDirtyOverlay;
    boolean computeOverlaysAndNotifyTree;
    IModelValidationAdapter validationAdapter;

    List<EObject> affectedObjects;

    AdapterFactory adapterFactory;
    /**
     * Constructor
     *
     * @param eObject the EObject of interest
     * @param validateChildren if children of object should be validated
     * @param markParentsDirty if parents of object should be marked dirty
     * @param hasDirtyOverlay if descriptor has a dirty overlay
     * @param adapterFactory the adapter factory that governs the EObject
     */
    public ValidationDescriptor(EObject eObject, boolean validateChildren,
                                boolean markParentsDirty,
                                boolean hasDirtyOverlay,
                                AdapterFactory adapterFactory) {

        // Shorter form: overlays are recomputed and there are no affected objects.
        this(eObject, validateChildren, markParentsDirty,
             hasDirtyOverlay, true, adapterFactory,
             Collections.<EObject>emptyList());
    }

    /**
     * Constructor with all objects
     *
     * @param eObject the EObject of interest
     * @param validateChildren if children of object should be validated
     * @param markParentsDirty if parents of object should be marked dirty
     * @param hasDirtyOverlay if descriptor has a dirty overlay
     * @param computeOverlaysAndNotifyTree if the overlays should be recomputed and the tree should be notified
     * @param adapterFactory the adapter factory that governs the EObject
     * @param affectedObjects EObjects that should be validated as well, because of dependencies
     */
    public ValidationDescriptor(EObject eObject, boolean validateChildren,
                                boolean markParentsDirty, boolean hasDirtyOverlay,
                                boolean computeOverlaysAndNotifyTree,
                                AdapterFactory adapterFactory,
                                List<EObject> affectedObjects) {
        this.eObject = eObject;
        this.validateChildren = validateChildren;
        this.markParentsDirty = markParentsDirty;
        this.hasDirtyOverlay = hasDirtyOverlay;
        this.computeOverlaysAndNotifyTree = computeOverlaysAndNotifyTree;
        this.adapterFactory = adapterFactory;
        this.affectedObjects = affectedObjects;

        // Fields are assigned before this check, but a null eObject still fails construction.
        // affectedObjects must not be null, since postValidation iterates it.
        if (eObject == null) {
        	logger.error("Null EObject");
            throw new IllegalArgumentException("Argument must be non-null");
        }
    }

    /**
     * Returns the EObject of interest
     *
     * @return the EObject of interest
     */
    public EObject getEObject() {
        return eObject;
    }

    /**
     * Returns whether or not the children of the EObject also need to be validated.
     *
     * @return whether or not the children of the EObject also need to be validated.
     */
    public boolean shouldValidateChildren() {
        return validateChildren;
    }

    /**
     * Validates either the EObject and children, or just the EObject, depending on
     * whether or not validateChildren is true.
     *
     * @return total objects validated
     */
    public int validate() {
        // Returns the number validated: the count from validateTree for a subtree, or 1 for the
        // object alone, which then needs a validation adapter.
        int count = 0;
        // Validation
        if (validateChildren) {
        	count = ValidationUtils.validateTree(eObject, true, adapterFactory);
        } else {
            getValidationAdapter().validate();
            count++;
        }
        // Post validation
        postValidation();
        return count;
    }

    /**
     * Validation processing of the object that is defined in the descriptor
     */
    public void postValidation() {
        // Revalidate items that this validation adapter marked as requiring a rerun
        for (EObject affectedEObject : affectedObjects) {
        	// Affected objects are revalidated before parents are marked and overlays recomputed.
        	// Entries without a validation adapter are skipped.
        	if (affectedEObject != null) {
                // Does this object have a validation adapter?
                IModelValidationAdapter affectedObjectValidationAdapter =
                    (IModelValidationAdapter) adapterFactory.
                    	adapt(affectedEObject,
                              IModelValidationAdapter.class);
                if (affectedObjectValidationAdapter != null) {
                	affectedObjectValidationAdapter.validate();
                }
        	}

        }

        // A null target means the adapter was detached after queuing, so the follow-up steps are
        // skipped.
        if (getValidationAdapter().getTarget() != null)
        {
        	// Mark parents dirty
		    if (markParentsDirty) {
		    	// Parents are marked before this adapter's dirty flag is set to hasDirtyOverlay,
		    	// which clears the flag when false.
		    	getValidationAdapter().markParentsDirty();
		    }
		
		    // Set overlays to match diagnostic
		    getValidationAdapter().setDirtyValidationOverlay(hasDirtyOverlay);
		    // If the properties need to be recomputed and the tree refreshed (UI constraint)
		    if (computeOverlaysAndNotifyTree) {
		        AdapterFactory adapterFactory = getValidationAdapter().getAdapterFactory();
		
		        // Compute overlays in tree and refresh tree, starting at the visible root.
		        Object root = getValidationAdapter().getVisibleRoot(eObject);
		        ValidationUtils.computeOverlaysAndNotifyTree(root, adapterFactory);
		    }
        }
        else
        {
        	logger.error("Adapter target should not be null");
        }
    }

    /**
     * Returns a string representation of this descriptor.
     *
     * @return the text of the EObject, noting whether children are included
     */
    public String toString() {
        // eObject needs a validation adapter, which supplies the factory for the label.
        AdapterFactory adapterFactory = getValidationAdapter().getAdapterFactory();
        AdapterFactoryItemDelegator delegator = new AdapterFactoryItemDelegator(adapterFactory);
        String eObjectText = delegator.getText(eObject);
        if (validateChildren) {
            eObjectText += " and children";
        }
        return eObjectText;
    }

    /**
     * Return the count of all EObjects that must be validated.
     *
     * @return the count of all EObjects that must be validated
     */
    public int getValidationObjectCount() {
        // With children, counts the object itself and every descendant from eAllContents, as
        // validate does: 3 descendants give 4. Without children, 1.
        int count = 0;
        if (shouldValidateChildren()) {
            count++;
            for (Iterator<EObject> contents = eObject.eAllContents(); contents.hasNext();) {
            	count++;
                EObject nextEObject = contents.next();

                Iterator<EObject> references = nextEObject.eCrossReferences().iterator();
                while (references.hasNext()) {
                	EObject reference = references.next();
                }
            }
        } else {
            // Only the EObject itself is validated.
            count++;
        }
        return count;
    }

    /**
     * The first non-null lookup is cached. A null result is looked up again on the next call.
     */
    IModelValidationAdapter getValidationAdapter() {
        if (validationAdapter == null) {
            validationAdapter =
                (IModelValidationAdapter) adapterFactory.
                    adapt(eObject, IModelValidationAdapter.class);
        }
        return validationAdapter;
    }

	public boolean isValidateChildren() {
		return validateChildren;
	}

	public void setValidateChildren(boolean validateChildren) {
		this.validateChildren = validateChildren;
	}

	public boolean isMarkParentsDirty() {
		return markParentsDirty;
	}

	public void setMarkParentsDirty(boolean markParentsDirty) {
		this.markParentsDirty = markParentsDirty;
	}

	public boolean isHasDirtyOverlay() {
		return hasDirtyOverlay;
	}

	public void setHasDirtyOverlay(boolean hasDirtyOverlay) {
		this.hasDirtyOverlay = hasDirtyOverlay;
	}

	public boolean isComputeOverlaysAndNotifyTree() {
		return computeOverlaysAndNotifyTree;
	}

	public void setComputeOverlaysAndNotifyTree(
			boolean computeOverlaysAndNotifyTree) {
		this.computeOverlaysAndNotifyTree = computeOverlaysAndNotifyTree;
	}

    /**
     * Equal when the EObject instance and validateChildren match. The other flags and the affected
     * objects are ignored, in hashCode too.
     */
    public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ValidationDescriptor other = (ValidationDescriptor) obj;
		if (eObject != other.eObject) {
			return false;
		}
		if (validateChildren != other.validateChildren) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		return 31 * System.identityHashCode(eObject) + (validateChildren ? 1 : 0);
	}
}
