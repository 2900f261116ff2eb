/*
 * Turns a whole-number depth into a JavaFX drop shadow. Callers build it with
 * start().setDepth(n).build() and then call applyTo(node); a builder never given a depth keeps 0
 * and so adds no shadow.
 */
package com.solrirel.ui.theme.effects.depth;

import javafx.scene.Node;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;

/**
 * Lifts a node above its background by a shadow that grows with the depth; depth 0 shows no
 * shadow.
 */
public final class DepthEffect {

	private final int depth;

	private DepthEffect(int depth) {
		this.depth = depth;
	}

	public static Builder start() {
		return new Builder();
	}

	public void applyTo(Node node) {
		if (depth <= 0) {
			node.setEffect(null);
		} else {
			// The blur radius is three times the depth and the shadow drops straight down by the
			// depth, so depth 2 gives radius 6 and offset 2. It replaces any effect the node had.
			node.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.26), 3.0 * depth, 0, 0, depth));
		}
	}

	public static final class Builder {
		private int depth;

		private Builder() {
		}

		public Builder setDepth(int depth) {
			this.depth = depth;
			return this;
		}

		public DepthEffect build() {
			return new DepthEffect(depth);
		}
	}
}
