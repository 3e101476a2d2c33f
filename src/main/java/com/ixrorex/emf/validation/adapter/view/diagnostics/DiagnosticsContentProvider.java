/*
 * Keeps the diagnostics in a synchronized list, serves them as the table's elements and tells
 * registered listeners after each add, remove, update or clear. Each mutator is synchronized on
 * the provider: it changes the list first, then builds a fresh event for each listener and calls
 * handleEvent on the caller's thread while still holding the lock. Lookups compare by identity;
 * existsDiagnostic compares the diagnostic itself, and findDiagnostic compares the first data
 * entry. getElements ignores its input and returns a snapshot array.
 */
package com.ixrorex.emf.validation.adapter.view.diagnostics;

import com.ixrorex.emf.validation.Diagnostic;
import com.ixrorex.emf.validation.adapter.IDiagnosticChangeEvent;
import com.ixrorex.emf.validation.adapter.IDiagnosticEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Shared diagnostics list behind the view, and a source of change events of the kinds named in
 * IDiagnosticChangeEvent.
 */
public class DiagnosticsContentProvider implements IStructuredContentProvider {
	private static Logger logger = Logger.getLogger(DiagnosticsContentProvider.class);

	/**
	 * ListenerList does not add a listener that is already registered, so registering twice still
	 * gives one call per event.
	 */
	private ListenerList listenerList = new ListenerList();
	/**
	 * The wrapper makes single calls atomic, but iterating still needs a lock on the list itself,
	 * as the two lookups take.
	 */
	private List<Diagnostic> diagnostics = Collections.synchronizedList(new ArrayList<Diagnostic>());

	public void addListener(IDiagnosticEventListener listener) {
		listenerList.add(listener);
	}
	public void removeListener(IDiagnosticEventListener listener) {
		listenerList.remove(listener);
	}

	public synchronized void addDiagnostic(final Diagnostic diagnostic) {
		// Appends even if the same diagnostic is already present, so duplicates are possible and
		// each shows as its own row.
		diagnostics.add(diagnostic);

		// Listeners are read as an array after the list has changed, so each handler already sees
		// the new contents.
		Object[] listeners = listenerList.getListeners();

		for(int i = 0; i < listeners.length; i++) {
			IDiagnosticChangeEvent event = new IDiagnosticChangeEvent()
			{
				public int getKind() {
					return(ADDED);
				}

				public Diagnostic getDiagnostic() {
					return(diagnostic);
				}
			};

			((IDiagnosticEventListener) listeners[i]).handleEvent(event);
		}
	}

	public synchronized void removeDiagnostic(final Diagnostic diagnostic) {
		// Removes only the first equal occurrence. Listeners are told REMOVED even when nothing
		// was in the list.
		diagnostics.remove(diagnostic);

		Object[] listeners = listenerList.getListeners();

		for(int i = 0; i < listeners.length; i++) {
			IDiagnosticChangeEvent event = new IDiagnosticChangeEvent()
			{
				public int getKind() {
					return(REMOVED);
				}

				public Diagnostic getDiagnostic() {
					return(diagnostic);
				}
			};

			((IDiagnosticEventListener) listeners[i]).handleEvent(event);
		}
	}

	public synchronized void updateDiagnostic(final Diagnostic diagnostic) {
		// The list is untouched; this only tells listeners to redraw an entry whose fields
		// changed.
		Object[] listeners = listenerList.getListeners();

		for(int i = 0; i < listeners.length; i++) {
			IDiagnosticChangeEvent event = new IDiagnosticChangeEvent()
			{
				public int getKind() {
					return(CHANGED);
				}

				public Diagnostic getDiagnostic() {
					return(diagnostic);
				}
			};

			((IDiagnosticEventListener) listeners[i]).handleEvent(event);
		}
	}

	public synchronized boolean existsDiagnostic(Diagnostic diagnostic) {
		Diagnostic diag;
		Iterator<Diagnostic> iter;
		boolean found;

		found = false;
		// Iterating a synchronized list requires holding its own monitor, which the provider-level
		// lock does not provide.
		synchronized(diagnostics) {
			for(iter = diagnostics.iterator(); iter.hasNext();) {
				diag = iter.next();
				// Reference equality, so an equal but distinct Diagnostic counts as absent.
				if(diag == diagnostic) {
					found = true;
					break;
				}
			}
			return(found);
		}
	}

	public synchronized Diagnostic findDiagnostic(EObject eObject) {
		Diagnostic foundDiag, diag;
		Iterator<Diagnostic> iter;

		foundDiag = null;
		synchronized(diagnostics) {
			for(iter = diagnostics.iterator(); iter.hasNext();) {
				diag = iter.next();
				// Each diagnostic must have at least one data entry. The first diagnostic whose
				// first entry is this exact object wins, and null means none matched.
				if(diag.getData().get(0) == eObject) {
					foundDiag = diag;
					break;
				}
			}
			return(foundDiag);
		}
	}
	

	public synchronized void clear() {
		// CLEARED events carry a null diagnostic, so listeners have to reread the whole list.
		diagnostics.clear();

		Object[] listeners = listenerList.getListeners();

		for(int i = 0; i < listeners.length; i++) {
			IDiagnosticChangeEvent event = new IDiagnosticChangeEvent()
			{
				public int getKind() {
					return(CLEARED);
				}

				public Diagnostic getDiagnostic() {
					return(null);
				}
			};

			((IDiagnosticEventListener) listeners[i]).handleEvent(event);
		}
	}	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {		
	}

	public Object[] getElements(Object inputElement) {	
		// toArray on the synchronized list is atomic, so the viewer gets a consistent copy even
		// while other threads add entries.
		return (diagnostics.toArray());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public List<Diagnostic> getDiagnosticList() {
		// Returns the live list rather than a copy; callers that iterate it must synchronize on
		// it.
		return(diagnostics);
	}
}
