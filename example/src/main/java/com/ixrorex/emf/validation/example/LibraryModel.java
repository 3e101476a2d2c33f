/*
 * Builds the library metamodel once, in a static initializer: a Library class with an unbounded
 * containment list of Book objects, each holding a string title. It also creates the sample
 * instance that the example view shows. The validation factory recognises model objects by
 * comparing their class's package with PACKAGE, so both classes must be registered in it before
 * any instance is adapted.
 */
package com.ixrorex.emf.validation.example;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The example's model, built dynamically: a library holding books with a title.
 */
public class LibraryModel {
	public static final EPackage PACKAGE = EcoreFactory.eINSTANCE.createEPackage();
	public static final EClass LIBRARY = EcoreFactory.eINSTANCE.createEClass();
	public static final EClass BOOK = EcoreFactory.eINSTANCE.createEClass();
	public static final EAttribute TITLE = EcoreFactory.eINSTANCE.createEAttribute();
	public static final EReference BOOKS = EcoreFactory.eINSTANCE.createEReference();

	static {
		PACKAGE.setName("library");
		PACKAGE.setNsPrefix("library");
		PACKAGE.setNsURI("http://ixrorex.com/emf/validation/example/library");
		LIBRARY.setName("Library");
		BOOK.setName("Book");
		TITLE.setName("title");
		TITLE.setEType(EcorePackage.Literals.ESTRING);
		BOOK.getEStructuralFeatures().add(TITLE);
		BOOKS.setName("books");
		BOOKS.setEType(BOOK);
		// Containment makes each book's container the library, which gives the tree its
		// parent-child structure.
		BOOKS.setContainment(true);
		// An upper bound of -1 makes books many-valued, so eGet(BOOKS) returns a list rather than
		// a single book.
		BOOKS.setUpperBound(-1);
		LIBRARY.getEStructuralFeatures().add(BOOKS);
		PACKAGE.getEClassifiers().add(LIBRARY);
		PACKAGE.getEClassifiers().add(BOOK);
	}

	/**
	 * A library with a good book, one whose title is short (a warning) and one with none (an error).
	 */
	@SuppressWarnings("unchecked")
	public static EObject createLibrary() {
		EObject library = EcoreUtil.create(LIBRARY);
		// The unchecked cast holds because BOOKS is many-valued, and adding to this live list
		// attaches the books to the library.
		EList<EObject> books = (EList<EObject>) library.eGet(BOOKS);
		// With the four-character threshold, this title produces no diagnostic, "UI" has two
		// characters and warns, and the empty title is an error.
		books.add(createBook("Modeling with EMF"));
		books.add(createBook("UI"));
		books.add(createBook(""));
		return library;
	}

	public static EObject createBook(String title) {
		EObject book = EcoreUtil.create(BOOK);
		book.eSet(TITLE, title);
		return book;
	}
}
