/*
 * Builds a wrapping panel of labeled choosers that drive the display options of a result view
 * model. The constructor adds a notice when the model has no decorations, then a segment chooser
 * if part names exist, one chooser per available navigation type, and a path-weighting chooser
 * when the algorithm supports path highlighting. Each chooser is bound to a model property, so
 * picking a value updates the model directly. It finishes by asking the model to render.
 */
package com.solrirel.integrity;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.api.settings.ResultNavigationMode;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;

class NavigationPane extends FlowPane {

	public NavigationPane(ResultViewModel model) {
		setPadding(new Insets(10));
		setVgap(8);
		setHgap(15);

		// The notice is added alongside the choosers below, not instead of them.
		if (!model.hasDecorations()) {
			getChildren().add(ControlFactory.createLabel(Translation.ResultNavigationView_there_are_no_visual_results_ff));
		}

		String[] segmentDecoratorNames = model.getPartNames();
		if (segmentDecoratorNames != null) {
			// Part names are shown as they are, without translation.
			Hyperlink segmentLink = ControlFactory.createChooser(segmentDecoratorNames, model.selectedKeyProperty(),
					Translation::UNTRANSLATED, null);
			getChildren().add(labeledBox(model.getAlgorithm().getSegmentDecorationLabel(), segmentLink));
		}

		// Each available type gets its own chooser, labeled with that type's translation key and
		// fed the model's choices for it.
		for (NavigationNodeType type : model.getAvailableTypes()) {
			Hyperlink decorationLink = ControlFactory.createChooser(model.getChoices(type), model.getChoiceProperty(type),
					ResultViewModel.DecoratorChoice::getChoiceLabel, null);
			getChildren().add(labeledBox(type.getTranslationKey(), decorationLink));
		}

		if (model.getAlgorithm().isPathHighlightingPossible()) {
			Hyperlink decorationLink = ControlFactory.createChooser(ResultNavigationMode.values(),
					model.pathWeightingProperty(), ResultNavigationMode::getLabel, null);
			getChildren().add(labeledBox(Translation.ResultNavigationView_highlight_pathes, decorationLink));
		}

		// Rendering happens only after every chooser has been created and bound.
		model.render();
	}

	private VBox labeledBox(LocalizedMessage key, Region element) {
		VBox.setMargin(element, new Insets(0, 0, 0, 0));
		// Letting the chooser grow to full width makes it span the column under its bold label.
		element.setMaxWidth(Double.MAX_VALUE);
		return new VBox(5, ControlFactory.createLabel(key, CellTag.BOLD), element);
	}

}
