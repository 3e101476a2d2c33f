/*
 * Test fixture: a dynamic metamodel where a library holds books and each book holds more books as
 * parts, plus one model instance per fixture. The constructor composes its inner validation
 * factory with a reflective item-provider factory, records every notification that factory fires,
 * and puts the library into a resource inside a resource set. The inner validation adapter counts
 * its calls and records the calling thread so tests can check both. It also uses a three-character
 * threshold and the title "throw" to exercise the exception path.
 */
package com.ixrorex.emf.validation.adapter;

import com.ixrorex.emf.validation.Diagnostic;
import com.ixrorex.emf.validation.ValidatorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ChangeNotifier;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.ViewerNotification;
import org.eclipse.emf.common.notify.Notification;

/**
 * The caller's part for the tests: a dynamic model of a library holding books, which hold parts,
 * a validation adapter (empty title an error, a short one a warning) and the adapter factories.
 */
public class LibraryModel {
	public static final EPackage PACKAGE = EcoreFactory.eINSTANCE.createEPackage();
	public static final EClass LIBRARY = EcoreFactory.eINSTANCE.createEClass();
	public static final EClass BOOK = EcoreFactory.eINSTANCE.createEClass();
	public static final EAttribute TITLE = EcoreFactory.eINSTANCE.createEAttribute();
	public static final EReference BOOKS = EcoreFactory.eINSTANCE.createEReference();
	/**
	 * PARTS reuses BOOK as its type, so books can nest to any depth.
	 */
	public static final EReference PARTS = EcoreFactory.eINSTANCE.createEReference();

	static {
		PACKAGE.setName("library");
		PACKAGE.setNsURI("http://test/library");
		LIBRARY.setName("Library");
		BOOK.setName("Book");
		TITLE.setName("title");
		TITLE.setEType(EcorePackage.Literals.ESTRING);
		BOOK.getEStructuralFeatures().add(TITLE);
		BOOKS.setName("books");
		PARTS.setName("parts");
		// Both references are unbounded containment lists of books.
		for (EReference reference : new EReference[] { BOOKS, PARTS }) {
			reference.setEType(BOOK);
			reference.setContainment(true);
			reference.setUpperBound(-1);
		}
		LIBRARY.getEStructuralFeatures().add(BOOKS);
		BOOK.getEStructuralFeatures().add(PARTS);
		PACKAGE.getEClassifiers().add(LIBRARY);
		PACKAGE.getEClassifiers().add(BOOK);
	}

	/**
	 * Each LibraryModel has its own factories and adapters, while the problem list they feed
	 * belongs to the shared plugin.
	 */
	public final ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory();
	public final ValidationAdapterFactory validationFactory = new ValidationAdapterFactory();
	public final List<ViewerNotification> viewerNotifications = new ArrayList<ViewerNotification>();
	public final EObject library = EcoreUtil.create(LIBRARY);
	/**
	 * Paths are built relative to LIBRARY, so the library itself is left out of the path; for
	 * example, a part under book "ab" gives "Book ab / Book Part".
	 */
	private final ModelEObjectPathProvider pathProvider = new ModelEObjectPathProvider(adapterFactory, LIBRARY);
	public int validations;
	public Thread validationThread;

	public LibraryModel() {
		adapterFactory.addAdapterFactory(validationFactory);
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		validationFactory.addListener(new INotifyChangedListener() {
			public void notifyChanged(Notification notification) {
				// The cast requires that every notification this factory fires is a
				// ViewerNotification.
				viewerNotifications.add((ViewerNotification) notification);
			}
		});
		Resource resource = new ResourceImpl(URI.createURI("test.library"));
		// The resource is put into a resource set before the library is added, so the library has
		// both a resource and a resource set.
		new ResourceSetImpl().getResources().add(resource);
		resource.getContents().add(library);
	}

	@SuppressWarnings("unchecked")
	public static EList<EObject> books(EObject owner) {
		// A library's children are in BOOKS; any other owner, meaning a book, has them in PARTS.
		return (EList<EObject>) owner.eGet(owner.eClass() == LIBRARY ? BOOKS : PARTS);
	}

	public static EObject book(String title) {
		EObject book = EcoreUtil.create(BOOK);
		book.eSet(TITLE, title);
		return book;
	}

	/**
	 * Adding to the live list makes the book contained in its owner, which notifies the owner's
	 * adapters.
	 */
	public static EObject addBook(EObject owner, String title) {
		EObject book = book(title);
		books(owner).add(book);
		return book;
	}

	public IModelValidationAdapter adapter(EObject eObject) {
		return (IModelValidationAdapter) adapterFactory.adapt(eObject, IModelValidationAdapter.class);
	}

	public class BookValidationAdapter extends ModelValidationAdapter {
		public BookValidationAdapter() {
			super(adapterFactory);
		}

		public Diagnostic validate(EObject eObject) {
			// The counter and thread are recorded before the class check, so calls on the library
			// count too.
			validations++;
			validationThread = Thread.currentThread();
			if (eObject.eClass() != BOOK) {
				return Diagnostic.OK_INSTANCE;
			}
			String title = (String) eObject.eGet(TITLE);
			String path = pathProvider.getEObjectPath(eObject);
			// The title "throw" passes a ValidatorException, which names the book's path, to the
			// base class's handler, and that handler's result is returned.
			if ("throw".equals(title)) {
				return handleValidatorException(new ValidatorException("validator failed on " + path));
			}
			if (title == null || title.length() == 0) {
				return new Diagnostic(3, "The title is empty", path, Collections.singletonList(eObject));
			}
			// The threshold is 3 here, so "ab" warns and "A good title" passes.
			if (title.length() < 3) {
				return new Diagnostic(2, "The title is short", path, Collections.singletonList(eObject));
			}
			return Diagnostic.OK_INSTANCE;
		}
	}

	public class ValidationAdapterFactory extends AdapterFactoryImpl implements IChangeNotifier {
		private ChangeNotifier changeNotifier = new ChangeNotifier();

		public boolean isFactoryForType(Object type) {
			return type == IModelValidationAdapter.class || type == PACKAGE
					|| type instanceof EObject && ((EObject) type).eClass().getEPackage() == PACKAGE;
		}

		protected Adapter createAdapter(Notifier target) {
			// Every object of the package gets a new inner-class adapter, which is tied to this
			// fixture's counters and path provider.
			return new BookValidationAdapter();
		}

		public void addListener(INotifyChangedListener listener) {
			changeNotifier.addListener(listener);
		}

		public void removeListener(INotifyChangedListener listener) {
			changeNotifier.removeListener(listener);
		}

		/**
		 * Notifications go only to this factory's own listeners, here the recorder from the
		 * constructor.
		 */
		public void fireNotifyChanged(Notification notification) {
			changeNotifier.fireNotifyChanged(notification);
		}
	}
}
