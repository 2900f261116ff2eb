/*
 * Describes a canvas control that draws one model element of a fixed type. It narrows the element
 * getter of ModelContext to that type and gives a fallback height.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;

/**
 * A control on the canvas that draws one model element of type <code>T</code> and follows its
 * properties.
 */
public interface ElementNode<T extends ModelElement> extends ModelContext {

	/**
	 * Overriding with return type T lets callers get the typed element without a cast; the
	 * ModelContext defaults still see it as a plain ModelElement.
	 */
	@Override
	T getModelElement();

	/**
	 * @return The height the control takes while its content gives none.
	 */
	default int getDefaultHeight() {
		// Zero means a control whose content gives no height collapses to nothing, unless the
		// implementor overrides this.
		return 0;
	}

}
