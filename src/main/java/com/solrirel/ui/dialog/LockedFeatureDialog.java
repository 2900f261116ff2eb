package com.solrirel.ui.dialog;

import com.solrirel.SolriRelApplication;

import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import com.solrirel.licensing9.Translation;
import com.solrirel.integrity4.TranslationTextKt;

public class LockedFeatureDialog extends BaseDialog {

	public LockedFeatureDialog() {
		super(Translation.LockedFeatureDialog_feature_locked, DialogAction.upgrade, DialogAction.close);
	}

	protected Boolean handleButton(DialogAction action) {
		if (action == DialogAction.upgrade) {
			SolriRelApplication.openUrlInExternalBrowser("https://www.vendor.example/pricing");
		} else {
			this.close();
		}
		return true;
	}

	@Override
	protected void buildContent(VBox box) {
		TextFlow tf = TranslationTextKt.toLinkTextFlow(Translation.LockedFeatureDialog_feature_message, "https://www.vendor.example/pricing");
		tf.setMaxWidth(320);
		box.getChildren().add(tf);
	}

	@Override
	protected Object convertResult(DialogAction action) {
		return handleButton(action);
	}

}
