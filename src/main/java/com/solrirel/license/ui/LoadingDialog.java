/*
 * A page in the processing state showing the loading text above a spinning progress indicator,
 * with fixed message and state returned to its host.
 */
package com.solrirel.license.ui;

import static com.solrirel.licensing9.Translation.*;

import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import com.solrirel.licensing9.LocalizedMessage;

class LoadingDialog extends VBox implements Dialog2 {

	public LoadingDialog(LicenseDialog project) {
		setSpacing(15);
		setAlignment(Pos.TOP_LEFT);
		{
			TextFlow textFlow = new TextFlow(new Text(LicenseDialog_loading_text.translation()));
			getChildren().add(textFlow);
		
			var progress = new ProgressIndicator();
			// A progress of -1 makes the indicator indeterminate, so it spins without showing a
			// percentage.
			progress.setProgress(-1);
			getChildren().add(progress);
		}
	}

	@Override
	public LocalizedMessage getMessage() {
		return LicenseDialog_loading;
	}

	@Override
	public DialogState getStatus() {
		return DialogState.PROCESSING;
	}

}
