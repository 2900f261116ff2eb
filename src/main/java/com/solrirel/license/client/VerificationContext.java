package com.solrirel.license.client;

import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class VerificationContext {

	private Construct3 source;
	private Construct3 target;
	private Construct2 sourceIndicator;
	private Construct2 targetIndicator;
	private ModelNode anchor;

}
