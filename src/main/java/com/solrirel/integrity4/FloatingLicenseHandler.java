/*
 * Connects the License4j floating-license timer handler to the application's license listener.
 * validateAndNotify picks the license server address, gives back any held seat, validates against
 * the server and turns the License4j result into a LicenseStatus through resolveLicense.
 * resolveLicense also refills allowedFeatures, which hasFeature reads. run re-resolves the current
 * license and pushes it to the callback. Failures become disabled status objects carrying a
 * localized message instead of exceptions.
 */
package com.solrirel.integrity4;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseSettingException;
import com.solrirel.license.LicenseSignature;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.SettingKeys;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.LicenseArgumentException;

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
 * Контроллер для внешней Floating лицензии.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {

	/**
	 * Sent to the validator and also compared with the product in the license text; inside
	 * resolveLicense, local variables of the same names shadow these, so they are referenced
	 * through the class name there.
	 */
	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";
	/**
	 * Receives each resolved status, from validateAndNotify and from run.
	 */
	private Consumer<LicenseStatus> resultCallback;
	/**
	 * Re-read on every validation, so a changed setting takes effect on the next check.
	 */
	private String licenseServerAddress;
	
	/**
	 * Rebuilt by each resolveLicense call and left empty after any failed check.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();

	public FloatingLicenseHandler(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	/**
	 * Проверить лицензию.
	 * 
	 * @param hasView если true, неуспешный результат не передается в обратный вызов.
	 * @return результат проверки лицензии.
	 */
	@Override
	public LicenseStatus checkLicense(boolean hasView) {
		LicenseStatus result = validateAndNotify(hasView);
		return result;
	}

	/**
	 * Указывает, что услуга Floating управляется плавающей лицензией.
	 * 
	 * @return true
	 */
	@Override
	public boolean supportsFloating() {
		return true;
	}

	/**
	 * Освободить плавающую лицензию.
	 * 
	 * @return {@link OperationResult}
	 */
	@Override
	public OperationResult releaseFloatingStatus() {
		// Always reports success; releaseFloatingLicense does nothing when no license is held.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}
	
	@Override
	public void refresh(String reason) {
		// повторная проверка лицензии
		validateAndNotify(false);
	}
	
	/**
	 * Проверить плавающую лицензию и передать результат в обратный вызов.
	 * 
	 * @param hasView если true, неуспешный результат не передается в обратный вызов.
	 */
	private LicenseStatus validateAndNotify(boolean hasView) {
		// An explicitly set LICENSE_SERVER value takes precedence over the address stored in the
		// license manager settings.
		if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServerAddress = SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
		}
		else {
			licenseServerAddress = LicenseManager2.getInstance().getSettings().getLicenseServer();
		}
		
		// Any seat held from a previous check is given back before validating again.
		releaseFloatingLicense();
		LicenseStatus status = resolveLicense(
				LicenseValidator.validateFloatingLicenseText(licensePublicKey, productId, null, productVersion, licenseServerAddress, this));
	    // With hasView true a failed status is only returned to the caller; a valid status always
	    // reaches the callback.
	    if (status.isValid() || !hasView) {
	    	resultCallback.accept(status);
	    }
	    return status;
	}

	/**
	 * Публичный ключ для плавающей лицензии.
	 */
	private String licensePublicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
			+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n"
			+ "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n"
			+ "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n"
			+ "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n"
			+ "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n"
			+ "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n"
			+ "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n"
			+ "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n"
			+ "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n"
			+ "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n"
			+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" 
			+ "b5fa7f8c7909f0203010001\n";

	@Override
	public void release() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature record) {
		exitIfBlocked();
		return allowedFeatures.contains(record);
	}

	private void exitIfBlocked() {
		try {
			// The process ends when the current feature set contains any one of these four
			// features.
			if (List.of(LicenseFeature.MUDKKA,  LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains)) {
				try {
					Platform.exit();
				} 
				catch ( Throwable e) {
					ErrorReporter.report(e);
				}
				finally {
					// In finally so System.exit runs even when Platform.exit throws.
					System.exit(0);
				}
			}
		}
		catch(LicenseException e) {
		}
	}
	
	@Override
	public void onFeatureChanged(LicenseFeature record) {
	}

	@Override
	public String unsupportedGet(String key) {
		// Key-based setting access is not supported by this handler; both accessors always throw.
		throw new LicenseArgumentException();
	}

	@Override
	public void unsupportedSet(String key, String value) throws LicenseSettingException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		// A null license means no seat is held, so there is nothing to release.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	/**
	 * В контексте и с учетом значений настроек с сервера распознать лицензию.
	 * 
	 * <p>
	 * <b>Внимание!</b> Этот метод вызывается из внешнего класса License4j.
	 * </p>
	 */
	public void run() {
		// Unlike validateAndNotify, every result is passed to the callback here, failures
		// included.
		resultCallback.accept(resolveLicense(getLicense()));
	}

	private LicenseStatus resolveLicense(License license) {
		// Cleared first so that every early return below leaves no features granted.
		allowedFeatures.clear();
		
		if (license == null) {
			return buildStatusResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		ValidationStatus status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// locked is true only for LICENSE_EXPIRED; deleted marks the four transient statuses,
			// e.g. FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives locked false and deleted true.
			return buildStatusResult( toMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(status));
		}
		
		LicenseText lt = license.getLicenseText();
		if (lt == null) {
			// Status is LICENSE_VALID at this point, so toMessage yields null and the result
			// carries no message while being marked transient.
			return buildStatusResult( toMessage(status), false, true);
		}
		String productId = lt.getLicenseValidProductID();
		String productVersion = lt.getLicenseValidProductVersion();
		// Only product SOLRIREL at version 3.0 or 4.0 gets past this point. Version 3.0 is let
		// through so that it receives the separate upgrade message below.
		if (!FloatingLicenseHandler.productId.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
			return buildStatusResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		if ("3.0".equals(productVersion)) {
			return buildStatusResult(Messages.Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String userRegisteredTo = lt.getUserRegisteredTo();
		// A non-blank SIGNATURE feature must verify against the six user and license fields packed
		// by LicenseInfo; a blank one leaves verified false and the license is rejected.
		String signature = lt.getCustomSignedFeature("SIGNATURE");
		boolean verified = false;
		if (StringUtils.isNotBlank(signature)) {
			LicenseSignature.LicenseInfo info = new LicenseSignature.LicenseInfo(lt.getUserEMail(), userRegisteredTo, lt.getUserCountry(),
					lt.getLicenseValidityPeriod(), lt.getLicenseQuantity(), lt.getLicenseHardwareID());
			byte[] infoBytes = info.toBytes();
			verified = LicenseSignature.LicenseSignatureVerifier.verifySignature(infoBytes, signature);
		}

		if (!verified) {
			return buildStatusResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		// Read only after the signature check passes; the value is split on '|', and names that
		// fromName maps to null are dropped, so with one known and one unknown name only the known
		// feature is granted.
		String features = lt.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			Arrays.stream(features.split("\\|"))
			.map(LicenseFeature::fromName)
			.filter(Objects::nonNull)
			.forEach(allowedFeatures::add);
			
		}

		// Success result: enabled, with the license ID as comment, the registered user as value,
		// and the expiry and maintenance expiry dates converted to local date-times in the system
		// zone.
		return new LicenseResult.ResultBuilder()
				.setArchived(true)
				.setKey(Messages.Translation.LicenseDialog_floating_license.translation())
				.setEnabled(true)
				.setComment("" + lt.getLicenseID())
				.setValue(userRegisteredTo)
				.setExpiresAt(LocalDateTime.ofInstant(
						lt.getLicenseExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.setUpdatedAt(LocalDateTime.ofInstant(
						lt.getLicenseMaintenanceExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Создает результат для неуспешной проверки лицензии.
	 *
	 * @param message Сообщение для пользователя.
	 * @param locked Признак истекшей лицензии.
	 * @param deleted Признак временной ошибки.
	 * @return {@link LicenseStatus}
	 */
	private LicenseStatus buildStatusResult(LocalizedMessage message, boolean locked, boolean deleted) {
		// Every failure result is disabled, archived and labelled as the floating license, with
		// the user message stored as its source.
		return new LicenseResult.ResultBuilder()
				.setEnabled(false)
				.setLocked(locked)
				.setSource(message)
				.setArchived(true)
				.setDeleted(deleted)
				.setKey(Messages.Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Получить сообщение для пользователя по статусу лицензии.
	 * 
	 * @param status Статус лицензии.
	 * @return {@link LocalizedMessage} или null, если лицензия действительна.
	 */
	private LocalizedMessage toMessage(ValidationStatus status) {
		// Returns null only for LICENSE_VALID; expired and maintenance-expired share an empty
		// untranslated message, and any status not listed falls to the unknown-error message.
		switch (status) {
		case LICENSE_VALID:
			return null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Messages.Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Messages.Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			return Messages.Translation.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Messages.Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND:
			return Messages.Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Messages.Translation.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return Messages.Translation.LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return Messages.Translation.UNTRANSLATED("");
		case LICENSE_INVALID:
			return Messages.Translation.LicenseDialog_license_not_valid_yet;
		case MISMATCH_HARDWARE_ID:
			return Messages.Translation.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return Messages.Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Messages.Translation.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Messages.Translation.LicenseDialog_you_are_blocked;
		default:
			return Messages.Translation.LicenseDialog_unkown_error;
		}
	}
	
	/**
	 * Признак временной ошибки работы лицензии
	 * @param status
	 * @return true если ошибка временная
	 */
	private boolean isTransientStatus(ValidationStatus status) {
		// These four statuses count as temporary (seats or server may become available later);
		// every other status is treated as lasting.
		switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;
		default:
			return false;
		}
	}
}
