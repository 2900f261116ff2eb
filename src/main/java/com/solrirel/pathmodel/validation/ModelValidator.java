/*
 * Defines the contract for the checks of one model type: they run over a whole document and report
 * by hiding and labelling elements.
 */
package com.solrirel.pathmodel.validation;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * Checks a model of one model type. Invalid elements are made invisible and get a label that
 * tells why (see {@link ModelDocument#refreshAll(boolean)}).
 */
public interface ModelValidator {

	void validate(ModelDocument model);
}
