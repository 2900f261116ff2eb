/*
 * Records the node's reliability and weighting mode just before applying the given update. On undo
 * it writes those two values back through the same updateLabelStyle path.
 */
package com.solrirel.editor.changes;

import java.util.function.Consumer;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelStyle;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Changes the label style of a node (reliability, weighting mode) through
 * {@link ModelNode#updateLabelStyle(Consumer)}; undo puts back the values it had.
 */
public class LabelStyleUpdate extends ToggleAction {

	private final ModelNode node;
	private final Consumer<LabelStyle> update;
	private Double oldReliability;
	private AlgorithmMode oldMode;

	public LabelStyleUpdate(ModelNode node, Consumer<LabelStyle> update) {
		super(true);
		this.node = node;
		this.update = update;
	}

	@Override
	protected void onActivate() {
		LabelStyle style = node.getLabelStyle();
		// Recorded on each activation, so a redo captures the values current at that moment.
		oldReliability = style.getReliability();
		oldMode = style.getMeasurementModelWeightingMode();
		node.updateLabelStyle(update);
	}

	@Override
	protected void onUndo() {
		// Only these two fields are restored; anything else the update changed stays as it is.
		node.updateLabelStyle(style -> {
			style.setReliability(oldReliability);
			style.setMeasurementModelWeightingMode(oldMode);
		});
	}
}
