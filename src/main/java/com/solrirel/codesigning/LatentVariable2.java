package com.solrirel.codesigning;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.constructs.LatentConstruct;
import com.solrirel.constructs.ManifestConstruct;
import com.solrirel.license6.Construct2;

abstract class LatentVariable2 extends ConnectionEndpoint implements LatentConstruct {

	public static final String FOLDED_KEY = "folded";
	public static final String MV_ALIGNMENT_KEY = "mvAlignment";
	public static String MEASUREMENT_MODEL_WEIGHTING_MODE_KEY = "measurementModelWeightingMode";
	public static String PROCESS_LATENT_VARIABLE_METRIC_KEY = "processLatentVariableMetric";
	public static String RELIABILITY_KEY = "reliability";

	private boolean folded;

	private AlignmentPosition alignment;
	private AlgorithmMode measurementModelWeightingMode = AlgorithmMode.AUTOMATIC;

	private Double reliability = 1.;

	LatentVariable2(ModelElementType modelElementType) {
		this(modelElementType, "new", 0, 0);

	}

	LatentVariable2(ModelElementType modelElementType, String title, double x, double y) {
		super(modelElementType, title, x, y);
		folded = false;
	}

	public void setReliability(Double reliability) {
		this.reliability = reliability;
	}

	public Double getReliability() {
		return reliability;
	}

	public AlignmentPosition getAlignment() {
		if (alignment == null) {
			alignment = AlignmentPosition.LEFT;
		}
		return alignment;
	}

	public List<LatentVariable2> getPredecessors() {
		List<LatentVariable2> result = new ArrayList<LatentVariable2>();
		for (Connection c : getTargetConnections()) {
			if (c.getSource() instanceof LatentVariable2)
				result.add((LatentVariable2) c.getSource());
		}
		return result;
	}

	public List<LatentVariable2> getSuccessors() {
		List<LatentVariable2> result = new ArrayList<LatentVariable2>();
		for (Connection c : getSourceConnections()) {
			if (c.getTarget() instanceof LatentVariable2)
				result.add((LatentVariable2) c.getTarget());
		}
		return result;
	}

	public boolean hasPredecessors() {
		return !getPredecessors().isEmpty();
	}

	public boolean hasSuccessors() {
		return !getSuccessors().isEmpty();
	}

	public boolean isFolded() {
		return this.folded;
	}

	public boolean cannotBeFolded() {
		return !canBeFolded();
	}

	public boolean canBeFolded() {
		boolean incomingConstruct = false;
		boolean outgoingConstruct = false;

		for (Connection c : getTargetConnections()) {
			assert (c.getTarget() == this) : "c.getTargetVariable()==this";
			if (c.getSource() instanceof Construct2)
				incomingConstruct = true;

		}
		for (Connection c : getSourceConnections()) {
			assert (c.getSource() == this) : "c.getSourceVariable()==this";
			if (c.getTarget() instanceof Construct2)
				outgoingConstruct = true;

		}

		return incomingConstruct ? outgoingConstruct : true;
	}

	public void setFolded(boolean folded) {
		this.folded = folded;
	}

	public void setAlignment(AlignmentPosition alignment) {
		this.alignment = alignment;
	}

	public boolean hasAnyPredecessor() {
		return !getPredecessors().isEmpty();
	}

	public boolean hasAnySuccessor() {
		return !getSuccessors().isEmpty();
	}

	public final void setMeasurementModelWeightingMode(AlgorithmMode measurementModelMode) {
		this.measurementModelWeightingMode = measurementModelMode;
	}

	public final AlgorithmMode getMeasurementModelWeightingMode() {
		return this.measurementModelWeightingMode != null ? this.measurementModelWeightingMode
				: AlgorithmMode.AUTOMATIC;
	}

	/**
	 * A latent variable is formative when its indicators point at it: a connection comes in from a
	 * manifest variable. Otherwise (arrows from the latent variable to its indicators) it is
	 * reflective.
	 */
	public boolean isFormative() {
		for (Connection c : getTargetConnections()) {
			if (c.getSource() instanceof ManifestConstruct) {
				return true;
			}
		}
		return false;
	}
}
