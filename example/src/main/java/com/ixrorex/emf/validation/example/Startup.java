package com.ixrorex.emf.validation.example;

import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsView;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the Library view and then, with the Library view still active so that it follows the
 * library's editing domain, the Diagnostics view.
 */
public class Startup implements IStartup {
	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					page.showView(LibraryView.ID);
					page.showView(DiagnosticsView.ID_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
				} catch (PartInitException exception) {
					Platform.getLog(Startup.class).log(exception.getStatus());
				}
			}
		});
	}
}
