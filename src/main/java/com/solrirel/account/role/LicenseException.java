/*
 * Runtime exception that carries an optional numeric license error code and a LocalizedMessage
 * whose translation becomes the exception message. The factory methods build it either from a
 * ready message with no code, or from a code that messageFor maps to a message. unknownError uses
 * code -9006 through the same mapping. isTransientError checks the code against a small fixed
 * subset of the known codes.
 */
package com.solrirel.account.role;

import static com.solrirel.licensing9.Translation.LicenseDialog_an_error_occured;
import static com.solrirel.licensing9.Translation.LicenseDialog_check_your_local_system_date;
import static com.solrirel.licensing9.Translation.LicenseDialog_license_feature_not_found_on_server;
import static com.solrirel.licensing9.Translation.LicenseDialog_license_not_found_on_server;

import java.util.Arrays;
import java.util.Set;

import com.solrirel.licensing9.LocalizedMessage;

public final class LicenseException extends RuntimeException {

    /**
     * messageFor gives specific messages only for -4212, -4213, -6003 and -7101; the other codes
     * here fall to the generic message that carries the code.
     */
    public static Set<Integer> knownErrorCodes = Set.of(
            -4304,
            -4303,
            -4308,
            -4212,
            -6003,
            -4213,
            -7101,
            -9006
    );
    /**
     * These are the first three known codes, and isTransientError matches only against them.
     */
    private static final int[] transientErrorCodes = {-4304, -4303, -4308};
    final static long retryLimit = 999L;

    /**
     * Null when the exception is built with ofMessage.
     */
    private Integer errorCode;
    private LocalizedMessage message;

    private LicenseException(Integer errorCode, LocalizedMessage message) {

        this.errorCode = errorCode;
        this.message = message;
    }

    public Integer getErrorCode() {

        return errorCode;
    }

    @Override
    public String getMessage() {

        // Returns the translation of the stored LocalizedMessage on every call, instead of any
        // text held by RuntimeException.
        return message.translation();
    }

    public boolean isTransientError() {

        // Exceptions built from a message alone have no code and count as not transient.
        if (errorCode == null) {
            return false;
        }
        // errorCode is unboxed for the int comparison, so -4303 matches and -4212 does not.
        return Arrays.stream(transientErrorCodes).anyMatch(it -> it == errorCode);
    }

    public static LicenseException ofMessage(LocalizedMessage message) {

        return new LicenseException(null, message);
    }

    public static LicenseException ofCode(int errorCode, String reportDetail) {

        return new LicenseException(errorCode, messageFor(errorCode, reportDetail));
    }

    private static LocalizedMessage messageFor(int errorCode, String reportDetail) {

        // Both -4213 and -7101 map to the system-date message. Any other code, such as -9006,
        // yields the generic message with that code as its parameter.
        switch (errorCode) {

            case -4213:
                return LicenseDialog_check_your_local_system_date;
            case -4212:
                return LicenseDialog_license_not_found_on_server;
            case -6003:
                return LicenseDialog_license_feature_not_found_on_server;
            case -7101:
                return LicenseDialog_check_your_local_system_date;
            default:
                return LicenseDialog_an_error_occured.withParameters(errorCode);
        }
    }

    public static LicenseException unknownError() {

        // -9006 has no case in messageFor, so the result is the generic message with -9006 as its
        // parameter.
        return new LicenseException(-9006,  messageFor(-9006, ""));
    }
}
