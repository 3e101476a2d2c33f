/*
 * Exercises the validation adapters on a library of three books: one with an empty title, one
 * short and one good. setUp validates the tree once, which fills the shared problem list, and each
 * test then changes the model or its adapters. The tests check the listed diagnostics, each
 * adapter's state and overlay, and the paths. Only warnings and errors are listed. A listed
 * diagnostic is updated in place, and adding, removing, moving or changing objects keeps the list
 * and the overlays in step.
 */
package com.ixrorex.emf.validation.adapter;

import static com.ixrorex.emf.validation.adapter.LibraryModel.addBook;
import static com.ixrorex.emf.validation.adapter.LibraryModel.books;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixrorex.emf.validation.Diagnostic;
import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;
import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsContentProvider;

import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ViewerNotification;
import org.junit.Before;
import org.junit.Test;

public class ValidationAdapterTest {
	private LibraryModel model;
	private DiagnosticsContentProvider problems;
	private EObject empty, shortTitle, good;

	@Before
	public void setUp() {
		// Each test starts from an empty shared list.
		ValidationAdapterPlugin.INSTANCE.resetProblemDiagnosticsModel();
		problems = ValidationAdapterPlugin.INSTANCE.getProblemDiagnosticsModel();
		model = new LibraryModel();
		empty = addBook(model.library, "");
		shortTitle = addBook(model.library, "ab");
		good = addBook(model.library, "A good title");
		// Validating once attaches adapters and lists the error and the warning before any test
		// changes the model.
		ValidationUtils.validateAndNotifyTree(model.library, model.adapterFactory);
	}

	@Test
	public void validateTreeListsWarningsAndErrorsOnly() {
		List<Diagnostic> listed = problems.getDiagnosticList();
		// Two entries: the error on empty and the warning on shortTitle; the good book stays
		// unlisted.
		assertEquals(2, listed.size());
		assertEquals(3, problems.findDiagnostic(empty).getSeverity());
		assertEquals("The title is empty", problems.findDiagnostic(empty).getMessage());
		assertEquals(2, problems.findDiagnostic(shortTitle).getSeverity());
		assertNull(problems.findDiagnostic(good));
		assertEquals(0, model.adapter(good).getValidationState());
	}

	@Test
	public void changedDiagnosticUpdatesTheListedInstance() {
		Diagnostic listed = problems.findDiagnostic(empty);
		// Changing the title revalidates that book, so the error becomes a warning on the same
		// listed object.
		empty.eSet(LibraryModel.TITLE, "x");
		assertSame(listed, problems.findDiagnostic(empty));
		assertSame(listed, model.adapter(empty).getDiagnostic());
		assertEquals(2, listed.getSeverity());
		assertEquals("The title is short", listed.getMessage());
		assertEquals(2, problems.getDiagnosticList().size());
	}

	@Test
	public void validatorExceptionCountsAsOk() {
		// The "throw" title makes the validator fail; the test expects the book to count as OK,
		// with no listed diagnostic.
		shortTitle.eSet(LibraryModel.TITLE, "throw");
		assertNull(problems.findDiagnostic(shortTitle));
		assertEquals(0, model.adapter(shortTitle).getValidationState());
	}

	@Test
	public void setToOkRemovesTheListedDiagnostic() {
		// A valid title removes the listed error, leaving only shortTitle's warning.
		empty.eSet(LibraryModel.TITLE, "Fixed title");
		assertNull(problems.findDiagnostic(empty));
		assertEquals(1, problems.getDiagnosticList().size());
	}

	@Test
	public void addValidatesTheNewObjects() {
		// A null title counts as empty, so the added book is an error.
		EObject added = addBook(model.library, null);
		assertEquals(3, problems.findDiagnostic(added).getSeverity());
		EObject many = LibraryModel.book("c");
		books(model.library).addAll(Arrays.asList(many, LibraryModel.book("")));
		assertEquals(2, problems.findDiagnostic(many).getSeverity());
		// Two from setUp, plus the null title, plus "c" (a warning) and "" (an error), make five.
		assertEquals(5, problems.getDiagnosticList().size());
	}

	@Test
	public void removeDisposesTheAdapterAndItsDiagnostic() {
		IModelValidationAdapter adapter = model.adapter(empty);
		// Removing the book takes its adapter off it, and its listed diagnostic goes with it.
		books(model.library).remove(empty);
		assertFalse(empty.eAdapters().contains(adapter));
		assertNull(problems.findDiagnostic(empty));
		assertEquals(1, problems.getDiagnosticList().size());
	}

	@Test
	public void removeManyDisposesEveryRemovedAdapter() {
		IModelValidationAdapter emptyAdapter = model.adapter(empty);
		IModelValidationAdapter shortAdapter = model.adapter(shortTitle);
		// Removing several books at once detaches each removed adapter.
		books(model.library).removeAll(Arrays.asList(empty, shortTitle));
		assertTrue(problems.getDiagnosticList().isEmpty());
		assertFalse(empty.eAdapters().contains(emptyAdapter));
		assertFalse(shortTitle.eAdapters().contains(shortAdapter));
	}

	@Test
	public void moveRevalidatesTheSubtree() {
		model.validations = 0;
		// The model holds four objects, the library and three books, and the test expects four
		// validate calls after the move.
		books(model.library).move(0, 2);
		assertEquals(4, model.validations);
	}

	@Test
	public void removingTheAdapterDropsItsDiagnostic() {
		// Taking the adapter off the object by hand is enough to drop its listed diagnostic.
		empty.eAdapters().remove(model.adapter(empty));
		assertNull(problems.findDiagnostic(empty));
	}

	@Test
	public void overlayIsTheHighestSeverityBelow() {
		IModelValidationAdapter root = model.adapter(model.library);
		// The library's overlay is 3 because the highest severity below it is the error on empty.
		assertEquals(3, root.getValidationOverlay());
		assertEquals(2, model.adapter(shortTitle).getValidationOverlay());
		assertNull(model.adapter(good).getOverlayImageDescriptor());
		assertTrue(root.getOverlayImageDescriptor().toString().contains("full/ovr16/error"));
		assertTrue(model.adapter(shortTitle).getOverlayImageDescriptor().toString().contains("full/ovr16/warning"));
		boolean libraryLabelUpdated = false;
		// At least one notification must be a label-only update of the library, without a content
		// refresh.
		for (ViewerNotification notification : model.viewerNotifications) {
			libraryLabelUpdated |= notification.getElement() == model.library && notification.isLabelUpdate()
					&& !notification.isContentRefresh();
		}
		assertTrue(libraryLabelUpdated);
	}

	@Test
	public void overlayFollowsAChangeDeepInTheTree() {
		// With empty corrected, the remaining problems are shortTitle's warning and the error on
		// the part added under good.
		empty.eSet(LibraryModel.TITLE, "Fixed title");
		EObject part = addBook(good, "");
		assertEquals(3, model.adapter(good).getValidationOverlay());
		part.eSet(LibraryModel.TITLE, "A fine part");
		// Once the part has a valid title, nothing under good is flagged, and the library's
		// overlay drops to 2 from the warning.
		assertEquals(0, model.adapter(good).getValidationOverlay());
		assertEquals(2, model.adapter(model.library).getValidationOverlay());
	}

	@Test
	public void pathsRunBelowTheTopLevelClass() {
		EObject part = addBook(shortTitle, "Part");
		ModelEObjectPathProvider provider = new ModelEObjectPathProvider(model.adapterFactory, LibraryModel.LIBRARY);
		// Paths are built from the item labels, joined with " / ", starting below LIBRARY.
		assertEquals("Book ab / Book Part", provider.getEObjectPath(part));
		// Without a top-level class the path starts at the library, and the result is asserted to
		// end with the separator.
		assertEquals("Library / Book ab / ", ValidationUtils.getEObjectPath(model.adapterFactory, part, null));
		assertEquals("Book ab / ", ValidationUtils.getEObjectPath(model.adapterFactory, part, LibraryModel.LIBRARY));
		assertEquals("Book ab", problems.findDiagnostic(shortTitle).getSource());
	}
}
