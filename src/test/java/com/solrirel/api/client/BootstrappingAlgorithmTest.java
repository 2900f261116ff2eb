/*
 * Bootstraps small PLS models through BootstrappingAlgorithm with a fixed seed and sequential
 * processing. It then checks how the summary tables feed the drawn model and which construct pairs
 * the HTMT table covers. Each test wraps the model's tables and construct-indicator map in a
 * ModelData and uses the GSCA bootstrapping settings.
 */
package com.solrirel.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.SmallPlsModel;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

class BootstrappingAlgorithmTest {

	/**
	 * The outer model drawn with its t values shows the weight's t value where the indicator forms
	 * its construct (A) and the loading's where it reflects it (B).
	 */
	@Test
	void theOuterModelShowsWeightsOfFormingAndLoadingsOfReflectingIndicators() {
		WeightingModelReport report = SmallPlsModel.create(120, 2, 4);
		LoadingMatrix<Construct2, Construct3> outer = report.getConstructIndicatorMap();
		// Marking the first two indicators as outgoing for the first construct makes A a construct
		// formed by its indicators, so its cells show weight t values while B keeps loading t
		// values.
		outer.markOutgoing(outer.getRowKey(0), outer.getColumnKey(0));
		outer.markOutgoing(outer.getRowKey(1), outer.getColumnKey(0));
		ModelData model = new ModelData(report.getPrimaryTable(), null, null, 120, null, report.getTablesByType(),
				report.getStringTablesByType(), report.getMagicIndicatorsByKey(), null, null, report.getConstructTable(),
				outer, List.of(), List.of(), List.of());
		ModelFileSettings settings = new ModelFileSettings();
		settings.getGscaBootstrappingAlgorithmSettings().setSamples(50);
		settings.getGscaBootstrappingAlgorithmSettings().setParallelProcessing(false);
		// A fixed seed makes the 50 samples repeatable.
		settings.getGscaBootstrappingAlgorithmSettings().setSeedType(SeedType.FIXED);
		BootstrappingResult result = new BootstrappingAlgorithm().bootstrap(model, settings);
		Matrix<?, ?> shown = result.getOuterModelTValues();
		// rows A1 -> A, A2 -> A, B1 <- B, B2 <- B, ... of the tables; cells (A1, A) and (B1, B) of the model
		assertEquals(result.getOuterWeightsSummary().get(0, BootstrapTables.COL_T_STATISTIC), shown.get(0, 0), 1e-12);
		assertEquals(result.getOuterLoadingsSummary().get(2, BootstrapTables.COL_T_STATISTIC), shown.get(2, 1), 1e-12);
	}

	/** Complete bootstrapping gives the HTMT of each pair of constructs with two indicators. */
	@Test
	void completeBootstrappingGivesTheHtmtOfEveryPairOfConstructs() {
		WeightingModelReport report = SmallPlsModel.create(120, 2, 4);
		ModelData model = new ModelData(report.getPrimaryTable(), null, null, 120, null, report.getTablesByType(),
				report.getStringTablesByType(), report.getMagicIndicatorsByKey(), null, null, report.getConstructTable(),
				report.getConstructIndicatorMap(), List.of(), List.of(), List.of());
		ModelFileSettings settings = new ModelFileSettings();
		settings.getGscaBootstrappingAlgorithmSettings().setSamples(50);
		settings.getGscaBootstrappingAlgorithmSettings().setParallelProcessing(false);
		settings.getGscaBootstrappingAlgorithmSettings().setSeedType(SeedType.FIXED);
		// Complete bootstrapping is selected so the HTMT summary is filled.
		settings.getGscaBootstrappingAlgorithmSettings().setBootstrappingComplexity(BootstrappingMethod.COMPLETE_BOOTSTRAPPING);
		BootstrappingResult result = new BootstrappingAlgorithm().bootstrap(model, settings);
		// A, B and C make the pairs (B, A), (C, A) and (C, B)
		assertEquals(3, result.getHtmtSummary().rows());
	}
}
