/*
 * Shows the details of the current license and lets the user start working or, in some setups,
 * deactivate it. The body reads the license state once from the provider given by
 * RandomServiceProvider.pickRandom(). It lists product id, key, licensee and expiry under
 * headings. The key has a copy button that puts it on the system clipboard and shows a notice.
 */
package com.solrirel.license.ui;

import com.solrirel.licensing.icons.Icon;
import static com.solrirel.ui.dialog.ControlFactory.createIconButton;
import static com.solrirel.ui.dialog.ControlFactory.createLabel;
import static com.solrirel.ui.dialog.ControlFactory.createLabel;
import static com.solrirel.licensing9.Translation.*;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license.LicenseStatus;

class LicensedDialog extends AbstractLicenseDialog implements Dialog2 {

	public LicensedDialog(LicenseDialog project) {
		super(project, LicenseDialog_your_current_license, DialogState.LICENSED);	}

	@Override
	protected void createButtons() {
		// deactivation is only offered when neither a license key nor a license server is configured
		if(!ConfigKey.LICENSE_KEY.isSet()&&!ConfigKey.LICENSE_SERVER.isSet()){
			addDangerButton(common_deactivate_license, e -> RandomServiceProvider.pickRandom().revertToDefaultProvider());
		}
		addPrimaryButton(LicenseDialog_start_working, e -> project.close());		
	}
	
	@Override
	protected Pane createBody() {
		LicenseStatus licenseStatus = RandomServiceProvider.pickRandom().getLicenseState();
		var box = new VBox(5);
		// The assertion is checked only when assertions are enabled; otherwise an invalid status
		// is listed as it is.
		assert licenseStatus.isValid();
		{
			box.getChildren().addAll(	
				createLabel(LicenseDialog_license_type, "title-2"),
					createLabel(licenseStatus.getProductId()),	
					createLabel(LicenseDialog_license_key, "title-2"),
					new HBox(20, createLabel(licenseStatus.getLicenseKey()),	
							createIconButton(Icon.COPY, (EventHandler<ActionEvent>) e -> {
							// The key is read from the status object captured when the body was
							// built, not fetched again on click.
							final ClipboardContent content = new ClipboardContent();
							content.putString(licenseStatus.getLicenseKey());
							Clipboard.getSystemClipboard().setContent(content);
							Dialogs.notifyClipboard();
						})),
						createLabel(LicenseDialog_licensee, "title-2"),
								createLabel(licenseStatus.getLicensee()), 						
						createLabel(LicenseDialog_expires, "title-2"),
						createLabel(formatExpiry(licenseStatus))
			);
		}
		return box;
	}

	/**
	 * A perpetual expiration gives the never-expires text. A known expiry date gives that date as
	 * yyyy-MM-dd plus the days left. Anything else gives a dash.
	 */
	private static String formatExpiry(LicenseStatus license) {
		if (license.getExpiration()!=null&&  license.getExpiration().isPerpetual())
			return LicenseDialog_perpetual_expires_never.translation();
		LocalDateTime expiry = license.getExpiryDate();
		
		if (expiry != null) {
			// toDays truncates toward zero, so an expiry 36 hours away shows 1 day, one 12 hours
			// past shows 0, and one 36 hours past shows -1.
			return LicenseDialog_expires_in_days.withParameters(expiry.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), Duration.between(LocalDateTime.now(), expiry).toDays()).translation();
		} else {
			return "-";
		}
	}

}
