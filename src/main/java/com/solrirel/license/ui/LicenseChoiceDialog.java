/*
 * Lets the user pick a student, professional or trial license on a neutral-state page. Each enum
 * constant builds its own clickable option from its title and description. Clicking an option
 * writes that constant into the shared selectedType property. A listener on the property then
 * opens the matching page through project.showDialog. The single button closes the whole license
 * dialog instead.
 */
package com.solrirel.license.ui;

import com.solrirel.licensing.icons.Icon;
import static com.solrirel.licensing9.Translation.*;

import java.util.Arrays;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import lombok.AllArgsConstructor;

import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing9.LocalizedMessage;

class LicenseChoiceDialog extends AbstractLicenseDialog implements Dialog2 {

	/**
	 * Lombok generates a constructor taking title then description in field order, which is the
	 * order the constant arguments follow.
	 */
	@AllArgsConstructor
	enum LicenseType {
		STUDENT(
				LicenseDialog_student_option, 
				LicenseDialog_student_option_description),		
		PROFESSIONAL(
				LicenseDialog_professional_option, 
				LicenseDialog_professional_option_description),
		TRIAL(
				LicenseDialog_free_trial_option, 
				LicenseDialog_free_trial_option_description);

		
		
		private LocalizedMessage title;
		private LocalizedMessage description;

		/**
		 * Both the header and the description set selectedType to this constant, so a click on
		 * either part of the option picks it.
		 */
		public VBox createOption(ToggleGroup group, ObjectProperty<LicenseType> selectedType) {
			var header = ControlFactory.createLabel(title, "title-2");
			{
				header.getStyleClass().add("hand-cursor");
				header.setGraphic(Icon.ARROW.createNode());				
				header.setOnMouseClicked(e -> selectedType.setValue(this));
			}
			var text = ControlFactory.createLabel(description, "title-4");
			{
				text.getStyleClass().add("hand-cursor");
				text.setOnMouseClicked(e -> selectedType.setValue(this));
				text.setWrapText(true);
			}
			var box = new VBox(5, header, text);
			box.setAlignment(Pos.TOP_LEFT);
			return box;
		}

	}

	/**
	 * Holds the option just clicked and is null between choices, because the listener resets it
	 * after opening the page.
	 */
	private ObjectProperty<LicenseType> selectedType = new SimpleObjectProperty<>();

	public LicenseChoiceDialog(LicenseDialog project) {
		super(project, LicenseDialog_choose_your_license, DialogState.NEUTRAL);
	}

	@Override
	protected Pane createBody() {
		var box = new VBox(15);
		{
			var toggleGroup = new ToggleGroup();

			// Options appear in enum declaration order: student, professional, trial.
			Arrays.stream(LicenseType.values()).map(type -> type.createOption(toggleGroup, selectedType)).forEach(box.getChildren()::add);
			// The choice is cleared once its page opens: a property fires only when its value
			// changes, so the same option chosen again after back opens its page again.
			selectedType.addListener((obs, oldV, newV) -> {

				// This check skips the change to null fired by the reset below, which would
				// otherwise reach the switch with nothing to open.
				if (newV != null) {
					switch (newV) {
					case STUDENT:
						project.showDialog(new StudentLicenseDialog(project));
						break;
					case PROFESSIONAL:
						project.showDialog(new ProfessionalLicenseDialog(project));
						break;
					case TRIAL:
						project.showDialog(new TrialDialog(project));
						break;
					default:
						throw new IllegalArgumentException();
					}
					selectedType.set(null);
				}				
			});

		}
		return box;
	}

	@Override
	protected void createButtons() {
		addDangerButton(LicenseDialog_close_solrirel, e -> project.close());

	}

}
