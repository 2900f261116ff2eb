/*
 * Static helpers that flatten lists of result matrices into Decorations. createChart collects the
 * values of the primary and secondary lists through values, which walks every cell and maps it to
 * an id with element, idOf and the private connectionId. Along the way it drops empty cells, and
 * zeros that mayBeUnconnected and leavesCellsEmpty judge to mean no connection. The public
 * connectionId is also what ResultViewModel.findConnection recomputes to find a drawn connection
 * from a stored id, so the two must stay in step.
 */
package com.solrirel.license.core;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.MagicConstruct;
import com.solrirel.license6.ModelElement;
import com.solrirel.license6.UserInfo;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Turns result matrices into results drawn on the model ({@link Decoration}s). A matrix keyed by
 * model elements in its rows and columns (path coefficients, loadings) gives values of the
 * connections from the row's element to the column's; a list keyed by connections gives values
 * of those connections; a matrix keyed by elements in its rows only (R², reliabilities) gives
 * values of the elements (from its first column). Each matrix of a list gives one value of an
 * element (e.g. one per group); missing values and the zeros of elements that are not connected
 * are left out: a zero is left out where it may stand for elements that are not connected (see
 * {@link #mayBeUnconnected}), and kept elsewhere (e.g. a p value of 0 of a loading). The results of
 * a term the calculation made (an interaction, a quadratic effect, a copula) stand on its node, or
 * on the moderation's arrow, where the term is to be drawn.
 */
public final class ChartFactory {

	private ChartFactory() {
	}

	/** Primary values from the first matrices, secondary values (e.g. p values) from the second; second may be null. */
	public static Decoration createChart(int index, String name, NavigationNodeType type, LocalizedMessage label,
			List<?> first, List<?> second) {
		Map<UUID, Double[]> primary = values(first);
		Map<UUID, Double[]> secondary = values(second);
		// Elements with primary values come first, then those found only in the secondary list;
		// e.g. an element that has only a p value gets null primary values.
		Set<UUID> elements = new LinkedHashSet<>(primary.keySet());
		elements.addAll(secondary.keySet());
		Decoration.DecorationBuilder builder = Decoration.builder().modelIndex(index).id(name).type(type).name(label);
		for (UUID element : elements) {
			builder.data(new Decoration.DecorationData(element, primary.get(element), secondary.get(element)));
		}
		return builder.build();
	}

	public static Decoration createChart(int index, String name, NavigationNodeType type, LocalizedMessage label,
			List<?> series) {
		return createChart(index, name, type, label, series, null);
	}

	/** The id under which the values of the connection between two elements are kept. */
	public static UUID connectionId(UUID source, UUID target) {
		// A name-based UUID of the text "source->target", so the same pair always gives the same
		// id and direction matters: (A, B) and (B, A) give different ids, which is why
		// findConnection tries both.
		return UUID.nameUUIDFromBytes((source + "->" + target).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<UUID, Double[]> values(List<?> matrices) {
		Map<UUID, Double[]> values = new LinkedHashMap<>();
		// A null list (no secondary values) gives an empty map, so createChart adds nothing from
		// it.
		if (matrices == null) {
			return values;
		}
		for (int k = 0; k < matrices.size(); k++) {
			// An entry that is not a Matrix is skipped but keeps its slot, so index k still lines
			// up with the k-th list entry (e.g. a group).
			if (!(matrices.get(k) instanceof Matrix<?, ?> matrix)) {
				continue;
			}
			// Decided once per matrix: a matrix with no NaN cell at all holds zeros for pairs that
			// are not connected.
			boolean zerosUnconnected = !leavesCellsEmpty(matrix);
			for (int i = 0; i < matrix.rows(); i++) {
				for (int j = 0; j < matrix.columns(); j++) {
					double value = matrix.get(i, j);
					UUID element = element(matrix, i, j);
					if (element == null || Double.isNaN(value)) {
						continue;
					}
					// A cell stands for a connection when its row is a Link or its column key has
					// an id; zeros of an element's own value are always kept.
					boolean connection = matrix.getRowKey(i) instanceof Link<?, ?> || idOf(matrix.getColumnKey(j)) != null;
					if (connection && value == 0 && mayBeUnconnected(matrix, i, j, zerosUnconnected)) {
						continue;
					}
					// Arrays are as long as the whole list and filled at k, e.g. two matrices with
					// a value only in the second give [null, 0.7]; when several cells of one
					// matrix map to the same id (a term's paths to several targets), the last one
					// read wins.
					values.computeIfAbsent(element, e -> new Double[matrices.size()])[k] = value;
				}
			}
		}
		return values;
	}

	/**
	 * Whether a zero of the cell of two elements may stand for elements that are not connected: in
	 * a matrix that holds zeros for them (one without empty cells), or where the pair has a number
	 * the other way round (the value of their connection stands there). A connection's row is
	 * connected.
	 */
	private static boolean mayBeUnconnected(Matrix<?, ?> matrix, int row, int column, boolean zerosUnconnected) {
		// A Link row is a listed connection, so its zero is a real value and stays.
		if (matrix.getRowKey(row) instanceof Link<?, ?>) {
			return false;
		}
		// The reverse cell counts only when both indices are non-negative and it holds a number;
		// e.g. with A→B = 0.4 stored, a 0 in B→A is dropped as not connected.
		int reverseRow = matrix.rowIndex(matrix.getColumnKey(column));
		int reverseColumn = matrix.columnIndex(matrix.getRowKey(row));
		return zerosUnconnected || reverseRow >= 0 && reverseColumn >= 0 && !Double.isNaN(matrix.get(reverseRow, reverseColumn));
	}

	/** Whether the matrix has an empty (NaN) cell. */
	private static boolean leavesCellsEmpty(Matrix<?, ?> matrix) {
		for (int i = 0; i < matrix.rows(); i++) {
			for (int j = 0; j < matrix.columns(); j++) {
				if (Double.isNaN(matrix.get(i, j))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The id of the connection from an element to another; a term's paths, to the constructs they
	 * point at, stand where the term is drawn, its other cells nowhere.
	 */
	private static UUID connectionId(Object source, UUID sourceId, UUID targetId) {
		// A term's row yields no connections: a cell toward one of its targets is filed under the
		// term's own drawn id (its node or moderation arrow), and any other cell is dropped.
		if (source instanceof MagicConstruct term) {
			return term.getTargets().stream().anyMatch(target -> targetId.equals(idOf(target))) ? sourceId : null;
		}
		return connectionId(sourceId, targetId);
	}

	/** The element (or connection) a cell belongs to, null for none. */
	private static UUID element(Matrix<?, ?> matrix, int row, int column) {
		Object rowKey = matrix.getRowKey(row);
		// A Link row names both ends itself; only its first column is used, and both ends must
		// have ids.
		if (rowKey instanceof Link<?, ?> link) {
			UUID left = idOf(link.getLeft());
			UUID right = idOf(link.getRight());
			return left == null || right == null || column > 0 ? null : connectionId(link.getLeft(), left, right);
		}
		UUID rowId = idOf(rowKey);
		if (rowId == null) {
			return null;
		}
		// With elements in both rows and columns, the cell is the connection from row to column.
		UUID columnId = idOf(matrix.getColumnKey(column));
		if (columnId != null) {
			return connectionId(rowKey, rowId, columnId);
		}
		// In a row-only matrix (column keys without ids) column 0 gives the row element's own
		// value; later columns are ignored.
		return column == 0 ? rowId : null;
	}

	private static UUID idOf(Object key) {
		// A term marked as not for decoration gives no id, so all its cells are dropped; otherwise
		// the id is where the term is drawn: its node, else its first moderation's arrow, else
		// none.
		if (key instanceof MagicConstruct term) {
			if (!term.isUseForDecoration()) {
				return null;
			}
			return term.getNode() != null ? term.getNode().getId()
					: term.getFirstModerator().map(moderation -> moderation.getConnection().getId()).orElse(null);
		}
		if (key instanceof Construct3 construct) {
			return construct.getId();
		}
		if (key instanceof Construct2 indicator) {
			return indicator.getId();
		}
		if (key instanceof ModelElement element) {
			return element.getId();
		}
		if (key instanceof UserInfo errorTerm) {
			return errorTerm.getId();
		}
		// Any other key type has no id, and its cells are dropped.
		return null;
	}
}
