/*
 * Holds one data set of a calculation, with Lombok-generated getters and an all-fields constructor
 * that takes the name, data model and step text in field order.
 */
package com.solrirel.model.modelfactory;

import com.solrirel.license6.DataModel;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One data set a calculation runs on (the complete data or one group): its name, its data model
 * and the text of the step that calculates it.
 */
@Getter
@AllArgsConstructor
public class ModelCombination {
	private final LocalizedMessage primaryFactory;
	private final DataModel model;
	private final LocalizedMessage secondaryFactory;
}
