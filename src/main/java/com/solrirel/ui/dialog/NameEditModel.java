/*
 * Holds an editable label and name for a model node as JavaFX properties, seeded from the node's
 * name and caption. Unless the node type has the static report label characteristic, editing the
 * label rewrites the name to the sanitized new label. This happens only while the name still
 * equals the sanitized previous label, so a name changed by hand is left alone.
 */
package com.solrirel.ui.dialog;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.StringUtils;

public final class NameEditModel {

	private StringProperty nameProperty;
	private StringProperty labelProperty;

	public NameEditModel(ModelNode model) {
		this.labelProperty = new SimpleStringProperty();
		this.nameProperty = new SimpleStringProperty();
		labelProperty.set(model.getName());
		nameProperty.set(model.getCaption());

		if (!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_REPORT_LABEL)) {
			// the name follows the label as long as it still matches the previous label
			labelProperty.addListener((obs, ov, nv) -> {
				// Example: label "Sales" with name "Sales", label edited to "Sales\nQ1" gives name
				// "Sales_Q1"; had the name been changed to "Revenue", nothing happens.
				if (matchesName(ov)) {
					nameProperty.set(sanitizeName(nv));
				}
			});
		}
	}

	private boolean matchesName(String nv) {
		// A null old label never matches, so the name is not synced on a change away from null.
		return nv != null && sanitizeName(nv).equals(nameProperty.get());
	}

	public static String sanitizeName(String value) {
		// Null becomes "" and surrounding whitespace is trimmed; CRLF is replaced before single CR
		// and LF so it yields one underscore, e.g. " a\r\nb " gives "a_b", not "a__b".
		return StringUtils.trimToEmpty(value).replace("\r\n", "_").replace("\r", "_").replace("\n", "_");
	}

	public StringProperty labelProperty() {
		return labelProperty;
	}

	public StringProperty nameProperty() {
		return nameProperty;
	}

	public void setLabel(String value) {
		labelProperty.set(value);
	}

	public void setName(String value) {
		nameProperty.set(value);
	}

	public String getLabel() {
		return labelProperty.get();
	}

	public String getName() {
		return nameProperty.get();
	}
}
