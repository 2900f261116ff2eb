package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Point2D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.FxTestSupport;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.GscaModelFactory;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.cbsembasic.CbsemBasicAlgorithmSettings;
import com.solrirel.booking.model.CalculationInputBuilder;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.Weighting;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.license.core.ChartFactory;
import com.solrirel.client.ApplicationMain2;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ProgressListener;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.calculation.task.CalculationTask;
import com.solrirel.core.SeedGenerator;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.license.core.Decoration;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.license4.Language;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing.actions.ToggleActionHistory;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.licensing8.GaussianCopulaStep;
import com.solrirel.licensing8.QuadraticEffectStep;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The CB-SEM and GSCA algorithms as the calculation task runs them: an imported data file, a drawn
 * model, the model factory of the model's type, the algorithm of the type with its default
 * settings, and its report.
 */
class CbsemGscaCalculationTest {

	@TempDir
	static File dir;

	private static AppSettingsProvider dataFile;

	@BeforeAll
	static void dataFile() throws Exception {
		// the preferences (number locale of the data file import) from a fresh home, not the user's
		System.setProperty("homeDirectory", Files.createTempDirectory("solrirel-home").toString());
		FxTestSupport.startToolkit();
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
		// two factors F1 -> F2 with three indicators each, a moderator F3 (c1..c3) of its own draws,
		// and a third factor D of three indicators; then causal indicators x1..x3 and z1, z2, and three
		// indicators of W = .4 X + .2 Z + .3 X Z
		StringBuilder csv = new StringBuilder("a1,a2,a3,b1,b2,b3,c1,c2,c3,d1,d2,d3,x1,x2,x3,z1,z2,w1,w2,w3\n");
		Random random = new Random(7), moderator = new Random(8), third = new Random(9), causal = new Random(10);
		for (int i = 0; i < 150; i++) {
			double f1 = random.nextGaussian();
			double f2 = 0.6 * f1 + 0.8 * random.nextGaussian();
			double[] scores = { f1, f1, f1, f2, f2, f2 };
			for (int j = 0; j < 6; j++) {
				csv.append(j == 0 ? "" : ",").append(String.format(java.util.Locale.ROOT, "%.4f",
						3 + (0.7 + 0.05 * j) * scores[j] + 0.5 * random.nextGaussian()));
			}
			double f3 = moderator.nextGaussian();
			for (int j = 0; j < 3; j++)
				csv.append(String.format(java.util.Locale.ROOT, ",%.4f", 3 + f3 + 0.5 * moderator.nextGaussian()));
			double d = third.nextGaussian();
			for (int j = 0; j < 3; j++)
				csv.append(String.format(java.util.Locale.ROOT, ",%.4f", 3 + 0.8 * d + 0.5 * third.nextGaussian()));
			double[] xz = DoubleStream.generate(causal::nextGaussian).limit(5).toArray();
			double x = (xz[0] + 0.8 * xz[1] + 0.6 * xz[2]) / 1.414, z = (xz[3] + 0.6 * xz[4]) / 1.166;
			double w = 0.4 * x + 0.2 * z + 0.3 * x * z + 0.7 * causal.nextGaussian();
			for (double value : xz)
				csv.append(String.format(java.util.Locale.ROOT, ",%.4f", value));
			for (double loading : new double[] { 1, 0.9, 0.8 })
				csv.append(String.format(java.util.Locale.ROOT, ",%.4f", loading * w + 0.5 * causal.nextGaussian()));
			csv.append('\n');
		}
		File file = new File(dir, "data.csv");
		Files.writeString(file.toPath(), csv);
		CsvTableSource source = new CsvTableSource(file, new SimpleObjectProperty<>(), new SimpleObjectProperty<>(),
				new SimpleObjectProperty<>(), new SimpleStringProperty(""), new SimpleObjectProperty<>());
		source.load();
		List<ZentitleProvider> items = source.read(new ProgressListener.NoOpProgressListener());
		ApplicationMain2 task = new ApplicationMain2(items, null, null,
				new RootWorkspace(new File(dir, "workspace")).createWorkspace("Study"), "data.txt");
		task.run();
		dataFile = task.get();
	}

	private static ModelNode add(ModelDocument model, ModelElementType type, String name) {
		ModelNode node = ConnectionFactory.createNode(type, model, name);
		model.addVariable(node);
		return node;
	}

	private static Connection connect(ModelDocument model, ModelNode source, ModelNode target) {
		Connection connection = ConnectionFactory.createConnection(source, target, model);
		model.addGroup(connection);
		return connection;
	}

	/** F1 -> F2, each measured by three indicators; CB-SEM indicators and F2 have error terms. */
	/** A reflective CB-SEM indicator of the construct, named after its data column, with its error term; gives its loading. */
	private static Connection indicator(ModelDocument model, ModelNode construct, String name) {
		ModelNode indicator = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, name);
		indicator.setStyleName(name);
		Connection loading = connect(model, construct, indicator);
		connect(model, add(model, ModelElementType.CBSEM_ERROR_TERM, "e" + name), indicator);
		return loading;
	}

	private static ModelDocument model(SemModelType type) {
		boolean cbsem = type == SemModelType.CBSEM;
		ModelDocument model = ConnectionFactory.createContext(type);
		ModelElementType latent = cbsem ? ModelElementType.CBSEM_LATENT_VARIABLE : ModelElementType.GSCA_LATENT_VARIABLE;
		ModelElementType manifest = cbsem ? ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE
				: ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE;
		ModelNode f1 = add(model, latent, "F1");
		ModelNode f2 = add(model, latent, "F2");
		connect(model, f1, f2);
		for (String name : List.of("a1", "a2", "a3", "b1", "b2", "b3")) {
			ModelNode indicator = add(model, manifest, name);
			// as an indicator dropped from the data file: named after its data column
			indicator.setStyleName(name);
			connect(model, name.startsWith("a") ? f1 : f2, indicator);
			if (cbsem) {
				connect(model, add(model, ModelElementType.CBSEM_ERROR_TERM, "e" + name), indicator);
			}
		}
		if (cbsem) {
			connect(model, add(model, ModelElementType.CBSEM_ERROR_TERM, "eF2"), f2);
		}
		return model;
	}

	/** Runs the algorithm of the type in the calculation task, on the complete data set. */
	private static ReportModel calculate(AlgorithmType type) throws Exception {
		return calculate(type, model(type.getEditorType()));
	}

	/** The model to calculate with the algorithm of the type on the data file, with default settings. */
	private static ModelInfo modelInfo(AlgorithmType type, ModelDocument model) {
		ProjectDocument modelFile = (ProjectDocument) Proxy.newProxyInstance(ProjectDocument.class.getClassLoader(),
				new Class<?>[] { ProjectDocument.class }, (proxy, method, args) -> null);
		return new ModelInfo(type, model,
				Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
				modelFile, new ModelFileSettings(), "model", dataFile, dataFile.getSettings(), List.of());
	}

	private static ReportModel calculate(AlgorithmType type, ModelDocument model) throws Exception {
		ModelInfo info = modelInfo(type, model);
		CalculationTask task = new CalculationTask(info);
		task.run();
		Map<String, ReportModel> reports = task.get();
		assertNotNull(reports, () -> info.getAdapter().getMessages().toString());
		assertEquals(1, reports.size());
		ReportModel report = reports.values().iterator().next();
		assertFalse(report.getItems(ReportType.ALGORITHM).isEmpty());
		return report;
	}

	/** The first values of the chart the report draws on the model under the given name. */
	private static List<Double> chartValues(ReportModel report, String name) {
		Decoration chart = report.getCharts().stream().filter(c -> name.equals(c.getId())).findFirst().orElseThrow();
		return chart.getDatas().stream().map(d -> d.getPrimaryValues()[0]).collect(Collectors.toList());
	}

	@Test
	void cbsemBasic() throws Exception {
		ReportModel report = calculate(AlgorithmType.CBSEM_BASIC);
		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
		// the data were drawn with a correlation of 0.6 between the factors
		List<Double> paths = chartValues(report, "CBSEM_PATH_COEFFICIENTS_STANDARDIZED");
		assertEquals(1, paths.size());
		assertEquals(0.6, paths.get(0), 0.1);
		assertEquals(paths.get(0) * paths.get(0), chartValues(report, "CBSEM_R_SQUARE").get(0), 1e-9);
	}

	/** The tables of the report's result section of the title. */
	private static List<Triple> tables(ReportModel report, LocalizedMessage title) {
		return report.getItems(ReportType.FINAL).stream().filter(section -> section.getParent() == title)
				.findFirst().orElseThrow().listTables();
	}

	/** The model fit table of the report. */
	private static Triple<?, ?, ?> modelFit(ReportModel report) {
		return report.getItems(ReportType.QUALITY).stream().filter(s -> s.getParent() == Translation.PlsAlgorithm_model_fit)
				.findFirst().orElseThrow().listTables().get(0);
	}

	@Test
	void cbsemErrorTermsShowTheirVariances() throws Exception {
		ModelDocument model = model(SemModelType.CBSEM);
		ReportModel report = calculate(AlgorithmType.CBSEM_BASIC, model);
		Map<UUID, Double> variances = report.getCharts().stream().filter(c -> "CBSEM_ET_VARIANCE".equals(c.getId()))
				.findFirst().orElseThrow().getDatas().stream()
				.collect(Collectors.toMap(Decoration.DecorationData::getNodeOrConnectionId, d -> d.getPrimaryValues()[0]));
		Function<String, UUID> id = name -> model.getVariables().stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow().getId();

		assertEquals(7, variances.size());
		List<Double> latent = chartValues(report, "CBSEM_COVARIANCE_LV");
		// the residual variance of F2: its variance less the share its predictor explains
		assertEquals(latent.get(3) * (1 - chartValues(report, "CBSEM_R_SQUARE").get(0)), variances.get(id.apply("eF2")), 1e-9);
		// the error variance of a1: its implied variance less its loading squared times the variance of F1
		double loading = chartValues(report, "CBSEM_WEIGHTS_AND_LOADINGS").get(0);
		assertEquals(chartValues(report, "CBSEM_COVARIANCE_MV").get(0) - loading * loading * latent.get(0), variances.get(id.apply("ea1")), 1e-9);
	}

	/**
	 * F1 -> F2 and F1 -> F3, the disturbances of F2 and F3 correlated by a connection between their
	 * error terms: it shows their correlation (-0.15152 in an independent ML fit, numpy/scipy).
	 */
	@Test
	void cbsemDisturbanceCorrelationIsDrawnBetweenTheErrorTerms() throws Exception {
		ModelDocument model = model(SemModelType.CBSEM);
		ModelNode f3 = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "F3");
		for (String name : List.of("c1", "c2", "c3")) {
			indicator(model, f3, name);
		}
		connect(model, model.getVariables().get(0), f3);
		ModelNode eF2 = model.getVariables().stream().filter(n -> "eF2".equals(n.getName())).findFirst().orElseThrow();
		ModelNode eF3 = add(model, ModelElementType.CBSEM_ERROR_TERM, "eF3");
		connect(model, eF3, f3);
		Connection correlation = ConnectionFactory.createConnection(eF2, eF3, model, EditorTool.CBSEM_CORRELATION_CONNECTION);
		model.addGroup(correlation);
		ResultViewModel result = new ResultViewModel(AlgorithmType.CBSEM_BASIC, "project", "model", null, "data", List.of(model),
				Map.of("all", calculate(AlgorithmType.CBSEM_BASIC, model)));

		result.getChoiceProperty(NavigationNodeType.CORRELATIONS).set(result.getChoices(NavigationNodeType.CORRELATIONS).stream()
				.filter(c -> c.getDecoration() != null && "CBSEM_CORRELATIONS_ET".equals(c.getDecoration().getId())).findFirst().orElseThrow());

		assertEquals(NumberFormats.format(-0.15152), correlation.getLabel().getText());
	}

	/**
	 * F1 -> F2 with D drawn onto the path: the unstandardized list of the path coefficients (sorted
	 * by caption) gives each path the estimate of its cell of the matrix (the interaction last).
	 */
	@Test
	void cbsemInteractionListsEachPathWithItsOwnEstimate() throws Exception {
		ModelDocument model = model(SemModelType.CBSEM);
		ModelNode f1 = model.getVariables().get(0), f2 = model.getVariables().get(1);
		ModelNode d = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "D");
		for (String name : List.of("d1", "d2", "d3")) {
			indicator(model, d, name);
		}
		connect(model, d, f2);
		Connection path = model.getGroups().stream().filter(g -> g.getSource() == f1 && g.getTarget() == f2).findFirst().orElseThrow();
		new ToggleActionHistory(model).execute(model.getEditorType().behavior().createConnectorItems(d, path, EditorTool.CONNECTION));

		List<Triple> tables = tables(calculate(AlgorithmType.CBSEM_BASIC, model), Translation.ReportCommons_path_coefficients);
		Triple<?, ?, ?> list = tables.get(0), matrix = tables.get(2);
		assertEquals(List.of("D -> F2", "D x F1 -> F2", "F1 -> F2"), list.getRowNames());
		for (int row = 0; row < list.rows(); row++) {
			String[] ends = list.getRowNames().get(row).split(" -> ");
			Object cell = matrix.getValue(matrix.getRowNames().indexOf(ends[0]), matrix.getColumnHeaders().indexOf(ends[1]));
			assertEquals(((Number) cell).doubleValue(), ((Number) list.getValue(row, 0)).doubleValue(), 1e-12, list.getRowNames().get(row));
		}
	}

	/**
	 * Z moderates X -> W, X and Z formed by causal indicators (their first weights fixed at 1 as the
	 * editor does, their disturbances at 0), W reflective: the term's reference weight (z1 x x1) is
	 * fixed at 1 and it has no disturbance, and each weight has its row. The numbers are those of an
	 * independent ML fit of the model (numpy/scipy: implied covariance, ML discrepancy, numerical
	 * Hessian).
	 */
	@Test
	void cbsemModerationOfConstructsFormedByCausalIndicators() throws Exception {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode x = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "X");
		ModelNode z = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "Z");
		ModelNode w = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "W");
		for (String name : List.of("x1", "x2", "x3", "z1", "z2", "w1", "w2", "w3")) {
			ModelNode indicator = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, name);
			indicator.setStyleName(name);
			boolean reflective = name.startsWith("w");
			Connection link = reflective ? connect(model, w, indicator) : connect(model, indicator, name.startsWith("x") ? x : z);
			if (name.endsWith("1"))
				link.setTopConnection(ConfigValue.ofNumber(1d));
			if (reflective)
				connect(model, add(model, ModelElementType.CBSEM_ERROR_TERM, "e" + name), indicator);
		}
		for (ModelNode construct : List.of(x, z, w)) {
			ModelNode disturbance = add(model, ModelElementType.CBSEM_ERROR_TERM, "e" + construct.getName());
			if (construct != w)
				disturbance.setTopConnection(ConfigValue.ofNumber(0d));
			connect(model, disturbance, construct);
		}
		Connection path = connect(model, x, w);
		connect(model, z, w);
		new ToggleActionHistory(model).execute(model.getEditorType().behavior().createConnectorItems(z, path, EditorTool.CONNECTION));
		ReportModel report = calculate(AlgorithmType.CBSEM_BASIC, model);

		Triple<?, ?, ?> fit = modelFit(report);
		// rows: chi-square, parameters, observations, degrees of freedom
		assertEquals(28.0, ((Number) fit.getValue(1, 0)).doubleValue(), 0.0);
		assertEquals(77.0, ((Number) fit.getValue(3, 0)).doubleValue(), 0.0);
		assertEquals(107.382, ((Number) fit.getValue(0, 0)).doubleValue(), 1e-2);
		Triple<?, ?, ?> paths = tables(report, Translation.ReportCommons_path_coefficients).get(0);
		int term = paths.getRowNames().indexOf("Z x X -> W");
		assertEquals(0.1749, ((Number) paths.getValue(term, 0)).doubleValue(), 2e-3);
		assertEquals(0.0641, ((Number) paths.getValue(term, 1)).doubleValue(), 1e-3);
		Triple<?, ?, ?> weights = tables(report, Translation.CbsemBasicAlgorithm_indicator_weights).get(0);
		Function<String, Double> weight = link -> ((Number) weights.getValue(weights.getRowNames().indexOf(link), 0)).doubleValue();
		assertEquals(0.6369, weight.apply("z2 -> Z"), 2e-3);
		assertEquals(1.0, weight.apply("z1 x x1 -> Z x X"), 0.0);
		assertEquals(0.8804, weight.apply("z1 x x2 -> Z x X"), 5e-3);
	}

	/**
	 * X formed by the causal indicators x1..x3 (x1's weight fixed at 1, X's disturbance at 0), X ->
	 * W, W measured by w1..w3 (w1's loading fixed at 1), and a correlation drawn from the causal
	 * indicator named first to the other.
	 */
	private static Connection causalIndicatorsCorrelated(ModelDocument model, String from, String to) {
		ModelNode x = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "X");
		ModelNode w = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "W");
		Map<String, ModelNode> indicators = new HashMap<>();
		for (String name : List.of("x1", "x2", "x3")) {
			ModelNode indicator = add(model, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, name);
			indicator.setStyleName(name);
			indicators.put(name, indicator);
			Connection weight = connect(model, indicator, x);
			if (name.equals("x1"))
				weight.setTopConnection(ConfigValue.ofNumber(1d));
		}
		indicator(model, w, "w1").setTopConnection(ConfigValue.ofNumber(1d));
		indicator(model, w, "w2");
		indicator(model, w, "w3");
		ModelNode eX = add(model, ModelElementType.CBSEM_ERROR_TERM, "eX");
		eX.setTopConnection(ConfigValue.ofNumber(0d));
		connect(model, eX, x);
		connect(model, add(model, ModelElementType.CBSEM_ERROR_TERM, "eW"), w);
		connect(model, x, w);
		Connection correlation = ConnectionFactory.createConnection(indicators.get(from), indicators.get(to), model,
				EditorTool.CBSEM_CORRELATION_CONNECTION);
		model.addGroup(correlation);
		return correlation;
	}

	/**
	 * The covariance fixed at .1 on the correlation drawn between the causal indicators x1 and x2 is
	 * their estimated covariance (free, it is estimated at about .064).
	 */
	@Test
	void cbsemCovarianceFixedBetweenCausalIndicators() throws Exception {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		Connection correlation = causalIndicatorsCorrelated(model, "x1", "x2");
		correlation.setTopConnection(ConfigValue.ofNumber(0.1));
		ReportModel report = calculate(AlgorithmType.CBSEM_BASIC, model);

		Map<UUID, Double> covariances = report.getCharts().stream().filter(c -> "CBSEM_COVARIANCE_MV".equals(c.getId()))
				.findFirst().orElseThrow().getDatas().stream()
				.collect(Collectors.toMap(Decoration.DecorationData::getNodeOrConnectionId, d -> d.getPrimaryValues()[0]));
		assertEquals(0.1, covariances.get(ChartFactory.connectionId(correlation.getSource().getId(), correlation.getTarget().getId())), 1e-9);
	}

	/**
	 * The start value given on the correlation drawn between the causal indicators x2 and x1 is among
	 * the start values of the estimation (their covariance would start at 0).
	 */
	@Test
	void cbsemStartValueOfACorrelationBetweenCausalIndicators() throws Exception {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		causalIndicatorsCorrelated(model, "x2", "x1").setBottomConnection(ConfigValue.ofNumber(0.123));
		ModelInfo info = modelInfo(AlgorithmType.CBSEM_BASIC, model);
		SemAlgorithm data = (SemAlgorithm) new ResultsCalculator(info, ProgressReporter.noOp()).calculate().get(0).getModel();
		CbsemBasicAlgorithmSettings settings = info.getSettings().getCbsemBasicAlgorithmSettings();
		CalculationInput input = new CalculationInputBuilder(data, Weighting.defaultInstance, settings.getMeanStructureStrategy(),
				settings.isImplyLatentVariableCorrelations(), settings.isImplyCausalIndicatorVarianceOfOne(),
				settings.isImplyCausalIndicatorCorrelationsPerConstruct()).build();

		double[] start = com.solrirel.cbsem.core.core.core.ApplicationMain2.getStartValues(settings.getStartingValueStrategy(), input, true);
		assertTrue(Arrays.stream(start).anyMatch(value -> value == 0.123), Arrays.toString(start));
	}

	/**
	 * A confirmatory factor analysis: F1 <-> F2 drawn with the correlation tool, no path; F1's
	 * variance and F2's first loading fixed at 1. The numbers are those of an independent ML fit
	 * (numpy/scipy).
	 */
	@Test
	void cbsemFactorsJoinedOnlyByACorrelationHaveTheirVariances() throws Exception {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode f1 = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "F1");
		ModelNode f2 = add(model, ModelElementType.CBSEM_LATENT_VARIABLE, "F2");
		for (String name : List.of("a1", "a2", "a3", "b1", "b2", "b3")) {
			Connection loading = indicator(model, name.startsWith("a") ? f1 : f2, name);
			if (name.equals("b1"))
				loading.setTopConnection(ConfigValue.ofNumber(1d));
		}
		f1.setTopConnection(ConfigValue.ofNumber(1d));
		model.addGroup(ConnectionFactory.createConnection(f1, f2, model, EditorTool.CBSEM_CORRELATION_CONNECTION));
		ReportModel report = calculate(AlgorithmType.CBSEM_BASIC, model);

		Triple<?, ?, ?> fit = modelFit(report);
		assertEquals(13.0, ((Number) fit.getValue(1, 0)).doubleValue(), 0.0);
		assertEquals(8.0, ((Number) fit.getValue(3, 0)).doubleValue(), 0.0);
		assertEquals(5.2661, ((Number) fit.getValue(0, 0)).doubleValue(), 1e-3);
		assertEquals(0.5901, chartValues(report, "CBSEM_CORRELATIONS_LV").get(1), 1e-3);
	}

	/**
	 * F1 -> F2, F1's variance fixed at 1 (its dialog offers it to a construct that no path points
	 * into), its loadings free and b1's fixed at 1. The numbers are those of an independent ML fit
	 * (numpy/scipy).
	 */
	@Test
	void cbsemVarianceFixedOnAConstructThatNoPathPointsInto() throws Exception {
		ModelDocument model = model(SemModelType.CBSEM);
		model.getVariables().get(0).setTopConnection(ConfigValue.ofNumber(1d));
		model.getGroups().stream().filter(c -> "b1".equals(c.getTarget().getName()) && c.getSource().getName().equals("F2"))
				.findFirst().orElseThrow().setTopConnection(ConfigValue.ofNumber(1d));
		ReportModel report = calculate(AlgorithmType.CBSEM_BASIC, model);

		Triple<?, ?, ?> fit = modelFit(report);
		assertEquals(13.0, ((Number) fit.getValue(1, 0)).doubleValue(), 0.0);
		assertEquals(8.0, ((Number) fit.getValue(3, 0)).doubleValue(), 0.0);
		Triple<?, ?, ?> loadings = tables(report, Translation.CbsemBasicAlgorithm_factor_loadings).get(0);
		int a1 = loadings.getRowNames().indexOf("a1 <- F1");
		assertEquals(0.6631, ((Number) loadings.getValue(a1, 0)).doubleValue(), 1e-3);
		assertEquals(0.0593, ((Number) loadings.getValue(a1, 1)).doubleValue(), 1e-4);
		Triple<?, ?, ?> paths = tables(report, Translation.ReportCommons_path_coefficients).get(0);
		assertEquals(0.4953, ((Number) paths.getValue(0, 0)).doubleValue(), 1e-3);
		assertEquals(0.0732, ((Number) paths.getValue(0, 1)).doubleValue(), 1e-4);
	}

	/**
	 * F1 -> F2, a1 and b1 fixed at 1, a2 at .8, and b2 and b3 given the label "a" in their
	 * constraint: the standard errors of the shared loading and of the path are those of an
	 * independent ML fit (numpy/scipy: observed information of the ML discrepancy times n / 2).
	 */
	@Test
	void cbsemStandardErrorOfALoadingSharedByALabel() throws Exception {
		ModelDocument model = model(SemModelType.CBSEM);
		Map<String, ConfigValue> constraints = Map.of("a1", ConfigValue.ofNumber(1d), "a2", ConfigValue.ofNumber(0.8),
				"b1", ConfigValue.ofNumber(1d), "b2", ConfigValue.ofText("a"), "b3", ConfigValue.ofText("a"));
		model.getGroups().stream().filter(c -> c.getSource().getName().startsWith("F") && constraints.containsKey(c.getTarget().getName()))
				.forEach(c -> c.setTopConnection(constraints.get(c.getTarget().getName())));
		ReportModel report = calculate(AlgorithmType.CBSEM_BASIC, model);
		Triple<?, ?, ?> loadings = tables(report, Translation.CbsemBasicAlgorithm_factor_loadings).get(0);
		assertEquals(0.0661, ((Number) loadings.getValue(loadings.getRowNames().indexOf("b2 <- F2"), 1)).doubleValue(), 1e-4);
		assertEquals(0.0960, ((Number) tables(report, Translation.ReportCommons_path_coefficients).get(0).getValue(0, 1)).doubleValue(), 1e-4);
	}

	@Test
	void cbsemBootstrapping() throws Exception {
		ReportModel report = calculate(AlgorithmType.CBSEM_BOOTSTRAPPING);
		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
		// the one path F1 -> F2 (0.6 on 150 cases) is significant in the p values drawn on the model
		List<Double> pValues = chartValues(report, "CBSEM_BOOTSTRAPPING_P_VALUES_STAND");
		assertEquals(1, pValues.size());
		assertTrue(pValues.get(0) < 0.01, "p " + pValues);
		// the standardized and unstandardized t values drawn are those of their tables
		assertEquals(((Number) tables(report, Translation.CbsemBasicAlgorithm_path_coefficients_stand).get(0).getValue(0, 3)).doubleValue(),
				chartValues(report, "CBSEM_BOOTSTRAPPING_T_VALUES_STAND").get(0), 1e-12);
		assertEquals(((Number) tables(report, Translation.ReportCommons_path_coefficients).get(0).getValue(0, 3)).doubleValue(),
				chartValues(report, "CBSEM_BOOTSTRAPPING_T_VALUES_UNST").get(0), 1e-12);
		// the six loadings, each far from 0, have (very small) p values drawn on the model
		List<Double> outer = chartValues(report, "CBSEM_BOOTSTRAPPING_OUTER_MODEL_P_VALUES_UNST");
		assertEquals(6, outer.size());
		assertTrue(outer.stream().allMatch(p -> p < 0.01), "p " + outer);
	}

	@Test
	void aLoadingFixedAtOneHasNoBootstrappedTValue() throws Exception {
		ModelDocument model = model(SemModelType.CBSEM);
		// as the editor fixes a construct's first loading
		model.getGroups().stream().filter(c -> "a1".equals(c.getTarget().getName())).filter(c -> c.getSource().getName().equals("F1"))
				.findFirst().orElseThrow().setTopConnection(com.solrirel.api.model.ConfigValue.ofNumber(1d));
		ReportModel report = calculate(AlgorithmType.CBSEM_BOOTSTRAPPING, model);
		// the fixed loading does not vary over the samples: no t value (NaN, left out of the model), not Infinity
		List<Double> tValues = chartValues(report, "CBSEM_BOOTSTRAPPING_OUTER_MODEL_T_VALUES_UNST");
		assertEquals(5, tValues.size(), tValues.toString());
		assertTrue(tValues.stream().allMatch(Double::isFinite), tValues.toString());
	}

	@Test
	void cbsemPca() throws Exception {
		ReportModel report = calculate(AlgorithmType.CBSEM_PCA);
		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
	}

	@Test
	void gscaBasic() throws Exception {
		ReportModel report = calculate(AlgorithmType.GSCA_BASIC);
		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
		// composites of three indicators each: the path is a little below the factors' 0.6
		List<Double> paths = chartValues(report, "PLS_PATH_COEFFICIENTS");
		assertEquals(1, paths.size());
		assertTrue(paths.get(0) > 0.4 && paths.get(0) < 0.6, "path " + paths);
		// no construct has a total effect on itself
		Triple<?, ?, ?> totals = tables(report, Translation.ReportCommons_total_effects).get(0);
		for (int i = 0; i < totals.rows(); i++)
			assertEquals(0.0, ((Number) totals.getValue(i, i)).doubleValue(), 0.0);
	}

	/**
	 * A quadratic effect, a Gaussian copula and a moderation by F3, each placed on F1 -> F2 with its
	 * editor tool: each term has its path to F2.
	 */
	@Test
	void gscaTermsOfAQuadraticEffectACopulaAndAModerationHaveTheirPaths() throws Exception {
		ModelDocument model = model(SemModelType.GSCA);
		Connection path = model.getGroups().stream()
				.filter(c -> c.getModelType() == ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV).findFirst().orElseThrow();
		ModelNode f3 = add(model, ModelElementType.GSCA_LATENT_VARIABLE, "F3");
		for (String name : List.of("c1", "c2", "c3")) {
			ModelNode indicator = add(model, ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE, name);
			indicator.setStyleName(name);
			connect(model, f3, indicator);
		}
		new QuadraticEffectStep().createElement(model, path, new Point2D(0, 0), "").activate();
		new GaussianCopulaStep().createElement(model, path, new Point2D(0, 0), "").activate();
		new GscaModelFactory().createConnectorItems(f3, path, EditorTool.CONNECTION).activate();
		// as the editor opens the model on its data file
		model.bindSettings(dataFile.getSettings().getValidIndicators().stream()
				.collect(Collectors.toMap(IndicatorDetails::getName, Function.identity())));
		model.refreshAll(true);
		assertTrue(model.isValid());

		List<String> paths = tables(calculate(AlgorithmType.GSCA_BASIC, model), Translation.ReportCommons_path_coefficients)
				.get(1).getRowNames().stream().map(String::valueOf).toList();
		assertTrue(paths.containsAll(List.of("QE (F1) -> F2", "GC (F1 -> F2) -> F2", "F3 x F1 -> F2")), "paths " + paths);
	}

	@Test
	void gscaBootstrapping() throws Exception {
		ReportModel report = calculate(AlgorithmType.GSCA_BOOTSTRAPPING);
		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
		// the one path F1 -> F2 has a large t value drawn on the model
		List<Double> tValues = chartValues(report, "BOOTSTRAPPING_T_VALUES");
		assertEquals(1, tValues.size());
		assertTrue(tValues.get(0) > 2.58, "t " + tValues);
	}
}
