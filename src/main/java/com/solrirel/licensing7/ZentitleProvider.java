/*
 * Implements ProjectHost on top of the license, session and usage services of AppEnvironment,
 * turning their state into LicenseStatus objects. buildLicenseStatus is the centre: it picks the
 * key from LICENSE_KEY or from the stored key, may save it again, reads the activation status and,
 * when that status is OK, copies product, date and seat details into a ProjectRecord builder.
 * loadModelConfig and showMessage hand that status to the callback given at construction, and
 * getServerApi wraps it in an OperationResult. Usage recording and usage reports run only while
 * the static checkEnabled flag is set.
 */
package com.solrirel.licensing7;

import static com.solrirel.license.LicenseKeys.detectType;
import static com.solrirel.account.role.LicenseException.ofMessage;
import static com.solrirel.account.role.LicenseField.LICENSEE;
import static com.solrirel.account.role.LicenseField.LICENSE_TYPE;
import static com.solrirel.licensing.client.ConfigKey.LICENSE_KEY;
import static com.solrirel.licensing9.Translation.LicenseDialog_activated_on_another_computer;
import static com.solrirel.licensing9.Translation.LicenseDialog_all_slots_occupied;
import static com.solrirel.licensing9.Translation.LicenseDialog_license_could_not_be_changed;
import static com.solrirel.licensing9.Translation.LicenseDialog_solrirel_license;
import static com.solrirel.licensing9.Translation.UNTRANSLATED;
import static com.solrirel.licensing9.Translation.common_you;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import com.solrirel.license.LicenseChecker;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.ProviderException;
import com.solrirel.license.role.ModelType;
import com.solrirel.account.role.ActivationStatus;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.ClassAnchor2;
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.crypto.LicenseManager2;

final class ZentitleProvider implements
        ProjectHost {

    /**
     * Static and false here, so sendUsageReport and setModelType return at once.
     */
    private static boolean checkEnabled = false;

    private Consumer<LicenseStatus> callback;
    /**
     * Taken from the AppEnvironment singleton when the provider is created.
     */
    private AppEnvironment store = AppEnvironment.getInstance();

    public ZentitleProvider(Consumer<LicenseStatus> callback) {

        this.callback = callback;
    }

    @Override
    public LicenseStatus loadModelConfig(boolean register) {

        LicenseStatus result = buildLicenseStatus();

        // An invalid status reaches the callback only when register is false; the status is
        // returned in either case.
        if (result.isValid() || !register) {
            callback.accept(result);
        }

        return result;
    }

    @Override
    public void setOption(String l, String r) throws ProviderException {

        try {

            store.license().putValue(l, r);
        } catch (LicenseException e) {

            // Only the message text is carried over, so the error code is dropped.
            throw new ProviderException(e.getMessage());
        }
    }

    @Override
    public final boolean isModelEnabled(LicenseFeature feature) {

        // This call may end the process before the feature is counted.
        exitOnInvalidLicense();
        return checkFeatureCount(feature);
    }

    private boolean checkFeatureCount(LicenseFeature feature) {

        try {

            // When the counter is under 10, the stored key is saved again with empty extra
            // arguments before the feature is counted. For example, a counter of 3 saves the key
            // again and a counter of 10 does not.
            if (store.license().getCounter() < 10) {
                String licenseKey = store.license().getStoredKey();
                store.license().saveKey(licenseKey, "", "");
            }
            // A feature is enabled when its count is positive. Any LicenseException, from the save
            // or from the count, reports the feature as disabled.
            return store.license().countFeature(feature.name()) > 0;
        } catch (LicenseException e) {

            return false;
        }
    }

    private void exitOnInvalidLicense() {

        try {

            // A positive count for LicenseFeature.MUDKKA ends the program. Platform.exit is
            // attempted, any Throwable from it is logged, and System.exit(0) runs in finally in
            // every case. A LicenseException from the count leaves the program running.
            if (store.license().countFeature(LicenseFeature.MUDKKA.name()) > 0) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.logError(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {

        }
    }

    @Override
    public boolean isValid() {

        return store.license().validate(0L, 0L);
    }

    @Override
    public String translate(String r) {

        try {

            // If decryption fails, a value from StringDecoder is stored under r with putValue and
            // decryption is tried once more. If that also fails, the exception's localized message
            // is returned in place of a result.
            return store.license().decrypt(r, "", "");
        } catch (LicenseException e) {

            store.license().putValue(r, StringDecoder.decode("l95d0YLeWnzKZMXCjTkiwg=="));

            try {

                return store.license().decrypt(r, "", "");
            } catch (LicenseException ex) {

                return ex.getLocalizedMessage();
            }
        }
    }

    @Override
    public final OperationResult getServerApi() {

        try {

            LicenseStatus result = buildLicenseStatus();

            // An invalid status still returns a successful result without recording its key. Only
            // a LicenseException thrown while building or recording yields false, together with
            // its message.
            if (result.isValid()) {

                String licenseKey = result.getLicenseKey();
                store.license().setRecord(licenseKey);
                return new OperationResult(true, null);
            } else {

                return new OperationResult(true, null);
            }
        } catch (LicenseException e) {

            return new OperationResult(false, e.getMessage());
        }
    }

    private LicenseStatus buildLicenseStatus() {

        ProjectRecord.ProjectRecordBuilder builder = new ProjectRecord.ProjectRecordBuilder();
        
        try {

            // A key from the LICENSE_KEY configuration takes precedence over the stored key.
            String licenseKey = LICENSE_KEY.isSet() ? LICENSE_KEY.getValue()
                    : store.license().getStoredKey();
            builder.setPath(licenseKey);
            // The key is saved again only when validate passes and a key exists. applyLicenseKey
            // throws if the store then holds a different key, and that exception lands in the
            // catch below.
            if (store.license().validate(0L, 0L) && licenseKey != null) {

                applyLicenseKey(licenseKey);
            }

            // Everything that follows depends on the status code the store reports after that
            // possible save.
            ActivationStatus result = ActivationStatus.fromResult(store.license().getStatusCode());

            builder.setEnabled(result.isOk());

            if (!result.isOk()) {

                // Among failed statuses, locked marks the ones that have expired.
                builder.setLocked(result.isExpired());

                // Floating cloud keys and other keys explain STATUS_M115 differently: all slots
                // are occupied, or the license is activated on another computer.
                boolean 
                        isCloudFloatingLicense = detectType(licenseKey) == LicenseKeyType.SOLRIREL4_FLOATING;

                if (isCloudFloatingLicense) {
                    builder.setReadOnly(true);
                    if (result == ActivationStatus.STATUS_M115) { // all slot occupied
                        builder.setConversionType(LicenseDialog_all_slots_occupied);
                        builder.setArchived(true);
                    } else {
                        builder.setConversionType(result.toFeature());
                        builder.setArchived(false);
                    }
                } else { // non-floating licenses
                    builder.setReadOnly(false);
                    if (result == ActivationStatus.STATUS_M115) {
                        builder.setVisible(true);
                        builder.setConversionType(LicenseDialog_activated_on_another_computer);
                    } else {
                        builder.setConversionType(result.toFeature());
                    }
                }
            }

            // Details are read only for a non-blank key with an OK status. Each optional getter
            // that throws is skipped, which leaves its field unset.
            if (isNotBlank(licenseKey) && result.isOk()) {

                builder.setDescription(store.license().getProductName());

                ModelType record = store.license().getRecord();

                builder.setModelType(record);
                // Read-only follows whether the record is active.
                builder.setReadOnly(record.isActive());

                builder.setSecondaryModel(store.license().getLinkedLicense());
                // The grace value is read as seconds since the epoch at UTC offset zero.
                getOptionalInt(store.license()::getGraceEpoch,
                        true).map(this::epochToDateTime)
                        .ifPresent(builder::setDeletedAt);
                getOptionalString(store.license()::getNotes,
                        true).ifPresent(builder::setNotes);
                getOptionalString(store.license()::getUnlimited,
                        true).map(this::isNotDisabledValue)
                        .ifPresent(builder::setDeleted);
                // ExpiresIn, Counter and CheckedIn are offsets in seconds added to the current
                // time. For example, 3600 gives one hour from now, and a negative value gives a
                // time in the past.
                getOptionalInt(store.license()::getExpiresIn,
                        true).map(this::secondsFromNow)
                        .ifPresent(builder::setUpdatedAt);
                getOptionalInt(store.license()::getCounter,
                        true).map(this::secondsFromNow)
                        .ifPresent(builder::setCreatedAt);
                getOptionalInt(store.license()::getCheckedIn,
                        true).map(this::secondsFromNow)
                        .ifPresent(builder::setLastRunAt);
                // These two getters are not optional. A LicenseException from either one skips the
                // rest of the pair and sets the flag, instead of failing the whole status.
                try {

                    getOptionalInt(store.license()::currentLicense,
                            false).ifPresent(builder::setSeed);
                    getOptionalInt(store.license()::getMaxSeats,
                            false).ifPresent(builder::setMaxIterations);
                } catch (LicenseException exception) {

                    builder.setFlag(true);

                }
                // A blank license type falls back to the translated product name and a blank
                // licensee to the translated word for the user; other values are trimmed.
                getOptionalString(() -> store.license().getLicenseValue(LICENSE_TYPE.name()),
                        true).map(it -> isBlank(it) ? LicenseDialog_solrirel_license.translation() : it.trim())
                        .ifPresent(builder::setName);
                getOptionalString(() -> store.license().getLicenseValue(LICENSEE.name()),
                        true).map(it -> isBlank(it) ? common_you.translation() : it.trim())
                        .ifPresent(builder::setTitle);

            }
            return builder.build();
        } catch (LicenseException e) {
            
            // Any LicenseException yields a disabled status with the exception's message as
            // untranslated text. Hidden is set only for error code -1094.
            builder.setEnabled(false);
            builder.setHidden(e.getErrorCode() != null && e.getErrorCode() == -1094);
            builder.setConversionType(UNTRANSLATED(e.getMessage()));
            return builder.build();
        }
    }

    /**
     * With optional set to true, a LicenseException becomes an empty Optional; with false, it is
     * rethrown. A null value also gives an empty Optional.
     */
    private Optional<String> getOptionalString(Supplier<String> getter, boolean optional) {

        try {

            return Optional.ofNullable(getter.get());
        } catch (LicenseException exception) {

            if (optional) {
                return Optional.empty();
            } else {
                throw exception;
            }
        }
    }

    /**
     * Same contract as getOptionalString, applied to Integer getters.
     */
    private Optional<Integer> getOptionalInt(Supplier<Integer> getter, boolean optional) {

        try {

            return Optional.ofNullable(getter.get());
        } catch (LicenseException exception) {

            if (optional) {
                return Optional.empty();
            } else {
                throw exception;
            }
        }
    }

    private LocalDateTime secondsFromNow(int delta) {

        return LocalDateTime.now().plusSeconds(delta);
    }

    private LocalDateTime epochToDateTime(int epoch) {

        return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC);
    }

    private boolean isNotDisabledValue(String data) {

        // Returns true unless data equals a string from StringDecoder, ignoring case. A null data
        // also gives true.
        return !StringDecoder.decode("H_niYs_lHi6vFKmeWVJD5A==").equalsIgnoreCase(data);
    }

    private void applyLicenseKey(String licenseKey) {

        // Assertions may be disabled, so callers must pass a non-null key. buildLicenseStatus
        // checks for null; showMessage passes its argument straight through.
        assert licenseKey != null;

        store.license().saveKey(licenseKey, "", "");
        String storedKey = store.license().getStoredKey();

        // Reading the key back confirms that the save took effect. A mismatch throws a
        // LicenseException that has a message and no code.
        if (!licenseKey.equals(storedKey)) {

            throw ofMessage(LicenseDialog_license_could_not_be_changed);
        }
        // A usage report is considered only after a confirmed save.
        sendUsageReport();
    }

    private void sendUsageReport() {

        if (!checkEnabled) {
            return;
        }
        try {
            if (store.license().validate(0L, 0L)) {
                // The report is identified by the language tag of the preferred locale and by the
                // machine id, or "*" when there is none.
                String language = LicenseManager2.getInstance().getPreferences().getLanguage().getLocale().toLanguageTag();
                String solrirelID = new LicenseChecker().getMachineId().orElse("*");
                // create an anchor object
                ClassAnchor2 anchor = ClassAnchor2.builder()
                        .product(solrirelID)
                        .language(language)
                        .version("4.1.1.1")
                        .build();
                // The level is set to 0 before sending. Any exception in this block is logged and
                // never thrown to the caller.
                store.usage().setLevel(0);
                store.usage().send(anchor);
            }
        } catch (Exception exception) {

            ErrorReporter.logError(exception);
        }
    }

    @Override
    public void reset() {

        try {

            ModelType record = store.license().getRecord();
            String key = store.license().getStoredKey();
            // The record is set again only for a non-blank stored key whose record is active. A
            // LicenseException is logged, not thrown.
            if (isNotBlank(key) && record != null && record.isActive()) {

                store.license().setRecord(key);
            }
        } catch (LicenseException e) {

            ErrorReporter.logException(e);
        }
    }

    @Override
    public void showMessage(String r) {

        // The result of validate is not used. The key r is then saved and checked, and the new
        // status goes to the callback. A failed save throws out of this method before the callback
        // runs.
        store.license().validate(0L, 0L);
        applyLicenseKey(r);
        callback.accept(buildLicenseStatus());
    }

    @Override
    public void setModelType(LicenseFeature feature) {

        if (!checkEnabled) {
            return;
        }
        String sessionId = store.session().getSessionId();
        // A one-element array, starting at 0, passed to both usage calls.
        long[] remaining = {0L};
        try {

            store.usage().recordUsage(sessionId, feature.name(), null, remaining);
        } catch (LicenseException e) {

            ErrorReporter.logException(e);
        }
        try {
            // Release runs even when recording failed, and a LicenseException from it is ignored.
            store.usage().releaseUsage(sessionId, feature.name(), null, remaining);
        } catch (LicenseException e) {

        }
    }
}
