package com.solrirel.license.client;

import com.solrirel.license.Descriptor;
import com.solrirel.license.DescriptorHandler;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class VerificationContext {

	private Descriptor primaryDescriptor;
	private Descriptor secondaryDescriptor;
	private DescriptorHandler primaryHandler;
	private DescriptorHandler secondaryHandler;
	private ModelNode anchor;

}
