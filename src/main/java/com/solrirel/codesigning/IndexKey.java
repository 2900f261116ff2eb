/*
 * createElement delegates to createManifestVariable, so each call returns a fresh
 * ManifestVariable2 as this parser's element.
 */
package com.solrirel.codesigning;

final class IndexKey extends OperationVariableParser{

	/**
	 * This parser variant produces ManifestVariable2 elements.
	 */
	protected ManifestVariable2 createManifestVariable() {
		return new ManifestVariable2();
	}

	@Override
	protected VisualElement createElement() {
		return createManifestVariable();
	}
}
