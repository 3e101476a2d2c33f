/*
 * Item that supplies an overlay image descriptor for decorating its icon.
 */
package com.ixrorex.emf.validation.adapter;

public interface IDecoratedItem {
	public Object getOverlayImageDescriptor();
}
