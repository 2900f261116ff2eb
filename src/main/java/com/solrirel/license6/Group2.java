/*
 * Immutable data for one moderation, with Lombok generating the getters and a constructor taking
 * source, target, sources and connection in that order; CopulaBuilder multiplies the scores of the
 * source and of every listed construct.
 */
package com.solrirel.license6;

import java.util.List;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A moderation effect: the moderator (source) acts on the path into the target construct; sources
 * lists the constructs whose paths lead to the target through the moderated connection.
 */
@Getter
@AllArgsConstructor
public class Group2 {
	private final Construct3 source;
	private final Construct3 target;
	private final List<Construct3> sources;
	private final Connection connection;

	/** Moderators of the same moderated path share this id: the construct they moderate. */
	public Construct3 getGroupId() {
		return target;
	}
}
