package com.solrirel.license.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.license6.ModelElement;
import com.solrirel.license6.UserInfo;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.variables.ModelItem;

/**
 * Makes the decorations a result puts onto the drawn model: for each model node or connection the
 * values of the result's matrices. A cell whose row and column both stand for model nodes belongs
 * to the connection from the row's node to the column's (when the rows and columns are different
 * elements, such as indicators and constructs, to the connection between them either way); a cell
 * whose row only does belongs to that node. Cells of elements the drawn model does not hold (made by
 * the algorithm) are left out.
 */
final class ChartFactory {

	private ChartFactory() {
	}

	/**
	 * @param first  the matrices whose values are shown first (one value per matrix, such as per
	 *               group)
	 * @param second the matrices whose values are shown second, or null
	 */
	static Decoration createChart(int modelIndex, String id, NavigationNodeType type, LocalizedMessage name,
			List<?> first, List<?> second) {
		Map<UUID, Double[]> primary = valuesById(first);
		Map<UUID, Double[]> secondary = valuesById(second);
		Set<UUID> elements = new LinkedHashSet<>(primary.keySet());
		elements.addAll(secondary.keySet());
		Decoration.DecorationBuilder builder = Decoration.builder().modelIndex(modelIndex).id(id).type(type).name(name);
		for (UUID element : elements) {
			builder.data(new Decoration.DecorationData(element, primary.get(element), secondary.get(element)));
		}
		return builder.build();
	}

	static Decoration createChart(int modelIndex, String id, NavigationNodeType type, LocalizedMessage name,
			List<?> matrices) {
		return createChart(modelIndex, id, type, name, matrices, null);
	}

	private static Map<UUID, Double[]> valuesById(List<?> matrices) {
		Map<UUID, Double[]> values = new LinkedHashMap<>();
		if (matrices == null) {
			return values;
		}
		for (int k = 0; k < matrices.size(); k++) {
			Matrix<?, ?> matrix = (Matrix<?, ?>) matrices.get(k);
			if (matrix == null) {
				continue;
			}
			for (int r = 0; r < matrix.rows(); r++) {
				for (int c = 0; c < matrix.columns(); c++) {
					UUID element = elementOf(matrix, matrix.getRowKey(r), matrix.getColumnKey(c));
					if (element != null) {
						values.computeIfAbsent(element, e -> new Double[matrices.size()])[k] = matrix.get(r, c);
					}
				}
			}
		}
		return values;
	}

	private static UUID elementOf(Matrix<?, ?> matrix, Object row, Object column) {
		ModelNode rowNode = nodeOf(row);
		if (rowNode == null) {
			return null;
		}
		ModelNode columnNode = nodeOf(column);
		if (columnNode == null) {
			return rowNode.getId();
		}
		Connection link = rowNode.getOutgoingTo(true, columnNode);
		if (link == null && !matrix.getColumnKeys().contains(row)) {
			link = columnNode.getOutgoingTo(true, rowNode);
		}
		return link != null ? link.getId() : null;
	}

	private static ModelNode nodeOf(Object element) {
		if (element instanceof ModelElement modelElement) {
			return modelElement.getNode();
		}
		if (element instanceof ModelItem item) {
			return item.getVariable();
		}
		if (element instanceof UserInfo errorTerm) {
			return errorTerm.getVariable();
		}
		return null;
	}
}
