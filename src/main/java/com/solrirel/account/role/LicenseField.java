/*
 * Lists license fields that other code can name by constant.
 */
package com.solrirel.account.role;

public enum LicenseField {
    LICENSE_TYPE,
    LICENSEE,
    $CurrentActivations,
    $ActivationsAllowed,
    $UserActCount
}
