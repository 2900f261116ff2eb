/*
 * A ProjectHost that reports no enabled model: queries return fixed values, while the setters,
 * showMessage and translate always throw IllegalArgumentException.
 */
package com.solrirel.licensing7;

import java.util.function.Consumer;

import com.solrirel.license.ProviderException;
import com.solrirel.license.LicenseStatus;

final class NoneProvider implements ProjectHost {
	
	private Consumer<LicenseStatus> callback;

	public NoneProvider(final Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}


	@Override
	public LicenseStatus loadModelConfig(final boolean _forceUserInteraction) {
		// Builds a disabled record with an empty name, hands that same object to the callback and
		// returns it, so caller and callback see identical status.
		final ProjectRecord.ProjectRecordBuilder builder = new ProjectRecord.ProjectRecordBuilder();
		builder.setName("");
		builder.setEnabled(false);
		final ProjectRecord ret = builder.build();
		this.callback.accept(ret);
		return ret;
	}

	@Override
	public void showMessage(final String _message) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public boolean isValid() {
		return true;
	}


	@Override
	public boolean isModelEnabled(final com.solrirel.license.LicenseFeature _feature) {
		return false;
	}
	
	@Override
	public void setModelType(final com.solrirel.license.LicenseFeature _model) {
		throw new IllegalArgumentException();
	}

	
	@Override
	public com.solrirel.api.server.OperationResult getServerApi() {
		// Always a new result built from true and null, whatever state this provider is in.
		return new com.solrirel.api.server.OperationResult(true, null);
	}
	
	@Override
	public String translate(String message) {
		throw new IllegalArgumentException();
	}

	@Override
	public void reset() {
	}

	@Override
	public void setOption(String _key, String _value) throws ProviderException {
		throw new IllegalArgumentException();
	}
}
