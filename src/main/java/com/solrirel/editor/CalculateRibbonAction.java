package com.solrirel.editor;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.ThDut9Ze6MafaTV.LicensedPathModelAction;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.api.model.SemModelType;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.RingColor;

/**
 * Toolbar button of the model editor that starts the standard algorithm of the open model's type
 * (the others are in the Calculate menu); the licence and data checks of the algorithm apply.
 */
public class CalculateRibbonAction extends MenuAction {

	private final ModelEditorPane pane;

	public CalculateRibbonAction(ModelEditorPane pane) {
		this.pane = pane;
	}

	/**
	 * @return The algorithm a model of the type is calculated with by default.
	 */
	static AlgorithmType standardAlgorithm(SemModelType type) {
		switch (type) {
			case PROCESS:
				return AlgorithmType.PROCESS;
			case MULTIPLE_REGRESSION:
				return AlgorithmType.MULTIPLE_REGRESSION;
			case CBSEM:
				return AlgorithmType.CBSEM_BASIC;
			case GSCA:
				return AlgorithmType.GSCA_BASIC;
			default:
				return AlgorithmType.plsStandardAlgorithmsInMenuOrder()[0];
		}
	}

	@Override
	public void execute() {
		SemModelType type = pane.editorType.get();
		if (type != null) {
			new LicensedPathModelAction(standardAlgorithm(type), false).execute();
		}
	}

	@Override
	public BooleanExpression disabledProperty() {
		return pane.getReportAvailable().not();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.MainToolbar_calculate;
	}

	@Override
	public Icon getIcon() {
		return Icon.ALGORITHM_ICON;
	}

	@Override
	public Icon getRingIcon() {
		return Icon.withRing(getIcon(), RingColor.RING_02);
	}
}
