/*
 * Turns either a scale type or a label style's weighting mode into an immutable pair of badge text
 * and tooltip text. The private constructor means the two static factories are the only way to
 * make one. Both return null when there is nothing to show, so callers must check for null before
 * reading the text or description.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import com.solrirel.U7pDh4gn4SwUebk.model.LabelStyle;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.ScaleType;

/**
 * A small badge drawn in a node of the editor: a short text (e.g. "ORD" for an ordinal scale, "B"
 * for weighting mode B) and the description shown as its tooltip.
 */
public final class ElementAction {

	private final String text;

	private final String description;

	private ElementAction(String text, String description) {
		this.text = text;
		this.description = description;
	}

	/**
	 * @return The badge of a scale type, or null for none (no type, or a mixed scale, which has no
	 *         short form).
	 */
	public static ElementAction forScaleType(ScaleType scaleType) {
		if (scaleType == null || scaleType == ScaleType.MIXED) {
			return null;
		}
		return new ElementAction(scaleType.getLetterToDisplayInModel(), scaleType.getDescription());
	}

	/**
	 * @return The badge of the measurement model weighting mode, or null if the mode is chosen
	 *         automatically.
	 */
	public static ElementAction forLabelStyle(LabelStyle style) {
		if (style == null) {
			return null;
		}
		AlgorithmMode mode = style.getMeasurementModelWeightingMode();
		// A mode that has a description but no display value still gives no badge, since the text
		// drawn in the node would be missing.
		if (mode == null || mode.getDisplayValue() == null) {
			return null;
		}
		return new ElementAction(mode.getDisplayValue(), mode.getDescription());
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}
}
