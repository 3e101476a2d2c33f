/*
 * Item label provider that also supplies SWT images, including an undecorated base image per
 * object.
 */
package com.ixrorex.emf.validation.adapter;

import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.swt.graphics.Image;

public interface IItemDecoratedLabelProvider extends IItemLabelProvider {
	Image getImage();
	Image getBaseImage(Object object);
}
