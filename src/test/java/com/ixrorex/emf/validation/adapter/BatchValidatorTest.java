/*
 * Checks that scheduled validation is deferred to a job. Two books are queued and one is withdrawn
 * before anything runs; then the UI event loop is pumped until the job has finished. A progress
 * provider records every task name the job sets, and the test model records the thread its
 * validator ran on, so the test can check both how and where the work ran.
 */
package com.ixrorex.emf.validation.adapter;

import static com.ixrorex.emf.validation.adapter.LibraryModel.addBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;
import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.ProgressProvider;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class BatchValidatorTest {

	@Test
	public void scheduledValidationRunsInAJobOnTheUiThread() throws InterruptedException {
		Display display = Display.getDefault();
		final List<String> tasks = new ArrayList<String>();
		// This sets the job manager's global progress provider, so every job created afterwards
		// reports its task names into the list.
		Job.getJobManager().setProgressProvider(new ProgressProvider() {
			public IProgressMonitor createMonitor(Job job) {
				return new NullProgressMonitor() {
					public void setTaskName(String name) {
						tasks.add(name);
					}
				};
			}
		});
		ValidationAdapterPlugin.INSTANCE.resetProblemDiagnosticsModel();
		DiagnosticsContentProvider problems = ValidationAdapterPlugin.INSTANCE.getProblemDiagnosticsModel();
		LibraryModel model = new LibraryModel();
		// With the test adapter, an empty title is an error and "ab" (two characters, under three)
		// is a warning.
		EObject removed = addBook(model.library, "");
		EObject kept = addBook(model.library, "ab");
		BatchValidator.INSTANCE.scheduleValidation(new ValidationDescriptor(removed, false, true, true, model.adapterFactory));
		BatchValidator.INSTANCE.scheduleValidation(new ValidationDescriptor(kept, false, true, true, model.adapterFactory));
		// This book is withdrawn from the queue, so it should never be validated or listed.
		BatchValidator.INSTANCE.findAndRemoveScheduledValidation(removed);
		// The assertion requires that scheduling alone lists nothing.
		assertTrue(problems.getDiagnosticList().isEmpty());

		long deadline = System.currentTimeMillis() + 10000;
		// readAndDispatch returns false when no event is waiting, and the loop then sleeps 10 ms;
		// it stops once validationJob is cleared or ten seconds have passed.
		while (BatchValidator.INSTANCE.validationJob != null && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertNull(BatchValidator.INSTANCE.validationJob);
		assertEquals(2, problems.findDiagnostic(kept).getSeverity());
		assertNull(problems.findDiagnostic(removed));
		assertEquals(1, problems.getDiagnosticList().size());
		// The validator ran on the display thread.
		assertSame(display.getThread(), model.validationThread);
		assertTrue(tasks.toString(), tasks.contains("Validating Book ab"));
		// The library's overlay is 2 because the only problem below it is the warning on kept.
		assertEquals(2, model.adapter(model.library).getValidationOverlay());
	}
}
