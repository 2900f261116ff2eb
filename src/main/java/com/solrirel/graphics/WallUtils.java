package com.solrirel.graphics;

import java.util.HashSet;
import java.util.Set;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.StyleBuilder;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

class WallUtils {
	// Collects the foldable nodes reachable from n, walking through non-foldable neighbours only.
	private static void collectFoldable(ModelNode n, Set<ModelNode> result, Set<ModelNode> visited) {
		if (visited.contains(n)) return;
		visited.add(n);
		if (!n.getModelType().hasCharacteristic(ModelCharacteristic.FOLDABLE)) {
			for (ModelNode wallNode : n.neighbourList(true)) collectFoldable(wallNode, result, visited);
		} else result.add(n);
	}

	public static boolean hasSingleFoldableNeighbor(ModelNode node) {
		Set<ModelNode> result = new HashSet<ModelNode>();
		collectFoldable(node, result, new HashSet<ModelNode>());
		if (result.size() == 1) {
			ModelNode n = result.iterator().next();
			return n != node && n.getIndicatorVisible();
		}
		return false;
	}

	public static boolean hasFoldableEnd(Connection wall) {
		if (hasSingleFoldableNeighbor(wall.getSource())) return true;
		if (hasSingleFoldableNeighbor(wall.getTarget())) return true;
		return false;
	}

	public static String stripAlpha(String color) {
		if (color == null) return null;
		// a looked-up colour of the theme is written as the colour it stands for
		color = StyleBuilder.toCssColor(color);
		if (color.matches("#[0-9A-Fa-f]{8}")) return color.substring(0, 7);
		return color;
	}

	public static String alphaToOpacity(String color) {
		if (color == null || !color.matches("#[0-9A-Fa-f]{8}")) return "1.00";
		int alpha = Integer.parseInt(color.substring(7, 9), 16);
		return String.format("%.2f", alpha / 255.0);
	}
}
