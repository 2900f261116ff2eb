/*
 * ReportContext that accepts nothing: it reports read-only, supports no feature, makes clear a
 * no-op, and throws IllegalArgumentException from every call that sets, adds or translates.
 */
package com.solrirel.integrity;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class NoOpReportContext implements ReportContext {
	private Consumer<LicenseStatus> projectConsumer;
	
	public NoOpReportContext(Consumer<LicenseStatus> projectConsumer) {
		this.projectConsumer = projectConsumer;
	}
	
	@Override
	public LicenseStatus createOption(boolean check) {
		ReportRecord.ReportRecordBuilder rvb = new ReportRecord.ReportRecordBuilder();
		rvb.setTitle("");
		rvb.setEnabled(false);
		ReportRecord result = rvb.build();
		projectConsumer.accept(result);
		return result;
	}
	
	@Override
	public void setTitle(String value) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public boolean isSupported(LicenseFeature item) {			
		return false;
	}
	
	@Override
	public void addItem(LicenseFeature item) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public OperationResult getTarget() {
		return new OperationResult(true, null);
	}
	
	@Override
	public String translate(String value) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public void clear() {	
		
	}
	
	@Override
	public void addEntry(String name, String value) throws LicenseException {
		throw new IllegalArgumentException();
	}
}
