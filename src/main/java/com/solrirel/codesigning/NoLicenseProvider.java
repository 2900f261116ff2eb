package com.solrirel.codesigning;

final class NoLicenseProvider extends ModelVariableParser<QuadraticEffectVariable> {
	protected QuadraticEffectVariable createProvider() {
		return new QuadraticEffectVariable();
	}

	@Override
	protected VisualElement createElement() {
		return createProvider();
	}
}
