/*
 * Declares, for this package only, the operations that turn a ModelGraph into a DataModel and that
 * list its Construct2 items.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.List;
import java.util.Map;

import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.core.SeedGenerator;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;

interface ScaleModelFactory {

	/**
	 * This variant takes the item-to-latent-variable mapping in both directions and keyed matrices
	 * of unrelated items, plus the same two per CaseGroup. It also takes settings, indicator
	 * providers and seed generators keyed by SeedType.
	 */
	public DataModel createModel(
			// The Scale Model Graph
			ModelGraph scaleModel,
			Matrix<String, Construct2> itemsToLatentVariable,
			Matrix<Construct2, String> latentVariableToItems,
			Matrix<String, String> unrelatedToConstructByKey,
			Map<CaseGroup, Matrix<String, Construct2>> itemsToLatentVariableByGroup,
			Map<CaseGroup, Matrix<String, String>> unrelatedToConstructByGroup,
			// Model file settings
			ModelFileSettings settings,
			List<ZentitleProvider> indicatorItems,
			Map<SeedType, SeedGenerator> maskedSeedByName);

	
	public List<Construct2> listItems(
			// The Scale Model Graph
			ModelGraph scaleModel);
	
	
	/**
	 * This variant is driven by construct-to-construct paths, a single items-to-latent-variable
	 * matrix and an explicit case count.
	 */
	public DataModel createModel(ModelGraph scaleModel, ModelFileSettings settings, Matrix<Construct2, Construct2> constructPaths,
			Matrix<String, Construct2> itemsToLatentVariable, int caseCount, Map<SeedType, SeedGenerator> maskedSeedByName
			
			);

	
}
