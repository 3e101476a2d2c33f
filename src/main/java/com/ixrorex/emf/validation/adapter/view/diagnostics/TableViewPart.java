/*
 * Base class for a view made of a single table. createPartControl builds the columns from the
 * headers and layouts the subclass stored beforehand, then calls createActions. Only after that
 * does it call the menu and tool-bar fill hooks, so those hooks can use actions that already
 * exist. The context menu is rebuilt through fillContextMenu each time it opens, and a
 * double-click runs the chosen action if one has been set.
 */
package com.ixrorex.emf.validation.adapter.view.diagnostics;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * A view holding one table with headed columns, a context menu, a pull-down menu, a tool bar and
 * a double-click action. Subclasses set the columns in their constructor and add their actions.
 */
public abstract class TableViewPart extends ViewPart {

	/**
	 * Empty by default, so a subclass that sets no columns gets a table without columns.
	 */
	private String[] columnHeaders = new String[0];
	/**
	 * Must have at least as many entries as columnHeaders, because each header at index i is
	 * paired with layout i.
	 */
	private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[0];
	private TableViewer viewer;
	private IAction doubleClickAction;

	public void setColumnHeaders(String[] columnHeaders) {
		this.columnHeaders = columnHeaders;
	}

	/**
	 * The column setters only take effect if called before createPartControl, for example from the
	 * subclass constructor.
	 */
	public void setColumnLayouts(ColumnLayoutData[] columnLayouts) {
		this.columnLayouts = columnLayouts;
	}

	public void setDoubleClickAction(IAction doubleClickAction) {
		this.doubleClickAction = doubleClickAction;
	}

	public void createPartControl(Composite parent) {
		// MULTI and FULL_SELECTION let the user select several whole rows.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = viewer.getTable();
		TableLayout layout = new TableLayout();
		for (int i = 0; i < columnHeaders.length; i++) {
			new TableColumn(table, SWT.NONE).setText(columnHeaders[i]);
			layout.addColumnData(columnLayouts[i]);
		}
		table.setLayout(layout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Actions are created before the menus and the tool bar are filled, so the fill hooks can
		// add them.
		createActions();

		MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing and then refilled by fillContextMenu, so its
		// items can depend on the current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		table.setMenu(menuManager.createContextMenu(table));
		// Registering the menu with the viewer as selection provider lets the workbench add
		// contributed items to it.
		getSite().registerContextMenu(menuManager, viewer);

		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking does nothing while no action is set.
				if (doubleClickAction != null) {
					doubleClickAction.run();
				}
			}
		});
	}

	/**
	 * Both viewer accessors return null, or throw, until createPartControl has run.
	 */
	public TableViewer getViewer() {
		return viewer;
	}

	public Table getTable() {
		return viewer.getTable();
	}

	/**
	 * Gaining focus refreshes the status line, so the message matches this view's selection.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
		updateStatusMessage();
	}

	protected void createActions() {
	}

	protected void fillContextMenu(IMenuManager manager) {
	}

	protected void fillLocalPullDown(IMenuManager manager) {
	}

	protected void fillLocalToolBar(IToolBarManager manager) {
	}

	/**
	 * Shows the selection's summary on the status line; called when the view takes focus.
	 */
	protected void updateStatusMessage() {
	}
}
