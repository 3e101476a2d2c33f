/*
 * Drives the shared problem list directly and records each event as its kind followed by the
 * diagnostic's message, or null when there is none. Lookups match the stored instance, while
 * removal accepts an equal twin. The expected sequence shows the kinds used: 1 for add, 3 for
 * update, 2 for remove, and 4 with no diagnostic for reset.
 */
package com.ixrorex.emf.validation.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixrorex.emf.validation.Diagnostic;
import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;
import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

public class DiagnosticsContentProviderTest {

	@Test
	public void listChangesReachTheListeners() {
		// The provider is fetched before the reset, so the test relies on the reset clearing this
		// same instance rather than replacing it.
		DiagnosticsContentProvider problems = ValidationAdapterPlugin.INSTANCE.getProblemDiagnosticsModel();
		ValidationAdapterPlugin.INSTANCE.resetProblemDiagnosticsModel();
		final List<String> events = new ArrayList<String>();
		IDiagnosticEventListener listener = new IDiagnosticEventListener() {
			public void handleEvent(IDiagnosticChangeEvent event) {
				events.add(event.getKind() + " " + (event.getDiagnostic() == null ? null : event.getDiagnostic().getMessage()));
			}
		};
		problems.addListener(listener);
		EObject book = EcoreUtil.create(LibraryModel.BOOK);
		Diagnostic diagnostic = new Diagnostic(3, "broken", "Book", Collections.singletonList(book));
		Diagnostic twin = new Diagnostic(3, "broken", "Book", Collections.singletonList(book));

		problems.addDiagnostic(diagnostic);
		assertTrue(problems.existsDiagnostic(diagnostic));
		// existsDiagnostic is expected to match by identity, because the twin is equal under
		// Diagnostic.equals yet is not found.
		assertFalse(problems.existsDiagnostic(twin));
		// findDiagnostic finds a diagnostic by the object it was raised on, and a different book
		// with no diagnostic yields null.
		assertSame(diagnostic, problems.findDiagnostic(book));
		assertNull(problems.findDiagnostic(EcoreUtil.create(LibraryModel.BOOK)));
		assertArrayEquals(new Object[] { diagnostic }, problems.getElements(null));
		problems.updateDiagnostic(diagnostic);
		// Removing the equal twin takes out the stored diagnostic.
		problems.removeDiagnostic(twin);
		assertTrue(problems.getDiagnosticList().isEmpty());
		problems.addDiagnostic(diagnostic);
		// The reset empties the list and sends one event with no diagnostic.
		ValidationAdapterPlugin.INSTANCE.resetProblemDiagnosticsModel();
		assertEquals(0, problems.getElements(null).length);
		problems.removeListener(listener);
		// After the listener is removed, this add no longer shows in the events.
		problems.addDiagnostic(twin);

		assertEquals("[1 broken, 3 broken, 2 broken, 1 broken, 4 null]", events.toString());
		// The final reset leaves the shared plugin list empty for other tests.
		ValidationAdapterPlugin.INSTANCE.resetProblemDiagnosticsModel();
	}
}
