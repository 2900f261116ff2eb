package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Puts a new child node (an indicator dropped on a construct) where its parent is, so that the
 * layout of the parent's children (see
 * {@link com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit}) starts from the parent.
 */
public final class InfoProvider {

	private InfoProvider() {
	}

	public static void attach(ModelNode parent, ModelNode child) {
		double x = parent.getX() + (parent.getWidth() - child.getWidth()) / 2;
		double y = parent.getY() + (parent.getHeight() - child.getHeight()) / 2;
		child.setBounds(child.getBounds().withPosition(x, y));
	}
}
