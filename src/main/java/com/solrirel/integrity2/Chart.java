/*
 * Immutable value object describing one license's status, built through the Lombok builder or
 * all-args constructor and read through generated getters. It carries identity, holder, validity
 * flags, timing and seat figures, and is exposed to callers through the LicenseStatus interface.
 */
package com.solrirel.integrity2;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.impl.Role;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor
@Getter
public final class Chart implements LicenseStatus {
	private final String id;
	private final String version;
    private final String name;
    private final String key;
    private final Role role;
    private final Owner owner;
    private final boolean valid;
    private final boolean expired;
    private final boolean trial;
    /**
     * The true default applies only to builder use; the all-args constructor takes whatever value
     * is passed.
     */
    @Builder.Default
    private final boolean perpetual = true;
    private final boolean offline;
    private final LocalizedMessage localizedMessage;
    private final boolean revoked;
    private final LocalDateTime issuedAt;
    private final LocalDateTime expiresAt;
    private final LocalDateTime lastChecked;
    private final String notes;
    private final boolean maintenance;
    private final LocalDateTime gracePeriodEnd;
    /**
     * Seats, maxSeats and autoRenew are boxed, so they can be null when never set, unlike the
     * primitive flags, which default to false.
     */
    private final Integer seats;
    private final Integer maxSeats;
    private final Boolean autoRenew;
	private final String signature;
}
