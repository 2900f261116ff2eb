/*
 * Every public query starts from referencedConnections. It looks at each node linked to the effect
 * node, keeps the dongles and takes the connection each dongle belongs to. conflictsOf then
 * collects the targets of those connections, primaryOf takes the first source, and getConflicts
 * collects the distinct sources. Nothing is cached, so each call walks the links again.
 */
package com.solrirel.licensing8;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Reads the structure of an effect node (quadratic effect, Gaussian copula): the node is linked to
 * the dongles of the structural connections it acts on. All of them should leave the same
 * construct, the primary node; their targets are the nodes the effect is paired with.
 */
public final class ConflictGroups {

	private ConflictGroups() {
	}

	/**
	 * The structural connections the effect node acts on, in no fixed order.
	 */
	private static List<Connection> referencedConnections(ModelNode effect) {
		return effect.getLinks().stream()
				.map(link -> link.getSource() == effect ? link.getTarget() : link.getSource())
				.filter(node -> node.getModelType() == ModelElementType.DONGLE)
				.map(ModelNode::getDongleLink)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * The targets of the connections the effect node acts on.
	 */
	public static List<ModelNode> conflictsOf(ModelNode effect) {
		// distinct uses equals, so two connections to the same target give a single entry.
		return referencedConnections(effect).stream().map(Connection::getTarget).distinct()
				.collect(Collectors.toList());
	}

	/**
	 * The construct the connections the effect node acts on start at, or null if it acts on none.
	 */
	public static ModelNode primaryOf(ModelNode effect) {
		// Takes the source of whichever connection comes first. When getConflicts returns more
		// than one construct, this is just one of them.
		return referencedConnections(effect).stream().map(Connection::getSource).findFirst().orElse(null);
	}

	/**
	 * The different constructs the connections of the effect node start at. More than one means
	 * the effect node mixes effects of different constructs.
	 */
	public static List<ModelNode> getConflicts(ModelNode effect) {
		return referencedConnections(effect).stream().map(Connection::getSource).distinct()
				.collect(Collectors.toList());
	}
}
