package com.solrirel.codesigning;

final class NoLicenseProvider extends LicenseResultBuilder {
	protected QuadraticEffectVariable createProvider() {
		return new QuadraticEffectVariable();
	}

	@Override
	protected VisualElement createElement() {
		return createProvider();
	}
}
