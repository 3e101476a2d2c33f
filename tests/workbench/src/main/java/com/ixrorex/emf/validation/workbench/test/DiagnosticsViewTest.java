/*
 * Drives a scripted scenario from the startup hook. Each step reads or changes the workbench
 * through ui, which runs the work on the display thread with syncExec and rethrows any exception
 * it caught there. await polls a condition every 100 ms for up to 60 seconds. Each outcome goes
 * through check into the shared passed count and failures list, which earlyStartup turns into the
 * summary. The first await fills page, library and diagnostics, so every later step relies on it;
 * if it times out, run returns at once.
 */
package com.ixrorex.emf.validation.workbench.test;

import com.ixrorex.emf.validation.adapter.plugin.ValidationAdapterPlugin;
import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsContentProvider;
import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsView;
import com.ixrorex.emf.validation.example.LibraryModel;
import com.ixrorex.emf.validation.example.LibraryView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the Diagnostics view's jobs in the workbench over the example's model (one error, one
 * warning), writes "N passed, N failed" to the file that the system property workbench.test.result
 * names and closes the workbench.
 */
public class DiagnosticsViewTest implements IStartup {
	private final Display display = PlatformUI.getWorkbench().getDisplay();
	/**
	 * Queried for the diagnostic attached to a given book; null means no listed problem for it.
	 */
	private final DiagnosticsContentProvider problems = ValidationAdapterPlugin.INSTANCE.getProblemDiagnosticsModel();
	private final List<String> failures = new ArrayList<String>();
	private int passed;
	private IWorkbenchPage page;
	private LibraryView library;
	private DiagnosticsView diagnostics;

	/**
	 * Catching Throwable lets any exception or error from run still count as a failure, write the
	 * result file and close the workbench.
	 */
	public void earlyStartup() {
		try {
			run();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			failures.add("error: " + throwable);
		}
		String result = "workbench: " + passed + " passed, " + failures.size() + " failed";
		System.out.println(String.join("\n", failures) + "\n" + result);
		try {
			// A failed write, including one caused by an unset property, is only printed, so
			// shutdown still happens.
			Files.write(Paths.get(System.getProperty("workbench.test.result")), (result + "\n").getBytes());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// asyncExec queues the close without blocking, so earlyStartup returns before the
		// workbench shuts down.
		display.asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private void run() throws Exception {
		// Each poll re-reads the window, page and views because they may not exist yet at startup;
		// the count of 2 waits until both problems are listed.
		if (!await("both views open with the model's two problems", () -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			page = window == null ? null : window.getActivePage();
			library = page == null ? null : (LibraryView) page.findView(LibraryView.ID);
			diagnostics = page == null ? null : (DiagnosticsView) page.findView(DiagnosticsView.ID_VIEW);
			return library != null && diagnostics != null && diagnostics.getTable().getItemCount() == 2;
		})) {
			return;
		}
		// Books are picked by list position, and the later checks expect index 1 to carry the
		// short-title warning and index 2 the missing-title error.
		List<?> books = (List<?>) library.getLibrary().eGet(LibraryModel.BOOKS);
		EObject shortTitle = (EObject) books.get(1);
		EObject untitled = (EObject) books.get(2);

		List<String> rows = ui(this::rows);
		// Rows are compared in exact order; the untitled book shows as "Book " with an empty name.
		check("rows show message, entity and path: " + rows, Arrays.asList("The title \"UI\" is short | Book UI | Book UI",
				"The book has no title | Book  | Book ").equals(rows));
		check("the title counts the problems", "1 errors, 1 warnings, 0 infos".equals(ui(diagnostics::getContentDescription)));

		ui(() -> {
			page.activate(library);
			library.setSelectionToViewer(Collections.singletonList(shortTitle));
			return null;
		});
		await("selecting a book selects its row", () -> selected(diagnostics.getViewer().getSelection()) == problems.findDiagnostic(shortTitle));

		ui(() -> {
			diagnostics.getViewer().setSelection(new StructuredSelection(problems.findDiagnostic(untitled)));
			return runToolBarAction(diagnostics, "Go To");
		});
		// If no toolbar item is named "Go To", nothing runs and only this check reveals it.
		check("Go To selects the diagnostic's book", ui(() -> selected(library.getSite().getSelectionProvider().getSelection())) == untitled);

		ui(() -> {
			EditingDomain domain = library.getEditingDomain();
			// The command stack makes this a normal model edit, after which the view must drop the
			// error and keep one warning.
			domain.getCommandStack().execute(SetCommand.create(domain, untitled, LibraryModel.TITLE, "A fine title"));
			return null;
		});
		await("a fix removes the row", () -> diagnostics.getTable().getItemCount() == 1
				&& "0 errors, 1 warnings, 0 infos".equals(diagnostics.getContentDescription()));

		// After New Model, the old shortTitle must have no diagnostic while the new model's third
		// book must have one.
		ui(() -> runToolBarAction(library, "New Model"));
		await("a new model's resource replaces the list with its problems", () -> diagnostics.getTable().getItemCount() == 2
				&& problems.findDiagnostic((EObject) ((List<?>) library.getLibrary().eGet(LibraryModel.BOOKS)).get(2)) != null
				&& problems.findDiagnostic(shortTitle) == null);
	}

	/**
	 * Runs the first toolbar action whose text matches exactly, returning false if none does; it
	 * needs the display thread, as ui provides.
	 */
	private static boolean runToolBarAction(IViewPart view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				((ActionContributionItem) item).getAction().run();
				return true;
			}
		}
		return false;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : diagnostics.getTable().getItems()) {
			rows.add(item.getText(1) + " | " + item.getText(2) + " | " + item.getText(3));
		}
		return rows;
	}

	/**
	 * Expects a structured selection and yields null when it is empty.
	 */
	private static Object selected(Object selection) {
		return ((IStructuredSelection) selection).getFirstElement();
	}

	private void check(String name, boolean ok) {
		if (ok) {
			passed++;
		} else {
			failures.add("FAILED: " + name);
		}
	}

	private boolean await(String name, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!ui(condition) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// Re-evaluated after the loop so a condition that turns true at the deadline still passes
		// and the recorded result matches the returned one.
		boolean ok = ui(condition);
		check(name, ok);
		return ok;
	}

	@SuppressWarnings("unchecked")
	private <T> T ui(Callable<T> callable) throws Exception {
		// One-element arrays carry the value and exception out of the lambda, which can only
		// capture effectively final locals.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		display.syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception exception) {
				error[0] = exception;
			}
		});
		// Rethrowing on the calling thread aborts run, and earlyStartup records the failure.
		if (error[0] != null) {
			throw error[0];
		}
		return (T) result[0];
	}
}
