/*
 * Validates library-model objects one at a time. Anything that is not a Book gets the shared OK
 * diagnostic. A book with a null or empty title gets an error of severity 3, and a title of one to
 * three characters gets a warning of severity 2. Each problem carries the path from the injected
 * provider as its source and the book as its only data element.
 */
package com.ixrorex.emf.validation.example;

import com.ixrorex.emf.validation.Diagnostic;
import com.ixrorex.emf.validation.adapter.ModelValidationAdapter;
import com.ixrorex.emf.validation.diagnostic.IEObjectPathProvider;

import java.util.Collections;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * The example's validation rules: a book without a title is an error, one with a title shorter than
 * four characters a warning.
 */
public class BookValidationAdapter extends ModelValidationAdapter {
	private IEObjectPathProvider pathProvider;

	public BookValidationAdapter(AdapterFactory adapterFactory, IEObjectPathProvider pathProvider) {
		super(adapterFactory);
		this.pathProvider = pathProvider;
	}

	public Diagnostic validate(EObject eObject) {
		// The check compares class identity, so only instances of the dynamic BOOK class are
		// checked, and the library itself always counts as OK.
		if (eObject.eClass() != LibraryModel.BOOK) {
			return Diagnostic.OK_INSTANCE;
		}
		String title = (String) eObject.eGet(LibraryModel.TITLE);
		if (title == null || title.length() == 0) {
			return new Diagnostic(3, "The book has no title", pathProvider.getEObjectPath(eObject),
					Collections.singletonList(eObject));
		}
		// For example, "UI" has length 2, which is below 4, so it lands here.
		if (title.length() < 4) {
			return new Diagnostic(2, "The title \"" + title + "\" is short", pathProvider.getEObjectPath(eObject),
					Collections.singletonList(eObject));
		}
		return Diagnostic.OK_INSTANCE;
	}
}
