/*
 * Hosts the example model in a view. The constructor composes the validation, resource and
 * reflective item-provider factories, hands that composed factory to the validation plugin and to
 * an editing domain, and loads a resource holding a new library. createPartControl shows the
 * resource in a tree whose labels carry each object's overlay icon. Its tool-bar actions change
 * the model only through undoable commands on the domain's stack, or schedule a batch validation.
 * showModel validates the whole tree whenever a model is shown, so overlays and listed diagnostics
 * are present before the first paint.
 */
package com.ixrorex.emf.validation.example;

import com.ixrorex.emf.validation.adapter.BatchValidator;
import com.ixrorex.emf.validation.adapter.IModelValidationAdapter;
import com.ixrorex.emf.validation.adapter.ValidationDescriptor;
import com.ixrorex.emf.validation.adapter.ValidationUtils;
import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;
import com.ixrorex.emf.validation.adapter.view.diagnostics.IViewerSelector;

import java.util.Collection;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Does what an EMF editor does for the validation library: holds the model in an editing domain,
 * hands in the adapter factory with the validation adapters, shows the model as a tree with overlay
 * icons and changes it through commands.
 */
public class LibraryView extends ViewPart implements IViewerSelector, IEditingDomainProvider {
	public static final String ID = "com.ixrorex.emf.validation.example.library";

	/**
	 * One composed factory serves as the content, label and validation source; the view owns it
	 * and disposes it when the view closes.
	 */
	private ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory();
	private AdapterFactoryEditingDomain editingDomain;
	private TreeViewer viewer;

	public LibraryView() {
		// The validation factory is added first; its isFactoryForType accepts
		// IModelValidationAdapter, so adapt(object, IModelValidationAdapter.class) can be served
		// by it.
		adapterFactory.addAdapterFactory(new ValidationAdapterFactory());
		adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		ValidationAdapterPlugin.INSTANCE.setAdapterFactory(adapterFactory);
		// The editing domain uses the same composed factory, so commands run through it and the
		// adapters see the same objects.
		editingDomain = new AdapterFactoryEditingDomain(adapterFactory, new BasicCommandStack());
		// The domain's resource set ends up with exactly one resource, which getLibrary depends
		// on.
		editingDomain.getResourceSet().getResources().add(createResource());
	}

	private static Resource createResource() {
		Resource resource = new ResourceImpl(URI.createURI("library.xmi"));
		resource.getContents().add(LibraryModel.createLibrary());
		return resource;
	}

	public EditingDomain getEditingDomain() {
		return editingDomain;
	}

	/**
	 * Takes the first root object of the first resource; this only works while the single resource
	 * holds the library as its first content.
	 */
	public EObject getLibrary() {
		return editingDomain.getResourceSet().getResources().get(0).getContents().get(0);
	}

	public void createPartControl(Composite parent) {
		// Tying the resource manager to the parent composite frees every overlay image created
		// through it when the control is disposed.
		final LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources(), parent);
		viewer = new TreeViewer(parent);
		viewer.setContentProvider(new AdapterFactoryContentProvider(adapterFactory));
		viewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory) {
			public Image getImage(Object object) {
				Image image = super.getImage(object);
				// The adapter may be null, so non-adapted objects keep their plain image.
				IModelValidationAdapter adapter = (IModelValidationAdapter) adapterFactory.adapt(object, IModelValidationAdapter.class);
				// A null descriptor means nothing to flag, and the plain image is shown.
				Object overlay = adapter == null ? null : adapter.getOverlayImageDescriptor();
				// Combines the base icon with the validation overlay in the bottom-left corner.
				return overlay == null ? image
						: images.createImage(new DecorationOverlayIcon(image, (ImageDescriptor) overlay, IDecoration.BOTTOM_LEFT));
			}
		});
		// Publishing the tree as the site's selection provider lets other parts follow the
		// selected model object.
		getSite().setSelectionProvider(viewer);
		showModel();

		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(new Action("Add Book") {
			public void run() {
				// A new book starts with an empty title, so once validated it shows the error
				// overlay.
				editingDomain.getCommandStack().execute(AddCommand.create(editingDomain, getLibrary(),
						LibraryModel.BOOKS, LibraryModel.createBook("")));
			}
		});
		toolBar.add(new Action("Remove Book") {
			public void run() {
				EObject book = getSelectedBook();
				// Does nothing unless a single Book is first in the selection; the library cannot
				// be removed this way.
				if (book != null) {
					editingDomain.getCommandStack().execute(RemoveCommand.create(editingDomain, book));
				}
			}
		});
		toolBar.add(new Action("Set Title") {
			public void run() {
				EObject book = getSelectedBook();
				if (book == null) {
					return;
				}
				// The dialog starts with the current title, which may be null.
				InputDialog dialog = new InputDialog(getSite().getShell(), "Set Title", "Title of the book:",
						(String) book.eGet(LibraryModel.TITLE), null);
				// Cancelling leaves the model untouched; only OK runs a SetCommand, which makes
				// the change undoable.
				if (dialog.open() == Window.OK) {
					editingDomain.getCommandStack().execute(SetCommand.create(editingDomain, book,
							LibraryModel.TITLE, dialog.getValue()));
				}
			}
		});
		toolBar.add(new Action("Validate All") {
			public void run() {
				// Schedules a validation of the whole library rather than validating inline.
				BatchValidator.INSTANCE.scheduleValidation(new ValidationDescriptor(getLibrary(), true, true, true, adapterFactory));
			}
		});
		toolBar.add(new Action("New Model") {
			public void run() {
				// Flushing first drops undo and redo commands that refer to objects of the library
				// being replaced.
				editingDomain.getCommandStack().flush();
				// Replaces the resource in place at index 0, keeping the single-resource layout
				// that getLibrary relies on.
				editingDomain.getResourceSet().getResources().set(0, createResource());
				showModel();
			}
		});
	}

	private void showModel() {
		EObject library = getLibrary();
		// The input is the resource, not the library, so the library appears as the tree's top
		// node.
		viewer.setInput(library.eResource());
		// Validation runs before expandAll, so the overlays are already known when the tree is
		// first drawn.
		ValidationUtils.validateAndNotifyTree(library, adapterFactory);
		viewer.expandAll();
	}

	private EObject getSelectedBook() {
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		// Returns null for an empty selection, the library or any non-EObject; only the first
		// element is used.
		return selected instanceof EObject && ((EObject) selected).eClass() == LibraryModel.BOOK ? (EObject) selected : null;
	}

	public void setSelectionToViewer(Collection<?> selection) {
		// Called with model objects to select; true also reveals them in the tree.
		viewer.setSelection(new StructuredSelection(selection.toArray()), true);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		// The factory is disposed before the part itself.
		adapterFactory.dispose();
		super.dispose();
	}
}
