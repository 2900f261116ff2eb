/*
 * Read-only result of one licence check: identity values (product id, licensee, product name,
 * key), dates, seat counts and flags that tell valid, unlicensed, expired and activation-limited
 * apart. When the licence is not valid, hasErrorDetails, getErrorMessage and shouldRetry decide
 * how the dialog reports it. Seat counts and verification use boxed types, so an implementation
 * can return null where it has no value.
 */
package com.solrirel.license;

import java.time.LocalDateTime;

import com.solrirel.account.role.Owner;
import com.solrirel.license.role.ModelType;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * What a licence provider found: whether the licence is valid, what it is, and when not valid,
 * why and what the licence dialog should offer.
 */
public interface LicenseStatus {

	/** The kind of licence, as shown under "license type". */
	String getProductId();

	String getLicensee();

	String getProductName();

	String getLicenseKey();

	ModelType getExpiration();

	Owner getLinkedLicense();

	boolean isValid();

	/** No licence has been entered yet. */
	boolean isUnlicensed();

	boolean isExpired();

	boolean isActivationLimitReached();

	/** The error belongs on the error page, which may keep retrying (see shouldRetry). */
	boolean hasErrorDetails();

	LocalizedMessage getErrorMessage();

	/** The licence may become available later (e.g. all floating slots in use), so a retry helps. */
	boolean shouldRetry();

	LocalDateTime getIssuedAt();

	LocalDateTime getMaintenanceExpiryDate();

	LocalDateTime getExpiryDate();

	String getNotes();

	boolean isUnlimited();

	LocalDateTime getGraceUntil();

	Integer getMaxSeats();

	Integer getUsedSeats();

	Boolean getVerified();
}
