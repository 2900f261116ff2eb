/*
 * Maps the integer result of the licence service to a fixed constant that carries the message
 * shown to the user. fromResult scans the constants in declaration order and returns the first
 * whose code matches, falling back to UNKNOWN. isOk and isExpired each test for one constant. Two
 * different codes share the system-date message.
 */
package com.solrirel.account.role;

import static com.solrirel.licensing9.Translation.LicenseDialog_activated_on_another_computer;
import static com.solrirel.licensing9.Translation.LicenseDialog_check_your_local_system_date;
import static com.solrirel.licensing9.Translation.LicenseDialog_license_expired;
import static com.solrirel.licensing9.Translation.LicenseDialog_license_feature_not_found_on_server;
import static com.solrirel.licensing9.Translation.LicenseDialog_license_not_found_on_server;
import static com.solrirel.licensing9.Translation.LicenseDialog_unkown_error;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * The state the licence service reports for the activated licence, named by its result code
 * (STATUS_M115 is code -115). Codes it does not know are UNKNOWN.
 */
public enum ActivationStatus {
    STATUS_0(0, null),
    STATUS_M115(-115, LicenseDialog_activated_on_another_computer),
    STATUS_M4210(-4210, LicenseDialog_license_expired),
    STATUS_M4212(-4212, LicenseDialog_license_not_found_on_server),
    STATUS_M4213(-4213, LicenseDialog_check_your_local_system_date),
    STATUS_M6003(-6003, LicenseDialog_license_feature_not_found_on_server),
    STATUS_M7101(-7101, LicenseDialog_check_your_local_system_date),
    /**
     * UNKNOWN has a null code, so fromResult never matches it by value and returns it only as the
     * fallback.
     */
    UNKNOWN(null, LicenseDialog_unkown_error);

    private final Integer code;
    private final LocalizedMessage message;

    ActivationStatus(Integer code, LocalizedMessage message) {
        this.code = code;
        this.message = message;
    }

    public static ActivationStatus fromResult(int code) {
        for (ActivationStatus status : values()) {
            // The null check comes first because comparing UNKNOWN's null code with an int would
            // throw on unboxing. Example: fromResult(-4210) returns STATUS_M4210.
            if (status.code != null && status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public boolean isOk() {
        // Only code 0 is OK; every other code, known or unknown, is a failure.
        return this == STATUS_0;
    }

    public boolean isExpired() {
        return this == STATUS_M4210;
    }

    /**
     * The message that tells the user this state; null for a valid licence.
     */
    public LocalizedMessage toFeature() {
        return message;
    }
}
