/*
 * A workbench table view that shows the shared diagnostics from ValidationAdapterPlugin.INSTANCE
 * and keeps the table, its content description and the status line in step with them. The
 * constructor takes the shared model and, if the active part supplies an EMF editing domain,
 * attaches a ResourceSetListener that clears all diagnostics whenever that resource set's resource
 * list changes. createPartControl wires the content and label providers and follows the page
 * selection so that diagnostics of selected EObjects are selected in the table. Only after that
 * does it register for model events, which DiagnosticListener replays on the display thread. Go To
 * sends a diagnostic's data objects to every open editor and view implementing IViewerSelector,
 * and dispose undoes the three registrations.
 */
package com.ixrorex.emf.validation.adapter.view.diagnostics;

import com.ixrorex.emf.validation.Diagnostic;
import com.ixrorex.emf.validation.adapter.IDiagnosticChangeEvent;
import com.ixrorex.emf.validation.adapter.IDiagnosticEventListener;
import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DiagnosticsView extends TableViewPart {
	private static Logger logger = Logger.getLogger(DiagnosticsView.class);

	public static String ID_VIEW = "com.ixrorex.rw.views.diagnostics";
	/**
	 * These indexes must match the order of columnHeaders and columnLayouts, and
	 * DiagnosticLabelProvider switches on them.
	 */
	public static final int COL_IMAGE = 0;
	public static final int COL_MESSAGE = 1;
	public static final int COL_ENTITY = 2;
	public static final int COL_PATH = 3;

	private String[] columnHeaders = {"", "Message", "Entity", "Path"};
	/**
	 * The icon column is fixed at 19 pixels and cannot be resized; the other three share the
	 * remaining width by weight 75:50:300.
	 */
	private ColumnLayoutData[] columnLayouts = {
			new ColumnPixelData(19, false), new ColumnWeightData(75),
			new ColumnWeightData(50), new ColumnWeightData(300),
	};	 
  private DiagnosticsContentProvider model;
  private DiagnosticListener modelListener;
  private ResourceSetListener resourceListener;
  
  /**
   * Model events can arrive on any thread. asyncExec applies the viewer change on the display
   * thread after handleEvent returns, unless the view has closed by then.
   */
  private class DiagnosticListener implements IDiagnosticEventListener {
		public void handleEvent(final IDiagnosticChangeEvent changeEvent) {
			// Needs the site's shell, so events are only handled once the view has a site; the
			// listener is registered in createPartControl.
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (getTable().isDisposed()) {
						return;
					}
					switch(changeEvent.getKind()) {
					case IDiagnosticChangeEvent.ADDED:
						getViewer().add(changeEvent.getDiagnostic());							
						// A refresh queued before this add may have shown the entry already, so the
						// table is matched to the list again.
						getViewer().refresh();
						break;
					case IDiagnosticChangeEvent.REMOVED:
						// Row removal is followed by a refresh so the table matches the list,
						// including any duplicates that remain.
						getViewer().remove(changeEvent.getDiagnostic());
						getViewer().refresh();
						break;
					case IDiagnosticChangeEvent.CHANGED:
						// A null property array tells JFace that every property changed, so the
						// row's labels are recomputed.
						getViewer().update(changeEvent.getDiagnostic(), null);
						break;
					case IDiagnosticChangeEvent.CLEARED:
						// The CLEARED event has no diagnostic to remove, so a full refresh rereads
						// the now-empty list.
						getViewer().refresh();
						break;
					default:
						logger.error("Ooops. Do not know how to process change event.");
						break;
					}
					// The severity counts in the description are recomputed after every event,
					// including unknown kinds.
					updateTitle();
				}
			});
		}
	}
  
  /**
   * Works as an EMF adapter with no target: getTarget returns null, setTarget ignores its
   * argument, and isAdapterForType is always false, so lookups by type never return it.
   */
  public class ResourceSetListener implements Adapter {
  	private EditingDomain editingDomain;
  	
  	public ResourceSetListener(EditingDomain editingDomainNew) {
  		editingDomain = editingDomainNew;
  	}
  	
  	public Notifier getTarget() {
  		return(null);
  	}

  	public boolean isAdapterForType(Object type) {
  		return false;
  	}
  	  	
  	public void notifyChanged(Notification notification) {
  		int featureId;
  		
  		// Maps the notification's feature into ResourceSet's feature ids, so only changes to the
  		// resource list itself pass the test.
  		featureId = notification.getFeatureID(ResourceSet.class);
  		if(featureId == ResourceSet.RESOURCE_SET__RESOURCES) {
  			logger.debug("ResourceSet notification: " + notification.toString());
  			// Clearing sends CLEARED to every model listener, including this view's, which
  			// refreshes the table on the display thread.
  			ValidationAdapterPlugin.INSTANCE.resetProblemDiagnosticsModel();
  		}
  	}

  	public void setTarget(Notifier newTarget) {
  	}
  	
  	/**
  	 * With no resource set this does nothing; unlisten reads the same stored domain, so it
  	 * detaches from whichever set is current at that moment.
  	 */
  	public void listen() {
  		ResourceSet resourceSet;
  		
  		resourceSet = editingDomain.getResourceSet();
  		if (resourceSet != null) {
  			resourceSet.eAdapters().add(this); 
  		}
  	}
  	
  	public void unlisten() {
  		ResourceSet resourceSet;
  		
  		resourceSet = editingDomain.getResourceSet();
  		if (resourceSet != null) {
  			resourceSet.eAdapters().remove(this); 
  		}
  	}
}
  

  /**
   * Looks only at the part that is active when this runs. If that part is not an
   * IEditingDomainProvider, resourceListener stays null, which dispose checks.
   */
  public void hookResourceListener() {
  	IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
  	// There may be no active window or page, for example off the UI thread, in which case part
  	// becomes null and nothing is hooked.
  	IWorkbenchPart part = (window == null || window.getActivePage() == null) ? null : window.getActivePage().getActivePart();
  	if (part instanceof IEditingDomainProvider) {
  		resourceListener = new ResourceSetListener(((IEditingDomainProvider) part).getEditingDomain());
  		resourceListener.listen();
  	}
  }
  
	private Action gotoAction;
	private Action revalidateAction;
    
	/**
	 * This keeps track of the selection of the page.
	 */
	private ISelectionListener focusListener =
		new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			// Forwards every page selection change so that the table selection follows the
			// selected EObjects.
			focusSelectionChanged(part, selection);
		}
	};

	/**
	  * Initalize the view.
	  */
	public DiagnosticsView() {
		// The model listener is only created here; it is added to the model in createPartControl
		// once the table exists.
		model = ValidationAdapterPlugin.INSTANCE.getProblemDiagnosticsModel();
		modelListener = new DiagnosticListener();
		setColumnHeaders(columnHeaders);
		setColumnLayouts(columnLayouts);
		hookResourceListener();
	}	
	
	public void createPartControl(Composite parent) {
		TableViewer viewer;
		
		// The superclass builds the table, so getViewer is only usable after this call.
		super.createPartControl(parent);
		viewer = getViewer();
		viewer.setContentProvider(model);
		viewer.setLabelProvider(new DiagnosticLabelProvider());
		// getElements ignores its input, so the parent composite only serves as a non-null input.
		viewer.setInput(parent);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				viewerSelectionChanged(selection);
			}
		});

		getSite().getPage().addSelectionListener(focusListener);
		// Seeds the table selection from whatever the page has selected now, instead of waiting
		// for the next change.
		focusSelectionChanged(getSite().getPage().getActivePart(), getSite().getPage().getSelection());
		
	    getViewer().refresh();
	    updateTitle();

		setDoubleClickAction(gotoAction);
		// Registered last, so events fired earlier are not replayed; the refresh above has already
		// loaded the list as it stood.
		model.addListener(modelListener);
	}

	protected void fillLocalPullDown(IMenuManager manager) {
		super.fillLocalPullDown(manager);
		manager.add(gotoAction);
		manager.add(new Separator());
		manager.add(revalidateAction);
	}

	protected void fillContextMenu(IMenuManager manager) {
		super.fillContextMenu(manager);
		manager.add(gotoAction);
		manager.add(new Separator("Additions"));
	}

	protected void fillLocalToolBar(IToolBarManager manager) {
		super.fillLocalToolBar(manager);
		manager.add(gotoAction);
	}

	protected void createActions() {
		ImageDescriptor image;

		super.createActions();

		revalidateAction = new Action() {
			public void run() {
				getTable().setRedraw(false);
				// Rereads the model list and updates labels of existing rows; it does not run
				// validation itself. Redraw is suspended around it so the table paints once.
				getViewer().refresh(true);
				getTable().setRedraw(true);
			}
		};
		revalidateAction.setText("Revalidate");
		revalidateAction.setToolTipText("Revalidate regatta");
		// The relative path is resolved by the plugin's resource locator and the result is cast to
		// a URL.
		image = ValidationAdapterPlugin.INSTANCE.getImageDescriptor("appl/clcl16/refresh_nav");
		revalidateAction.setImageDescriptor(image);
		
		gotoAction = new Action() {
			public void run() {
				// Only the first selected diagnostic is used; an empty selection does nothing.
				ISelection selection = getViewer().getSelection();
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if(obj == null) {
					return;
				}
				final Diagnostic diagnostic = (Diagnostic) obj;
				
				// The whole data list is sent, not only the first entry that the entity column
				// shows.
				List eObjects = diagnostic.getData();
				
				IEditorReference[] editorReferences = getSite().getPage().getEditorReferences();
				for(int i = 0; i < editorReferences.length; i++) {
					// getEditor(true) instantiates editors that have not been restored yet, so
					// every open editor gets the selection.
					IEditorPart editor = editorReferences[i].getEditor(true);
					if(editor instanceof IViewerSelector) {
						IViewerSelector selector = (IViewerSelector) editor;
						selector.setSelectionToViewer(eObjects);
					}
				}

				IViewReference[] viewReferences = getSite().getPage().getViewReferences();
				for(int i = 0; i < viewReferences.length; i++) {
					// Views are restored the same way; this view is not an IViewerSelector, so it
					// is skipped.
					IViewPart view = viewReferences[i].getView(true);
					if(view instanceof IViewerSelector) {
						IViewerSelector selector = (IViewerSelector) view;
						selector.setSelectionToViewer(eObjects);
					}
				}				
			}
		};
		gotoAction.setText("Go To");
		gotoAction.setToolTipText("Go To");
		gotoAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));

	}

	public void dispose() {
	  	
	  	// The model listener is removed first so no new updates are queued; ones already queued
	  	// stop at the isDisposed check.
	  	model.removeListener(modelListener);
	  	if (resourceListener != null) {
	  		resourceListener.unlisten();
	  	}
	  	getSite().getPage().removeSelectionListener(focusListener);
		super.dispose();
	}

	/**
	 * Notifies that the selection has changed in the page that this view is based on.
	 */
	protected void focusSelectionChanged(IWorkbenchPart part, ISelection selection) {
		// For each selected EObject, the first diagnostic whose first data entry is that object is
		// collected. Non-EObjects and a non-structured selection add nothing, and an empty result
		// clears the table selection. For example, two selected EObjects of which only one has a
		// diagnostic give an array of length 1.
		Object object;
    	Diagnostic diagnostic;
    	List diagnostics; 
		Diagnostic[] focus;
    	Iterator iterator;

		diagnostics = new ArrayList();
		if(selection instanceof IStructuredSelection) {
			for(iterator = ((IStructuredSelection) selection).iterator(); iterator.hasNext();) {
				object = iterator.next();
				if(!(object instanceof EObject)) {
					continue;
				}
				diagnostic = model.findDiagnostic((EObject) object);
				if(diagnostic != null) {
					diagnostics.add(diagnostic);
				}
			}
		}

		focus = new Diagnostic[diagnostics.size()];
		diagnostics.toArray(focus);
		updateFocusDiagnostics(focus);
		return;
	}	
    
    /**
	 * Notifies that the selection has changed in the areas that this view is based on.
	 */
    void updateFocusDiagnostics(Diagnostic[] selectionList) {		
		// Passing true scrolls the selected rows into view before the table is refreshed.
		getViewer().setSelection(new StructuredSelection(selectionList), true);		
		getViewer().refresh();
	}

  
	/**
	 * Notifies that the selection has changed in the view.
	 */
	protected void updateStatusMessage() {
		ISelection selection = getViewer().getSelection();

		if (selection instanceof IStructuredSelection) {
			updateStatusMessage((IStructuredSelection) selection);
		} else
			updateStatusMessage(null);

	}

	protected void updateStatusMessage(IStructuredSelection selection) {

		String summarySelected = "";

		// No selection gives an empty message, one selected diagnostic gives its own message, and
		// several give a formatted summary.
		if (selection == null || selection.size() == 0) {
			summarySelected = "";
		} else if (selection.size() == 1) {
			Diagnostic diagnostic = (Diagnostic) selection.getFirstElement();

			summarySelected = diagnostic.getMessage();

		} else {
			summarySelected = updateSummarySelected(selection);
		}
		getViewSite().getActionBars().getStatusLineManager().setMessage(summarySelected);
	}

	protected String updateSummarySelected(IStructuredSelection selection) {

		// Every selected element must be a Diagnostic, or the array store throws
		// ArrayStoreException.
		Diagnostic[] diagnostics = (Diagnostic[]) selection.toList().toArray(new Diagnostic[0]);

		return getSummary(diagnostics, "problem.statusSummarySelected");
	}

	protected void viewerSelectionChanged(IStructuredSelection selection) {
		updateStatusMessage(selection);
	}

    
    void updateTitle() {
        String breakdown;
        Diagnostic[] visibleDiagnostics;
        
        // Counts cover the whole model list, not just the selection; toArray on the synchronized
        // list is atomic.
        visibleDiagnostics = model.getDiagnosticList().toArray(new Diagnostic[0]);
    	breakdown = formatSummaryBreakDown(visibleDiagnostics);
		setContentDescription(breakdown);
    }

	/**
	 * For example, severities 3, 3 and 2 yield the arguments 2, 1 and 0.
	 */
	private String formatSummaryBreakDown(Diagnostic[] visibleDiagnostics) {

		// counts of errors (3), warnings (2) and infos (1)
		return ValidationAdapterPlugin.INSTANCE.getString(
			"problem.statusSummaryBreakdown", 
			new Object[] {
				new Integer(countDiagnostics(visibleDiagnostics, 3)), 
				new Integer(countDiagnostics(visibleDiagnostics, 2)), 
				new Integer(countDiagnostics(visibleDiagnostics, 1))}); 
	}

	private String getSummary(Diagnostic[] diagnostics, String messageKey) {

		// The summary template receives the number of selected diagnostics and the breakdown
		// string. For example, three selected with two errors and one warning give 3 and the
		// breakdown of 2, 1, 0.
		String message = ValidationAdapterPlugin.INSTANCE.getString(
			messageKey, new Object[] {new Integer(diagnostics.length), formatSummaryBreakDown(diagnostics)});

		return message;
	}

	private int countDiagnostics(Diagnostic[] diagnostics, int severity) {

		int count = 0;

		for (int x = 0 ; x < diagnostics.length; x ++) {
			// Null entries are skipped instead of throwing.
			if(diagnostics[x] != null) {
				if (diagnostics[x].getSeverity() == severity) {
					count ++;
				}
			}
		}

		return count;
	}
    
}
