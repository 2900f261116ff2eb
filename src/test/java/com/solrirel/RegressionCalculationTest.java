/*
 * Runs the regression, logistic regression, NCA and PROCESS calculations end to end through the
 * program's own classes, and checks the estimates against independent least squares fits from
 * Commons Math on the same CSV. One @BeforeAll builds the state every test shares: the toolkit,
 * the licence registry, the texts, an 80-case seeded CSV imported into a workspace project with
 * its scales set, and two model files. Helpers draw models through ConnectionFactory and bind them
 * to the data file's indicators. process runs a CalculationTask and returns the complete-data
 * report, tables finds report tables by section title, and dataColumn rereads the raw CSV for the
 * expected values.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Point2D;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.solrirel.licensing.actions.ToggleActionHistory;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.licensing8.GaussianCopulaStep;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ResultsCalculator;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.calculation.task.AlgorithmDialog;
import com.solrirel.calculation.task.CalculationTask;
import com.solrirel.api.model.SemModelType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ApplicationMain2;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ProgressListener;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.SeedGenerator;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license4.Language;
import com.solrirel.license4.ReportSession;
import com.solrirel.integrity8.AppEntry;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.DataModel;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Calculate > algorithm for the regression, NCA and PROCESS models, as the program runs it: a data
 * file imported into a project, a drawn model open in the model editor, the algorithm dialog, the
 * calculation task with the dialog's settings (data reading, the model factory, the algorithm) and
 * the report built from the result, which opens in the report viewer.
 */
class RegressionCalculationTest {

	/**
	 * JUnit creates this directory once for the class because the field is static; data.csv and
	 * the workspace live here, and dataColumn rereads the CSV from it.
	 */
	@TempDir
	static File dir;

	/**
	 * The imported data file; its settings, with the scales set in project(), are what bound and
	 * every ModelInfo read.
	 */
	private static AppSettingsProvider dataFile;
	/**
	 * Owner document for the regression runs that do not save their own model file; it holds only
	 * "<model/>", and each test draws the model itself.
	 */
	private static ProjectDocument regressionFile;
	/**
	 * Owner document passed by process(...) for every PROCESS run.
	 */
	private static ProjectDocument processFile;
	/**
	 * The "Study" workspace; the parameterized test saves its model files here too.
	 */
	private static Workspace project;

	/**
	 * Runs once before all tests; its steps must keep this order because the tests use the
	 * toolkit, texts, data file and model files it leaves behind.
	 */
	@BeforeAll
	static void project() throws Exception {
		// Each run gets a fresh temporary home directory through this system property.
		System.setProperty("homeDirectory", Files.createTempDirectory("solrirel-home").toString());
		// The FX toolkit must be running before any onFxThread call or the main window.
		FxTestSupport.startToolkit();
		// behind the licence check: the test's registry allows the features
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
		// the texts, as the program loads them at start
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
		// The remaining message and label tables are loaded in English as well.
		com.solrirel.integrity5.Algorithm.init(Language.ENGLISH);
		com.solrirel.integrity5.MiscItem.init(Language.ENGLISH);
		com.solrirel.integrity5.ImportError.loadMessages(Language.ENGLISH);
		com.solrirel.integrity5.Parameter.loadLabels(Language.ENGLISH);
		com.solrirel.integrity5.ErrorCode.loadLabels(Language.ENGLISH);

		// the main window, which shows the report viewer
		onFxThread(() -> {
			// onFxThread returns the lambda's value, so lambdas that only act return null.
			FxTestSupport.showMainWindow();
			return null;
		});

		// 80 cases: y = 2 + x1 - 0.5 x2 + noise, yb = 1 when y lies above 2, m mediates x1 -> y, w a
		// case weight of 1 to 3; every value lies in 0..10 (the scale NCA takes its scope from)
		StringBuilder csv = new StringBuilder("x1,x2,m,y,yb,w\n");
		// Seed 5 makes every run write the same data; the tests still never hard-code numbers and
		// compare only against fits on this file.
		Random random = new Random(5);
		for (int i = 0; i < 80; i++) {
			// x1 lies in [2, 4) and x2 in [1, 3).
			double x1 = 2 + 2 * random.nextDouble(), x2 = 1 + 2 * random.nextDouble();
			// m depends on x1, so it lies in [2.2, 4.4), which gives the mediation model a real X
			// -> M path.
			double m = 1 + 0.6 * x1 + random.nextDouble();
			// y also carries 0.3 m, and its Gaussian noise has a standard deviation of 0.5.
			double y = 2 + x1 - 0.5 * x2 + 0.3 * m + random.nextGaussian() * 0.5;
			// Locale.ROOT keeps the decimal point, so commas only separate fields. yb is 1 for y
			// above 4.5. The weight is 3 for x1 above 3.5, 2 above 2.8 and otherwise 1, so x1 =
			// 3.0 gives 2. Values are rounded to four decimals, and both the import and dataColumn
			// read these rounded values.
			csv.append(String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f,%d,%d%n", x1, x2, m, y, y > 4.5 ? 1 : 0,
					x1 > 3.5 ? 3 : x1 > 2.8 ? 2 : 1));
		}
		File file = new File(dir, "data.csv");
		Files.writeString(file.toPath(), csv);
		// The source gets empty properties; load() comes before read() below.
		CsvTableSource source = new CsvTableSource(file, new SimpleObjectProperty<>(), new SimpleObjectProperty<>(),
				new SimpleObjectProperty<>(), new SimpleStringProperty(""), new SimpleObjectProperty<>());
		source.load();
		// The workspace folder sits under the temporary directory.
		project = new RootWorkspace(new File(dir, "workspace")).createWorkspace("Study");
		// The import stores the read table in the project as "data.txt".
		ApplicationMain2 task = new ApplicationMain2(source.read(new ProgressListener.NoOpProgressListener()), null, null,
				project, "data.txt");
		// run() is called on this thread before get() reads the imported data file.
		task.run();
		dataFile = task.get();
		// the scales as the data file view sets them (NCA takes its scope from them)
		AppSettings dataSettings = dataFile.getSettings();
		// Every column gets a metric 0..10 scale except yb, which is binary 0..1; NCA takes its
		// scope from these bounds.
		for (IndicatorDetails indicator : dataSettings.getIndicators())
			indicator.setScaleInformation(indicator.getName().equals("yb") ? new ScaleInformation(ScaleType.BINARY, 0.0, 1.0)
					: new ScaleInformation(ScaleType.METRIC, 0.0, 10.0));
		// The changed settings are set back on the data file, so later getSettings calls see the
		// scales.
		dataFile.setSettings(dataSettings);
		// Both file names take the extension of their editor type.
		String regression = "regression." + SemModelType.MULTIPLE_REGRESSION.getFileExtension();
		String process = "process." + SemModelType.PROCESS.getFileExtension();
		// Each model file starts as a bare "<model/>" element.
		project.addStream(regression, new ByteArrayInputStream("<model/>".getBytes()));
		project.addStream(process, new ByteArrayInputStream("<model/>".getBytes()));
		regressionFile = project.getDocument(regression);
		processFile = project.getDocument(process);
	}

	/** As the model editor does with the model's data file: each variable takes its column's settings. */
	private static ModelDocument bound(ModelDocument model) {
		// Indicators are keyed by name; Collectors.toMap throws IllegalStateException if two valid
		// indicators share a name.
		model.bindSettings(dataFile.getSettings().getValidIndicators().stream()
				.collect(Collectors.toMap(IndicatorDetails::getName, Function.identity())));
		// Refreshes the model after binding; the validity check below follows it.
		model.refreshAll(true);
		// the Calculate menu runs only a valid model
		assertTrue(model.isValid(), () -> model.getEditorType() + " model valid");
		return model;
	}

	private static ModelNode add(ModelDocument model, ModelElementType type, String name) {
		// The node is created and added but not connected; callers add the connections.
		ModelNode node = ConnectionFactory.createNode(type, model, name);
		model.addVariable(node);
		return node;
	}

	/** A variable dropped from the data file: it reads the data column of its name. */
	private static ModelNode column(ModelDocument model, ModelElementType type, String name) {
		ModelNode node = add(model, type, name);
		// The name given here must match a CSV header, because the node reads that column.
		node.setStyleName(name);
		return node;
	}

	/** A PROCESS construct of the type, measured by its one indicator, the data column of that name. */
	private static ModelNode measured(ModelDocument model, ModelElementType type, String name, String column) {
		ModelNode node = add(model, type, name);
		// The construct and its indicator are named separately; for example, construct X is
		// measured by the manifest variable x1.
		model.addGroup(ConnectionFactory.createConnection(node, column(model, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, column), model));
		return node;
	}

	/** As the regression editor draws it: the dependent variable with its intercept, the independents. */
	private static ModelDocument regression(String dependent) {
		// The dependent is "y", or "yb" for the logistic run. The intercept and x1, x2 all point
		// to it, so the fit has a constant and two slopes.
		ModelDocument model = ConnectionFactory.createContext(SemModelType.MULTIPLE_REGRESSION);
		ModelNode y = column(model, ModelElementType.REGRESSION_DEPENDENT_VARIABLE, dependent);
		ModelNode intercept = add(model, ModelElementType.REGRESSION_INTERCEPT, "Intercept");
		model.addGroup(ConnectionFactory.createConnection(intercept, y, model));
		for (String name : List.of("x1", "x2"))
			model.addGroup(ConnectionFactory.createConnection(column(model, ModelElementType.REGRESSION_INDEPENDENT_VARIABLE, name), y, model));
		return bound(model);
	}

	/** X -> M -> Y and X -> Y, each construct measured by its one indicator. */
	private static ModelDocument mediation() {
		// Constructs X, M and Y are measured by x1, m and y.
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PROCESS);
		ModelNode x = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "X", "x1");
		ModelNode m = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "M", "m");
		ModelNode y = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "Y", "y");
		model.addGroup(ConnectionFactory.createConnection(x, m, model));
		model.addGroup(ConnectionFactory.createConnection(m, y, model));
		model.addGroup(ConnectionFactory.createConnection(x, y, model));
		return bound(model);
	}

	/** Runs PROCESS on the model with the settings, as the calculation task does; the report of the whole data. */
	private static ReportModel process(ModelDocument model, ModelFileSettings settings) throws Exception {
		// PROCESS without resampling; the bootstrapping test calls the three-argument form.
		return process(AlgorithmType.PROCESS, model, settings);
	}

	private static ReportModel process(AlgorithmType algorithm, ModelDocument model, ModelFileSettings settings) throws Exception {
		// One SeedGenerator per SeedType, built from the enum constant. processFile is the owner,
		// the model is named "model", and the trailing list is empty.
		ModelInfo info = new ModelInfo(algorithm, model,
				Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
				processFile, settings, "model", dataFile, dataFile.getSettings(), List.of());
		CalculationTask task = new CalculationTask(info);
		// run() executes the task before get() returns the reports, keyed by translated name.
		task.run();
		Map<String, ReportModel> reports = task.get();
		// A null map means the calculation failed; the adapter's messages then explain why.
		assertNotNull(reports, () -> info.getAdapter().getMessages().toString());
		// The "complete" key selects the report on the whole data.
		return reports.get(Translation.common_complete.translation());
	}

	/** The tables of the report's result section of the title. */
	private static List<Triple> tables(ReportModel report, LocalizedMessage title) {
		// Sections are matched by identity with the title message. orElseThrow throws
		// NoSuchElementException when no FINAL section has that parent.
		return report.getItems(ReportType.FINAL).stream().filter(section -> section.getParent() == title)
				.findFirst().orElseThrow().listTables();
	}

	/** The data column of the name, as the test wrote it. */
	private static double[] dataColumn(String name) throws Exception {
		// Rereads the file the test wrote, so the values match the imported ones to the same four
		// decimals.
		List<String> lines = Files.readAllLines(new File(dir, "data.csv").toPath());
		// indexOf gives -1 for an unknown header, which would fail below with an index error.
		int column = List.of(lines.get(0).split(",")).indexOf(name);
		// Skips the header line and parses the named field of each row.
		return lines.stream().skip(1).mapToDouble(line -> Double.parseDouble(line.split(",")[column])).toArray();
	}

	/** The least squares coefficients of y on the given columns, the constant first. */
	private static double[] ordinaryLeastSquares(double[] y, double[]... columns) {
		// Transposes the columns into an n × k design matrix, one row per case.
		double[][] x = new double[y.length][columns.length];
		for (int i = 0; i < y.length; i++)
			for (int j = 0; j < columns.length; j++)
				x[i][j] = columns[j][i];
		// With the default intercept on, the result has k + 1 entries, the constant first. Two
		// columns give [b0, b1, b2].
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		ols.newSampleData(y, x);
		return ols.estimateRegressionParameters();
	}

	/**
	 * Checks a moderation: the effect of X on Y depends on W, fitted as y on x1, x2 and x1·x2.
	 */
	@Test
	void aModeratorDrawnOnAPathGivesTheConditionalEffectsOfTheInteraction() throws Exception {
		// X -> Y, and W (x2) drawn onto the path X -> Y as the editor draws a moderation
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PROCESS);
		ModelNode x = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "X", "x1");
		ModelNode w = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "W", "x2");
		ModelNode y = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "Y", "y");
		Connection path = ConnectionFactory.createConnection(x, y, model);
		model.addGroup(path);
		// Executes the connector items through the action history, the same way the editor
		// attaches W to the existing path.
		new ToggleActionHistory(model).execute(model.getEditorType().behavior().createConnectorItems(w, path, EditorTool.CONNECTION));

		// The first table of the conditional direct effects section, from a run with default
		// settings.
		Triple<?, ?, ?> conditional = tables(process(bound(model), new ModelFileSettings()), Translation.ProcessAlgorithm_conditional_direct_effects).get(0);

		double[] x1 = dataColumn("x1"), x2 = dataColumn("x2"), product = new double[x1.length];
		for (int i = 0; i < x1.length; i++)
			product[i] = x1[i] * x2[i];
		// b = [b0, bX, bW, bXW]. The effect of X at a given W is bX + bXW·W.
		double[] b = ordinaryLeastSquares(dataColumn("y"), x1, x2, product);
		// Commons Math's default StandardDeviation is bias corrected (divisor n - 1).
		double sd = new org.apache.commons.math3.stat.descriptive.moment.StandardDeviation().evaluate(x2);
		// the effect of X at the mean of W and one standard deviation above it
		double atMean = ((Number) conditional.getValue(1, 0)).doubleValue();
		assertEquals(b[1] + b[3] * new org.apache.commons.math3.stat.descriptive.moment.Mean().evaluate(x2), atMean, 1e-6);
		// The two rows differ by bXW·(mean + sd) - bXW·mean = bXW·sd.
		assertEquals(b[3] * sd, ((Number) conditional.getValue(2, 0)).doubleValue() - atMean, 1e-6);
	}

	@Test
	void aConsideredControlVariableIsEnteredOnceAsAControl() throws Exception {
		// X -> Y with the control variable C (x2) pointing to Y
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PROCESS);
		ModelNode x = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "X", "x1");
		ModelNode y = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "Y", "y");
		ModelNode c = measured(model, ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE, "C", "x2");
		model.addGroup(ConnectionFactory.createConnection(x, y, model));
		model.addGroup(ConnectionFactory.createConnection(c, y, model));
		ModelFileSettings settings = new ModelFileSettings();
		// With this setting on, C must appear as a control and not as a focal predictor.
		settings.getProcessAlgorithmSettings().setConsiderControlVariables(true);

		List<Triple> paths = tables(process(bound(model), settings), Translation.ReportCommons_path_coefficients);

		// b = [b0, bx1, bx2]. Both are fitted in one regression, so the X coefficient is already
		// adjusted for C.
		double[] b = ordinaryLeastSquares(dataColumn("y"), dataColumn("x1"), dataColumn("x2"));
		// the focal path X -> Y alone, the control C in the control variables table
		Triple<?, ?, ?> focal = paths.get(0);
		// Finds the control variables table by identity with its title message.
		Triple<?, ?, ?> controls = paths.stream().filter(table -> table.getTitle() == Translation.ProcessAlgorithm_control_variables)
				.findFirst().orElseThrow();
		assertEquals(List.of("X", "Y"), focal.getRowNames());
		assertEquals(b[1], ((Number) focal.getValue(0, 1)).doubleValue(), 1e-6);
		assertEquals(List.of("C"), controls.getRowNames());
		assertEquals(b[2], ((Number) controls.getValue(0, 1)).doubleValue(), 1e-6);
	}

	@Test
	void bootstrappingLabelsTheControlVariablesRowsAsTheirEffects() throws Exception {
		// X -> M -> Y with the control variable C (x2) pointing to M and Y
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PROCESS);
		ModelNode x = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "X", "x1");
		ModelNode m = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "M", "m");
		ModelNode y = measured(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, "Y", "y");
		ModelNode c = measured(model, ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE, "C", "x2");
		for (ModelNode[] path : new ModelNode[][] { { x, m }, { m, y }, { x, y }, { c, m }, { c, y } })
			model.addGroup(ConnectionFactory.createConnection(path[0], path[1], model));
		ModelFileSettings settings = new ModelFileSettings();
		settings.getProcessAlgorithmSettings().setConsiderControlVariables(true);
		// 50 resamples keep the run short, since only row labels are checked.
		settings.getProcessBootstrappingAlgorithmSettings().setSamples(50);

		ReportModel report = process(AlgorithmType.PROCESS_BOOTSTRAPPING, bound(model), settings);

		// Gathers the row name of every table in every report type, so a label anywhere in the
		// report counts.
		List<String> rows = Arrays.stream(ReportType.values()).flatMap(type -> report.getItems(type).stream())
				.flatMap(section -> section.getItems().stream()).filter(Triple.class::isInstance)
				.flatMap(table -> ((Triple<?, ?, ?>) table).getRowNames().stream()).map(String::valueOf).toList();
		// Control effects must be labelled in the path direction "C -> M" and "C -> Y", with no
		// row starting "C <-".
		assertTrue(rows.containsAll(List.of("C -> M", "C -> Y")), rows.toString());
		assertFalse(rows.stream().anyMatch(row -> row.startsWith("C <-")), rows.toString());
	}

	@Test
	void aWeightingColumnCountsEachRegressionCaseAsOftenAsItsWeight() throws Exception {
		ModelDocument model = regression("y");
		ModelInfo info = new ModelInfo(AlgorithmType.MULTIPLE_REGRESSION, model,
				Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
				regressionFile, new ModelFileSettings(), "model", dataFile, dataFile.getSettings(), List.of());
		// the weighting column chosen on the algorithm dialog's data page
		ModelFileSettings settings = onFxThread(() -> new AlgorithmDialog(info, AlgorithmType.MULTIPLE_REGRESSION)).getSettings();
		settings.getDataSettings().setWeightingVector("w");
		// The settings go to both the options and the info, so data reading and estimation use the
		// same weighting column.
		info.getOptions().setSettings(settings);
		info.setSettings(settings);
		// Data reading and the model factory run through ResultsCalculator; the first entry's data
		// model feeds the estimator.
		DataModel data = new ResultsCalculator(info, ProgressReporter.noOp()).calculate().get(0).getModel();
		// The estimator is built directly from the prepared algorithm, which skips the report and
		// exposes the coefficients.
		AppEntry result = (AppEntry) ((AbstractAlgorithm) AlgorithmType.MULTIPLE_REGRESSION.prepareAlgorithm())
				.createStageEstimator(data, settings, ProgressReporter.noOp());

		// ordinary least squares on the data with each case written as often as its weight
		double[] w = dataColumn("w"), x1 = dataColumn("x1"), x2 = dataColumn("x2"), y = dataColumn("y");
		// Case indices, each repeated as often as its integer weight; weights [3, 1] give [0, 0,
		// 0, 1].
		int[] repeated = java.util.stream.IntStream.range(0, w.length).flatMap(i -> java.util.stream.IntStream.range(0, (int) w[i]).map(k -> i)).toArray();
		Function<double[], double[]> repeat = column -> Arrays.stream(repeated).mapToDouble(i -> column[i]).toArray();
		// With integer weights, weighted least squares equals ordinary least squares on the
		// repeated rows.
		assertArrayEquals(ordinaryLeastSquares(repeat.apply(y), repeat.apply(x1), repeat.apply(x2)),
				result.unstandardizedCoefficients().values(), 1e-9);
		// The observation count is the sum of the weights, not 80.
		assertEquals(repeated.length, result.getObservationCount());
	}

	@Test
	void aCopulaOnAPathEntersTheRegressionAsARegressor() throws Exception {
		ModelDocument model = regression("y");
		// The x1 -> y path is found by its source's name.
		Connection x1y = model.getGroups().stream().filter(c -> c.getSource().getName().equals("x1")).findFirst().orElseThrow();
		// Places a Gaussian copula on that path at the origin and activates it; the model is
		// refreshed afterwards.
		new GaussianCopulaStep().createElement(model, x1y, new Point2D(0, 0), "").activate();
		model.refreshAll(true);
		ModelInfo info = new ModelInfo(AlgorithmType.MULTIPLE_REGRESSION, model,
				Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
				regressionFile, new ModelFileSettings(), "model", dataFile, dataFile.getSettings(), List.of());
		DataModel data = new ResultsCalculator(info, ProgressReporter.noOp()).calculate().get(0).getModel();
		AppEntry result = (AppEntry) ((AbstractAlgorithm) AlgorithmType.MULTIPLE_REGRESSION.prepareAlgorithm())
				.createStageEstimator(data, info.getSettings(), ProgressReporter.noOp());

		// the copula term: the normal quantile of each x1's rank over n + 1
		double[] x1 = dataColumn("x1"), sorted = x1.clone();
		Arrays.sort(sorted);
		// The zero-based rank r maps to the standard normal quantile of (r + 1) / 81, so the
		// smallest of the 80 values gets the quantile of 1/81.
		double[] copula = Arrays.stream(x1).map(v -> new NormalDistribution()
				.inverseCumulativeProbability((Arrays.binarySearch(sorted, v) + 1.0) / (x1.length + 1))).toArray();
		// Expected coefficients: constant, x1, x2, then the copula term.
		assertArrayEquals(ordinaryLeastSquares(dataColumn("y"), x1, dataColumn("x2"), copula),
				result.unstandardizedCoefficients().values(), 1e-9);
		// Index 3 is the copula regressor, named after its path.
		assertEquals("GC (x1 -> y)", result.unstandardizedCoefficients().getRowKeys().get(3));
	}

	@ParameterizedTest
	@EnumSource(value = AlgorithmType.class, names = { "PROCESS", "PROCESS_BOOTSTRAPPING", "MULTIPLE_REGRESSION",
			"MULTIPLE_REGRESSION_BOOTSTRAPPING", "LOGISTIC_REGRESSION", "NECESSARY_CONDITION_ANALYSIS",
			"NECESSARY_CONDITION_ANALYSIS_PERMUTATION" })
	void theCalculationRunsFromTheDataFileToItsReport(AlgorithmType type) throws Exception {
		// PROCESS types get the mediation model; the others get the regression on y, or on the
		// binary yb for the logistic run.
		boolean process = type.getEditorType() == SemModelType.PROCESS;
		ModelDocument model = process ? mediation() : regression(type == AlgorithmType.LOGISTIC_REGRESSION ? "yb" : "y");
		Map<SeedType, SeedGenerator> seeds = Arrays.stream(SeedType.values())
				.collect(Collectors.toMap(Function.identity(), SeedGenerator::new));
		// the model file, open in the model editor
		String fileName = type.name().toLowerCase() + "." + model.getEditorType().getFileExtension();
		assertTrue(ModelFileService.getInstance().save(model, new File(project.getFile(), fileName).toPath(), true));
		// The owner must be the project item, because ModelInfo below reads it as the model's
		// document.
		model.setOwner(project.getItem(fileName));
		// Puts the model into the editor and shows the model editor, the state Calculate starts
		// from.
		onFxThread(() -> {
			ModelEditorPane.getInstance().setModel(model);
			ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
			return null;
		});
		ModelInfo info = new ModelInfo(type, model, seeds, (ProjectDocument) model.getOwner(), new ModelFileSettings(),
				"model", dataFile, dataFile.getSettings(), List.of());
		// Calculate > algorithm: the algorithm dialog builds its settings pages and finds no error
		CompletableFuture<AlgorithmDialog> opened = new CompletableFuture<>();
		// The dialog is built on the FX thread. Catching Throwable passes a constructor failure to
		// this thread instead of waiting for the timeout.
		Platform.runLater(() -> {
			try {
				opened.complete(new AlgorithmDialog(info, type));
			} catch (Throwable e) {
				opened.completeExceptionally(e);
			}
		});
		// Waits at most 60 seconds and throws TimeoutException after that.
		AlgorithmDialog dialog = opened.get(60, TimeUnit.SECONDS);
		assertFalse(dialog.hasErrors(), () -> type + " dialog errors");
		ModelFileSettings settings = dialog.getSettings();
		// the dialog's settings, with fewer resamples to keep the test short
		settings.getProcessBootstrappingAlgorithmSettings().setSamples(50);
		settings.getMultipleRegressionBootstrappingAlgorithmSettings().setSamples(50);
		settings.getNcaPermutationAlgorithmSettings().setSamples(50);
		info.setSettings(settings);

		CalculationTask task = new CalculationTask(info);
		task.run();
		Map<String, ReportModel> reports = task.get();

		assertNotNull(reports, () -> type + ": " + info.getAdapter().getMessages());
		ReportModel report = reports.get(Translation.common_complete.translation());
		// The report records which algorithm produced it.
		assertEquals(type, report.getSource());
		// the settings section first, then the algorithm's own sections
		assertFalse(report.getItems(ReportType.ALGORITHM).isEmpty());
		// Counts the sections outside ALGORITHM; there must be at least one result section.
		long results = Arrays.stream(ReportType.values()).filter(t -> t != ReportType.ALGORITHM)
				.mapToLong(t -> report.getItems(t).size()).sum();
		assertTrue(results > 0, type + " has result sections");
		// the first table of the results holds the estimates, computed from the data
		Triple<?, ?, ?> estimates = report.getItems(ReportType.FINAL).get(0).listTables().get(0);
		assertTrue(estimates.rows() > 0);
		for (int r = 0; r < estimates.rows(); r++)
			for (int c = 0; c < estimates.columns(); c++)
				if (estimates.getValue(r, c) instanceof Number value)
					assertTrue(Double.isFinite(value.doubleValue()), () -> type + " " + estimates.getRowHeader(0) + ": " + value);

		// as the dialog does after the calculation: the report opens in the report viewer
		onFxThread(() -> {
			// Hands the reports to the dialog's post-calculation step, which opens the report
			// viewer.
			AlgorithmDialog.runCalculation(info, reports, false, false);
			return null;
		});
		// Polls every 200 ms for up to 60 seconds, reading the current item on the FX thread,
		// until the viewer is shown.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end && onFxThread(() -> ReportSession.getInstance().getCurrentItem()) != ToolbarItem.REPORT_VIEWER)
			Thread.sleep(200);
		assertEquals(ToolbarItem.REPORT_VIEWER, ReportSession.getInstance().getCurrentItem());
		// The viewer must show the result of this run's algorithm.
		assertEquals(type, onFxThread(() -> ReportSession.getInstance().getShownResult().getAlgorithm()));
	}
}
