package com.solrirel.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.app.impl.impl.impl.app.Splitting.MatrixType;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

abstract class SplitterBase {
	private MatrixType kind;
	protected Map<String, List<MatrixPoint>> groups;

	public abstract List<List<MatrixPoint>> buildInfiniteGroups();

	public abstract List<List<MatrixPoint>> buildFiniteGroups();

	@lombok.Generated
	public SplitterBase(MatrixType kind, Map<String, List<MatrixPoint>> groups) {
		this.kind = kind;
		this.groups = groups;
	}

	@lombok.Generated
	public MatrixType getKind() {
		return this.kind;
	}

	@lombok.Generated
	public Map<String, List<MatrixPoint>> getGroups() {
		return this.groups;
	}
}
