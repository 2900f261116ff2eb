package com.solrirel.license.core;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;

public interface ErrorHandler {

	void report(BookingSlot slot, LicenseStatusSource status);
	
	
}
