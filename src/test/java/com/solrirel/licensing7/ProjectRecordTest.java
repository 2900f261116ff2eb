/*
 * Checks what ProjectRecordBuilder builds when nothing is set: every flag is false and the message
 * and expiry date are null.
 */
package com.solrirel.licensing7;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.solrirel.license.LicenseStatus;

class ProjectRecordTest {

	@Test
	void aStatusBuiltWithNothingSetIsNotValid() {
		// With no builder call at all, build must still succeed and give a status that is not
		// valid.
		LicenseStatus status = new ProjectRecord.ProjectRecordBuilder().build();

		assertFalse(status.isValid());
		assertFalse(status.isExpired());
		assertFalse(status.shouldRetry());
		assertFalse(status.hasErrorDetails());
		assertNull(status.getErrorMessage());
		assertNull(status.getExpiryDate());
		assertFalse(status.isActivationLimitReached());
	}
}
