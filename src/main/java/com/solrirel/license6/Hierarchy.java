/*
 * Immutable data with Lombok getters and an all-arguments constructor; CopulaBuilder squares the
 * scores of the construct to make the effect's term.
 */
package com.solrirel.license6;

import java.util.List;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A quadratic effect in a model: the construct it squares, its operands and the model node that
 * stands for it.
 */
@Getter
@AllArgsConstructor
public class Hierarchy {
	private final Construct3 construct;
	private final List<Construct3> operands;
	private final ModelNode node;
}
