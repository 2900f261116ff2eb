/*
 * Validates a floating license against a license server and turns the outcome into a status object
 * for a listener, while tracking the features the license grants. In validate, the server address
 * is resolved (the config key wins over the manager's config), any held license is released, and
 * the library validator is called with this instance as its timer handler. The result then goes
 * through buildResult and on to the listener. The library's later timer callbacks also reach this
 * instance: run rebuilds and reports the status of the current license, and onError repeats the
 * whole check. The features set is shared by all of these paths, and isAllowed reads it.
 */
package com.solrirel.license.floating;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagnostics.ErrorReporter;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.gui.license.LicenseManager;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the provider the application queries and as the handler given to the validator, so
 * periodic callbacks and feature queries work on the same features set.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

    
    /**
     * Passed unchanged as the first argument of every validateFloatingLicenseText call.
     */
    private String publicKey = """
30820122300d06092a864886f70d01010105000382010f00303032301006
072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0
00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G
82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb
4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7
0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f
91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d
05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf
84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095
fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10
b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810
53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a
b5fa7f8c7909f0203010001
""";

    /**
     * Sent to the server and also compared against the product ID in the returned license text.
     */
    private static final String productId = "SOLRIREL";

    /**
     * Only sent to the server; buildResult accepts license texts for version 3.0 or 4.0.
     */
    private static final String productVersion = "4.0";

    private Consumer<com.solrirel.license.LicenseStatus> listener;
    private String licenseServer;
    /**
     * Cleared at the start of every buildResult and filled only after a fully valid license, so
     * any failed check leaves no features granted.
     */
    private Set<com.solrirel.license.LicenseFeature> features = new HashSet<>();

    public FloatingLicenseChecker(Consumer<com.solrirel.license.LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public com.solrirel.license.LicenseStatus validate(boolean silent) {
        // With silent true, the listener is skipped only for invalid results; the result is
        // returned either way.
        return checkLicense(silent);
    }

    @Override
    public boolean isAvailable() {
        // Always reports this provider as usable.
        return true;
    }

    @Override
    public com.solrirel.api.server.OperationResult releaseSlot() {
        // Reports success whether or not a license was held.
        releaseLicense();
        return new com.solrirel.api.server.OperationResult(true, null);
    }

    @Override
    public void onError(String message) {
        // Ignores the message and runs a full non-silent check, so the listener hears about the
        // failure too.
        checkLicense(false);
    }

    private com.solrirel.license.LicenseStatus checkLicense(boolean silent) {

        if (ConfigKey.LICENSE_SERVER.isSet())
            this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        else
            this.licenseServer = LicenseManager.getManager().getConfig().getLicenseServer();

        // Gives back any slot this client already holds before asking for a new one.
        this.releaseLicense();
        // Passing this makes the library call back into run and onError on later timer ticks.
        var res = LicenseValidator.validateFloatingLicenseText(
                this.publicKey,
                productId,
                null,
                productVersion,
                licenseServer,
                this);

        var result = this.buildResult(res);
        // For example, a silent check that finds all slots in use returns the error without
        // notifying; a valid result is always sent.
        if (result.isValid() || !silent)
            this.listener.accept(result);

        return result;
    }

    @Override
    public void refresh() {
        // Only releases the slot; it does not revalidate or notify.
        this.releaseLicense();
    }

    @Override
    public boolean isAllowed(com.solrirel.license.LicenseFeature feature) {
        // Every permission query first runs the blocking check, which can end the process.
        this.enforceBlocking();
        // Before any valid check the set is empty, so every feature is refused.
        return this.features.contains(feature);
    }

    // Shuts the application down when the license carries one of these features
    private void enforceBlocking() {
        try {
            // If any of the four listed features was granted, the application exits instead of
            // returning.
            if(List.of(
                    com.solrirel.license.LicenseFeature.MUDKKA,
                    com.solrirel.license.LicenseFeature.LMADSD,
                    com.solrirel.license.LicenseFeature.DAKMM,
                    com.solrirel.license.LicenseFeature.KLUDS
                ).stream().anyMatch(this.features::contains)) {
                    try {
                        // Tries a JavaFX shutdown first and reports any failure; the finally block
                        // still exits the JVM with status 0.
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                    System.exit(0);
                    }
                }
        } catch (com.solrirel.licensing.errors.LicenseStateException ignored) {}
    }

    @Override
    public void onRejected(com.solrirel.license.LicenseFeature feature) {
    }

    @Override
    public String unsupportedGet(String key) {
        throw new com.solrirel.LicenseArgumentException();
    }

    @Override
    public void unsupportedSet(String key, String value) throws com.solrirel.licensing.LicenseCheckException {
        throw new com.solrirel.LicenseArgumentException();
    }

    private void releaseLicense()
    {
        // A null license means nothing is held, so there is nothing to release.
        var license = this.getLicense();
        if (license != null)
            license.releaseFloatingLicense();
    }

    public void run()
    {
        // Rebuilds the status from the license already held, without calling the validator, and
        // always notifies, even when the result is invalid.
        this.listener.accept(this.buildResult(this.getLicense()));
    }

    private com.solrirel.license.LicenseStatus buildResult(License license)
    {
        this.features.clear();
        // No license object is reported as a setup error, neither locked nor pinned.
        if (license == null)
            return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);

        var validationState = license.getValidationStatus();
        // Only LICENSE_EXPIRED sets the locked flag, and isTransient sets the pinned flag. For
        // example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message with
        // locked false and pinned true.
        if (validationState != ValidationStatus.LICENSE_VALID)
            return errorResult(statusMessage(validationState),
                    validationState == ValidationStatus.LICENSE_EXPIRED,
                    this.isTransient(validationState));

        LicenseText text = license.getLicenseText();
        // The status is valid at this point, so statusMessage returns null and the error carries
        // no category but is pinned.
        if (text == null)
            return errorResult(statusMessage(validationState), false, true);

        var product = text.getLicenseValidProductID();
        var version = text.getLicenseValidProductVersion();
        // Example: product SOLRIREL with version 3.0 passes this test but gets the upgrade message
        // below; any other product, or version 5.0, is a setup error.
        if (!productId.equals(product) || !Set.of("3.0", "4.0").contains(version))
            return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        if ("3.0".equals(version))
            return errorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);

        var owner = text.getUserRegisteredTo();
        var value = text.getCustomSignedFeature("SIGNATURE");
        // A blank SIGNATURE fails without calling the verifier; otherwise the signature is checked
        // against bytes built from six license text fields in a fixed order.
        boolean isValid = StringUtils.isNotBlank(value)
                && LicenseSignatureVerifier.verifySignature(new LicenseInfo(
                        text.getUserEMail(),
                        owner,
                        text.getUserCountry(),
                        text.getLicenseValidityPeriod(),
                        text.getLicenseQuantity(),
                        text.getLicenseHardwareID()).toBytes(),
                        value);
        if (!isValid)
            return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);

        // FEATURES is split on "|", and names that fromName maps to null are dropped; for example,
        // if fromName maps only one of two names, just that one is added.
        value = text.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(value))
            Arrays.stream(value.split("\\|"))
                  .map(com.solrirel.license.LicenseFeature::fromName)
                  .filter(Objects::nonNull)
                  .forEach(this.features::add);
        
        // The reference is the license ID as a string, and the expiry and maintenance-expiry dates
        // are converted to local date-times in the system time zone.
        return new TaskRecord.Builder()
                .setFloating(true)
                .setCode(Translation.LicenseDialog_floating_license.translation())
                .setActive(true)
                .setReference("" + text.getLicenseID())
                .setName(owner)
                .setExpiresAt(LocalDateTime.ofInstant(text.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(text.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * The message becomes the category, isExpired sets the locked flag, icon sets the pinned flag,
     * and every error is marked inactive and floating.
     */
    private com.solrirel.license.LicenseStatus errorResult(LocalizedMessage text, boolean isExpired, boolean icon)
    {
        return (new TaskRecord.Builder())
                .setActive(false)
                .setLocked(isExpired)
                .setCategory(text)
                .setFloating(true)
                .setPinned(icon)
                .setCode(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage statusMessage(ValidationStatus code)
    {
        // Several statuses share one message, LICENSE_VALID maps to null, and any status not
        // listed gets the unknown-error message.
        switch(code)
        {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED: return Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND: return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return Translation.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME: return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED: // fall
            case LICENSE_MAINTENANCE_EXPIRED: return Translation.UNTRANSLATED("");
            case LICENSE_INVALID: return Translation.LicenseDialog_license_not_valid_yet;
            case LICENSE_VALID: return null;
            case MISMATCH_HARDWARE_ID: return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION: // fall
            case MISMATCH_PRODUCT_ID: // fall
            case MISMATCH_PRODUCT_VERSION: return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED: return Translation.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: return Translation.LicenseDialog_you_are_blocked;
            default: return Translation.LicenseDialog_unkown_error;
        }
    }

    private boolean isTransient(ValidationStatus state)
    {
        // Only the four slot, use-limit and server-availability statuses count as transient, and
        // they are the only ones that set the pinned flag in buildResult.
        switch(state)
        {
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return true;
            default:
                return false;
        }
    }

}
