/*
 * Links a connection to the document it belonged to when the entry was made. On leaving the editor
 * it clears the connection's selection, but only while the connection's parent is still that same
 * document, compared by identity.
 */
package com.solrirel.modeling.common;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.modeling.common.license.LicenseAware;

/**
 * One connection of the model in the editor: when the editor is left, the connection is no
 * longer marked as selected in the model.
 */
public class GroupEntry implements LicenseAware {

	private final ModelDocument model;

	private final Connection group;

	public GroupEntry(ModelDocument model, Connection group) {
		this.model = model;
		this.group = group;
	}

	@Override
	public void refreshOnActivate(boolean active) {
		if (!active && group.getParent() == model) {
			group.setSelected(false);
		}
	}
}
