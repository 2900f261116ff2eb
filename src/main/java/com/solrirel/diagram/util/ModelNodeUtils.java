/*
 * Static helpers that name the roles of the nodes an effect node is linked to, all read through
 * ConflictGroups. primaryOf gives the first variable, and conflictsOf gives the others.
 * quadraticOperands and getConnectedNodes return exactly what conflictsOf returns, and
 * secondVariable takes its first element.
 */
package com.solrirel.diagram.util;

import java.util.List;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing8.ConflictGroups;

/**
 * Reads the variables an effect node (Gaussian copula, quadratic effect) stands between. Such a
 * node is linked to the dongles of the structural paths it acts on: the first variable is the
 * construct the paths start at, the others are the constructs they lead to.
 */
public final class ModelNodeUtils {

	/**
	 * No instances; the class only groups static helpers.
	 */
	private ModelNodeUtils() {
	}

	/** The construct the paths of the effect node start at, or null if it acts on no path. */
	public static ModelNode firstVariable(ModelNode effect) {
		return ConflictGroups.primaryOf(effect);
	}

	/** The construct the (first) path of the effect node leads to, or null if it acts on no path. */
	public static ModelNode secondVariable(ModelNode effect) {
		List<ModelNode> targets = ConflictGroups.conflictsOf(effect);
		// An empty list gives null rather than an exception; with targets [B, C] this gives B.
		return targets.isEmpty() ? null : targets.get(0);
	}

	/** The constructs whose paths a quadratic effect node acts on. */
	public static List<ModelNode> quadraticOperands(ModelNode effect) {
		return ConflictGroups.conflictsOf(effect);
	}

	/** The constructs the paths of the effect node lead to. */
	public static List<ModelNode> getConnectedNodes(ModelNode effect) {
		return ConflictGroups.conflictsOf(effect);
	}
}
