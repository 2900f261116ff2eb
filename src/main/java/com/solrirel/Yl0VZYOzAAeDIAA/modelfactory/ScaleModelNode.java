/*
 * Adapts a ModelNode to ReportBuilderTarget: id, caption, label offsets and comments go straight
 * to the wrapped node, while items and scale type are held here. Until loadItems runs, items is
 * null and scaleType stays NONE, so isMetric is false.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;

import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ReportBuilderTarget;

@Getter
final class ScaleModelNode implements ReportBuilderTarget {

	private ModelNode node;
	private ScaleType scaleType = ScaleType.NONE;
	private List<Construct2> items;

	public ScaleModelNode(ModelNode node) {
		this.node = node;
	}

	@Override
	public UUID getId() {
		return this.node.getId();
	}

	@Override
	public void addLabelOffset(LocalizedMessage label, Double distange) {
		this.node.addLabelOffset(label, distange);
	}

	// The one scale type shared by all items, otherwise NONE
	private ScaleType resolveScaleType() {
		Set<ScaleType> collectedScales = this.items.stream().map(Construct2::getScaleInformation)
				.filter(Objects::nonNull).map(ScaleInformation::getType).distinct().collect(Collectors.toSet());

		// Items without scale information are skipped. METRIC, METRIC and one item with none give
		// METRIC, while two different types, or no items at all, give NONE.
		if (CollectionUtils.isEmpty(collectedScales)) {
			return ScaleType.NONE;
		} else {
			if (collectedScales.size() == 1)
				return collectedScales.iterator().next();
			else
				return ScaleType.NONE;
		}
	}

	@Override
	public String getCaption() {
		return this.node.getCaption();
	}

	@Override
	public boolean isMetric() {
		// Reads the type cached by the last loadItems call, not the current items.
		return this.getScaleType() == ScaleType.METRIC;
	}

	void loadItems(Map<ModelNode, ModelVariableItem> itemsByNode) {
		// Each neighbour reached for CALCULATION_MODEL_MV must have an entry in itemsByNode. A
		// missing key puts null in items, and resolveScaleType then fails when it dereferences
		// that null.
		this.items = this.node.neighboursWith(true, ModelCharacteristic.CALCULATION_MODEL_MV).stream().map(itemsByNode::get)
				.collect(Collectors.toList());

		this.scaleType = this.resolveScaleType();
	}

	@Override
	public void setComment(String comment) {
		this.node.setComment(comment);
	}

	@Override
	public String toString() {
		return this.getCaption();
	}

}
