/*
 * Stores a directed graph as a square Matrix whose rows and columns carry the same node list, with
 * 1 marking an edge and any nonzero entry read as one. Queries read entries by index or by label,
 * while adding or removing a node returns a new matrix and leaves this one unchanged. Reachability
 * is the transitive closure built by Warshall's method over a copy.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * A directed graph over nodes as a square 0/1 matrix: entry (i, j) is 1 when there is an edge
 * from node i to node j (node i is a predecessor of node j).
 */
public class AdjacencyMatrix<N> extends Matrix<N, N> {

	public AdjacencyMatrix(List<N> nodes) {
		// The same list labels rows and columns, so row i and column i are always the same node.
		super(nodes, nodes);
	}

	public List<N> getNodes() {
		return getRowKeys();
	}

	public void addEdge(N from, N to) {
		setValue(from, to, 1);
	}

	public boolean hasEdge(int from, int to) {
		// Any nonzero value counts as an edge, not only 1.
		return get(from, to) != 0;
	}

	public boolean hasEdge(N from, N to) {
		// An unknown node throws IllegalArgumentException from the label lookup.
		return valueAt(from, to) != 0;
	}

	/** 1 where a directed path (of one or more edges) leads from the row's node to the column's. */
	public Matrix<N, N> getSimilarityMatrix() {
		Matrix<N, N> reach = copy();
		int n = rows();
		// Warshall's order: after round k, paths through nodes 0 to k are known. Example: with
		// edges 0 to 1 and 1 to 2, at k = 1 row 0 reaches 1 and 1 reaches 2, so (0, 2) is set. A
		// diagonal entry becomes 1 only when its node lies on a cycle.
		for (int k = 0; k < n; k++)
			for (int i = 0; i < n; i++)
				if (reach.get(i, k) != 0)
					for (int j = 0; j < n; j++)
						if (reach.get(k, j) != 0)
							reach.set(i, j, 1);
		return reach;
	}

	/** The indices of the predecessors of a node: the rows with an edge into its column. */
	public int[] getRowIndices(int column) {
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < rows(); i++)
			if (hasEdge(i, column))
				rows.add(i);
		return rows.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Visits every pair of nodes joined by an edge, in both orders: an edge from i to j visits (i,
	 * j) and (j, i).
	 */
	public void forEach(BiConsumer<Integer, Integer> visitor) {
		// A self-loop is visited once, since (i, i) is a single cell.
		for (int j = 0; j < columns(); j++)
			for (int i = 0; i < rows(); i++)
				if (hasEdge(i, j) || hasEdge(j, i))
					visitor.accept(i, j);
	}

	/** The nodes with an edge to the given node, in node order. */
	public List<N> getPredecessors(N node) {
		List<N> result = new ArrayList<>();
		for (N from : getNodes())
			if (hasEdge(from, node))
				result.add(from);
		return result;
	}

	/** The nodes joined to the given node by an edge in either direction, in node order. */
	public List<N> getNeighbors(N node) {
		List<N> result = new ArrayList<>();
		for (N other : getNodes())
			if (hasEdge(other, node) || hasEdge(node, other))
				result.add(other);
		return result;
	}

	/** The indices of the nodes no edge leads into (exogenous nodes), in node order. */
	public int[] getSourceIndices() {
		List<Integer> sources = new ArrayList<>();
		// A node with an edge to itself is not counted as a source.
		for (int j = 0; j < columns(); j++)
			if (getRowIndices(j).length == 0)
				sources.add(j);
		return sources.stream().mapToInt(Integer::intValue).toArray();
	}

	/** A copy without the node at the given index and its edges. */
	public AdjacencyMatrix<N> withoutNode(int index) {
		List<N> nodes = new ArrayList<>(getNodes());
		nodes.remove(index);
		AdjacencyMatrix<N> result = new AdjacencyMatrix<>(nodes);
		// r and c count only kept rows and columns. Example: removing index 1 of three nodes moves
		// entry (2, 2) to (1, 1) and (2, 0) to (1, 0). The title is not carried over.
		for (int i = 0, r = 0; i < rows(); i++) {
			if (i == index)
				continue;
			for (int j = 0, c = 0; j < columns(); j++) {
				if (j == index)
					continue;
				result.set(r, c++, get(i, j));
			}
			r++;
		}
		return result;
	}

	/**
	 * The cells of the edges as points (x = row, y = column). Symmetric: a pair of nodes joined in
	 * either direction, and a node with an edge to itself, gives one point, on or below the
	 * diagonal; otherwise every directed edge gives its own point.
	 */
	public java.util.stream.Stream<MatrixPoint> stream(boolean symmetric) {
		List<MatrixPoint> points = new ArrayList<>();
		// With symmetric the row starts at the diagonal, so only the lower triangle is scanned and
		// the mirrored edge is checked there. Example: edges 0 to 1 and 1 to 0 give the single
		// point (1, 0).
		for (int j = 0; j < columns(); j++)
			for (int i = symmetric ? j : 0; i < rows(); i++)
				if (hasEdge(i, j) || (symmetric && hasEdge(j, i)))
					points.add(new MatrixPoint(i, j));
		return points.stream();
	}

	/** A copy with the node added last, without edges. */
	public AdjacencyMatrix<N> addNode(N node) {
		List<N> nodes = new ArrayList<>(getNodes());
		nodes.add(node);
		AdjacencyMatrix<N> grown = new AdjacencyMatrix<>(nodes);
		// Old entries keep their indices; the new last row and column stay 0, and the title is not
		// carried over.
		for (int i = 0; i < rows(); i++)
			for (int j = 0; j < columns(); j++)
				grown.set(i, j, get(i, j));
		return grown;
	}

	/** A copy of the nodes and edges that is still an adjacency matrix. */
	@Override
	public AdjacencyMatrix<N> copy() {
		// Needed because the base copy builds a plain Matrix; here only the title is carried, not
		// the name, corner text or styles.
		AdjacencyMatrix<N> result = new AdjacencyMatrix<>(getNodes());
		for (int i = 0; i < rows(); i++)
			for (int j = 0; j < columns(); j++)
				result.set(i, j, get(i, j));
		result.setTitle(getTitle());
		return result;
	}
}
