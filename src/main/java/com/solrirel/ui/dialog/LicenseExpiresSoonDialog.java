package com.solrirel.ui.dialog;

import com.solrirel.SolriRelApplication;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity4.TranslationTextKt;
import com.solrirel.license.LicenseStatus;
import com.solrirel.ui.dialog.ControlFactory;

import java.time.format.DateTimeFormatter;

import javafx.geometry.Dimension2D;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class LicenseExpiresSoonDialog extends BaseDialog {

	private LicenseStatus license;

	public LicenseExpiresSoonDialog(LicenseStatus license) {
		super(Translation.LicenseExpiresSoonDialog_headline,
				DialogAction.showPricing, DialogAction.close);

		this.license = license;
	}

	protected Boolean handleButton(DialogAction action) {
		if (action == DialogAction.showPricing)
			SolriRelApplication.openUrlInExternalBrowser("https://www.product.example/pricing");
		else
			close();

		return true;
	}

	@Override
	protected Dimension2D preferredSize() {
		return new Dimension2D(400, 300);
	}

	@Override
	protected void buildContent(VBox root) {
		Label title = ControlFactory.createLabel(Translation.LicenseExpiresSoonDialog_headline,
				"title-1", "danger");
		var changeIntegrity4 = TranslationTextKt.fillPlaceholders(
				Translation.LicenseExpiresSoonDialog_text1, new String[] { license.getExpiryDate().format(
						DateTimeFormatter.ofPattern("yyyy-MM-dd")) });
		var changeIntegrity2 = TranslationTextKt.toLinkTextFlow(
				Translation.LicenseExpiresSoonDialog_text2, "https://www.product.example/pricing");

		var t2 = ControlFactory.createLabel(Translation.LicenseExpiresSoonDialog_text1.withParameters("dd"));
		var t3 = ControlFactory.createLabel(Translation.LicenseExpiresSoonDialog_text2);

		t2.setWrapText(true);
		t3.setWrapText(true);

		root.getChildren().addAll(title, changeIntegrity4, changeIntegrity2);
	}

	@Override
	protected Object convertResult(DialogAction button) {
		return handleButton(button);
	}

}
