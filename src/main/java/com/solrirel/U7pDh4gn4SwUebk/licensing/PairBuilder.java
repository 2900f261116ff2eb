package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.licensing8.ConflictGroups;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class PairBuilder {

	public static List<ToggleAction> buildMappedPairs(
			ModelDocument doc,
			ModelElementType type,
			BiFunction<ModelNode, ModelNode, String> labelProvider) {
				
		return doc.getGroupsByRoles(type).stream()
				.map(pair -> {
					return PropertyBinding.bindElementLabel(
							pair.getSource(),
							labelProvider.apply(
									pair.getTarget().getDongleLink().getSource(),
									pair.getTarget().getDongleLink().getTarget()));
				})
				.collect(Collectors.toList());
	}

	// Builds a list of actions for the variables whose links have more than one conflict
	public static List<ToggleAction> buildConflictPairs(
			ModelDocument doc,
			ModelElementType type) {

		var rules = new ArrayList<ToggleAction>();

		// Iterate over each variable with more than one link
		doc.getVariablesOfRole(type).stream()
			.filter(var -> var.getLinks().size() > 1)
			.forEach(var -> {
				if (ConflictGroups.getConflicts(var).size() > 1) {
					var.getLinks().stream()
						.map(link -> new ConflictItem(doc, link))
						.forEach(rules::add);
					rules.add(new ItemTransferAction(doc, var));
				}
			});

		return rules;
	}
}
