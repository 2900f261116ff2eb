/*
 * Lets callers walk a chart part's changeable properties one by one through a visitor, without
 * knowing its fields.
 */
package com.solrirel.licensing4;

import javafx.beans.property.Property;

/**
 * A chart part whose user-changeable properties can be visited, to keep and restore their
 * values.
 */
public interface PropertyHolder {

	void describeProperties(PropertyVisitor pv);

	interface PropertyVisitor {
		void visit(Property<?> property);
	}
}
