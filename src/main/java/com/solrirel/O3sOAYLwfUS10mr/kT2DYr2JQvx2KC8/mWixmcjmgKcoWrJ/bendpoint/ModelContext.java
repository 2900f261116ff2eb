/*
 * Links a canvas node or label element to the model element it stands for. Mouse handling gets the
 * element through getModelElement. The defaults build selectability and node access on top of that
 * one getter, and add a helper that runs code on a property change.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;

/**
 * Something on the canvas or in the model that stands for one model element: the element views
 * and the label elements. Mouse handling finds the element under the pointer through it.
 */
public interface ModelContext {

	/**
	 * @return The model element, or null if there is none (yet).
	 */
	ModelElement getModelElement();

	/**
	 * @return <code>true</code> if the element may be selected, as its type says.
	 */
	default boolean isSelectable() {
		ModelElement element = getModelElement();
		// A context with no element yet is never selectable; otherwise the answer comes from the
		// element's model type.
		return element != null && element.getModelType().isSelectable();
	}

	/**
	 * @return The view itself as a node of the scene graph.
	 */
	default Node getNode() {
		// The default assumes the implementor is a scene-graph Node itself; an implementor that is
		// not a Node must override this or the cast throws ClassCastException.
		return (Node) this;
	}

	/**
	 * Runs <code>action</code> on every change of <code>observable</code>.
	 */
	default void observe(Observable observable, Runnable action) {
		// An ObservableValue gets a change listener, which runs the action only when the value
		// really differs. Any other Observable, such as a list, gets an invalidation listener,
		// which runs it on every invalidation.
		if (observable instanceof ObservableValue<?> value) {
			value.addListener((o, oldValue, newValue) -> action.run());
		}
		else {
			observable.addListener((InvalidationListener) o -> action.run());
		}
	}
}
