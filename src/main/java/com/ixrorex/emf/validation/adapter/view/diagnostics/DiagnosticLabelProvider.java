/*
 * Supplies the text and images for the diagnostics table's four columns, indexed by
 * DiagnosticsView's COL_ constants. Message and path come straight from the Diagnostic. The entity
 * column hands the first entry of the diagnostic's data list to an EMF AdapterFactoryLabelProvider
 * built over the globally registered item provider factories. The image column shows a workbench
 * warning or error icon chosen by severity. dispose releases the EMF label provider and its
 * composed factory before the base class.
 */
package com.ixrorex.emf.validation.adapter.view.diagnostics;

import com.ixrorex.emf.validation.Diagnostic;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class DiagnosticLabelProvider extends LabelProvider implements ITableLabelProvider {
	private static Logger logger = Logger.getLogger(DiagnosticLabelProvider.class);

	AdapterFactoryLabelProvider adapterFactoryLabelProvider;

	public DiagnosticLabelProvider() {				
		// The registry-backed composed factory finds item providers for any package registered
		// with EMF, so entities of any model get labels.
		AdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		adapterFactoryLabelProvider = new AdapterFactoryLabelProvider(adapterFactory);		
	}

	/**
	 * The viewer calls this when its table goes; the item providers leave the model objects.
	 */
	public void dispose() {
		adapterFactoryLabelProvider.dispose();
		((ComposedAdapterFactory) adapterFactoryLabelProvider.getAdapterFactory()).dispose();
		super.dispose();
	}

	/*
	* @see ITableLabelProvider.getColumnText
	*/
	public String getColumnText(Object element, int columnIndex) {
		// Every element must be a Diagnostic; anything else throws ClassCastException.
		Diagnostic diagnostic = (Diagnostic) element;
		
		switch (columnIndex) {
		case DiagnosticsView.COL_IMAGE:
			return ("");
		case DiagnosticsView.COL_MESSAGE:
			return (diagnostic.getMessage());
		case DiagnosticsView.COL_ENTITY: {
			// Assumes the data list is non-empty and starts with an EObject; an empty list throws
			// IndexOutOfBoundsException.
			EObject eObject = (EObject) diagnostic.getData().get(0);
			// Passes this table's index 2 on unchanged, so the EMF provider returns the item
			// provider's text for its own column 2 if it offers table labels, otherwise its plain
			// label.
			String labelText = adapterFactoryLabelProvider.getColumnText(eObject, columnIndex);
			return (labelText);
		}
		case DiagnosticsView.COL_PATH:
			return (diagnostic.getSource());
		default:
			// An index outside 0..3 is logged and shown as an empty cell rather than throwing.
			logger.error("Ooops. Invalid column");
			return ("");
		}
	}

	/*
	* @see ITableLabelProvider.getColumnImage
	*/
	public Image getColumnImage(Object element, int columnIndex) {
		Diagnostic diagnostic = (Diagnostic) element;
		
		switch (columnIndex) {
		case DiagnosticsView.COL_IMAGE:
			return (getImage(element));
		case DiagnosticsView.COL_MESSAGE:
			return (null);
		case DiagnosticsView.COL_ENTITY: {
			EObject eObject = (EObject) diagnostic.getData().get(0);
			Image image = adapterFactoryLabelProvider.getColumnImage(eObject, columnIndex);
			return (image);
		}
		case DiagnosticsView.COL_PATH:
			return (null);
		default:
			return (null);
		}
	}

	/**
	* Return the <code>Image</code> matching the status severity.
	*/
	public Image getImage(Object element) {
		Diagnostic diag;
		int severity;		
		
		diag = (Diagnostic) element;
		severity = diag.getSeverity();
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		switch (severity) {
		// Severity 2 maps to the warning icon and 3 to the error icon; any other value, such as 1,
		// shows no image.
		case 2:
			return images.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
		case 3:
			return images.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		default:
			return null;
		}
	}

}
