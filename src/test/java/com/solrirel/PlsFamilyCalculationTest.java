/*
 * Builds two projects with generated CSV data and PLS models once per class, runs the PLS-family
 * algorithms on them as the Calculate action does, and checks their estimates and reports against
 * values worked out separately with Commons Math or against another algorithm's estimate. The path
 * goes from modelInfo or chosen (a ModelInfo with seeds, groups and the settings of the algorithm
 * dialog), to ResultsCalculator for each combination's data model, to either an algorithm's
 * execute for a ReportModel (calculate) or createStageEstimator for the bare estimate; table picks
 * matrices out of report sections by headline. All tests share the static fields filled in
 * projectWithDataAndModel, and tests that change a shared file or add one to the Study project
 * undo it in a finally block. UI tests open AlgorithmDialog with Platform.runLater and search its
 * nodes with descendants on the FX thread.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.geometry.Point2D;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ToggleActionHistory;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import com.solrirel.analysis.pls.segmentation.fimix.FimixResults;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.floatinglicense3.ComparisonResult;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.floatinglicense2.JobLabelList;
import com.solrirel.license6.DataModel;
import com.solrirel.api.settings.MissingValueAlgorithm;
import com.solrirel.bootstrap.interval.BootstrapStatistics;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing.ui.LicenseSettings;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing8.GaussianCopulaStep;
import com.solrirel.licensing8.QuadraticEffectStep;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ResultsCalculator;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.FactorTerm;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.calculation.task.AlgorithmDialog;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ApplicationMain2;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ProgressListener;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.SeedGenerator;
import com.solrirel.core.Weighting;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license4.Language;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.model.modelfactory.ModelCombination;
import com.solrirel.ui.core.AddGroupTask;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.PostitView;
import com.solrirel.calculation.task.CalculationTask;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.LicenseStore;
import com.solrirel.integrity5.Parameter;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.FilterColumn;
import com.solrirel.licensing.OverlayPane;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.ModelEditorPane;

/**
 * The PLS-family algorithms as the Calculate menu runs them: an imported data file with two
 * groups, a model A -> B -> C, A -> C, the algorithm's default settings, the model factory's data
 * model per combination, the algorithm and its report.
 */
class PlsFamilyCalculationTest {

	/**
	 * Holds the workspace, the data files written by importData, and the PNG of the post-it test.
	 */
	@TempDir
	static Path dir;

	/**
	 * data.csv in project Study: 120 cases with groups gx and gy defined on column g.
	 */
	private static AppSettingsProvider dataFile;
	/**
	 * The A -> B -> C, A -> C model bound to dataFile, used by modelInfo's one-argument form.
	 */
	private static ModelDocument model;
	/**
	 * The four files of project Weighted, 200 cases each: with weight column w, each case repeated
	 * as often as its weight, with gaps, and the complete cases repeated.
	 */
	private static AppSettingsProvider weighted, duplicated, gaps, completeCases;
	/**
	 * The model with four indicators on A, bound to weighted; chosen runs every algorithm on it,
	 * whichever data file it is given.
	 */
	private static ModelDocument weightedModel;
	/**
	 * The Study project, where termsModel saves further models.
	 */
	private static Workspace study;

	@BeforeAll
	static void projectWithDataAndModel() throws Exception {
		// The toolkit is started before anything else, since modelInfo builds AlgorithmDialog on
		// the FX thread.
		FxTestSupport.startToolkit();
		System.setProperty("homeDirectory", Files.createTempDirectory("solrirel-home").toString());
		// the texts the program loads at start
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
		// Together with the bundle above, this loads the English texts, so the Translation values
		// compared in the tests are English; the allowing registry then keeps the licence checks
		// from blocking any algorithm.
		com.solrirel.integrity5.Algorithm.init(Language.ENGLISH);
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());

		// Nine indicator columns and the group column g last.
		StringBuilder csv = new StringBuilder("a1,a2,a3,b1,b2,b3,c1,c2,c3,g\n");
		// A fixed seed keeps the data, and so the thresholds in the tests, the same each run; the
		// same Random goes on into the second data set, whose values therefore depend on the draws
		// of this loop.
		Random random = new Random(5);
		for (int i = 0; i < 120; i++) {
			// the two groups differ in their B -> C path
			double a = random.nextGaussian();
			double b = 0.5 * a + 0.8 * random.nextGaussian();
			// Even rows get +0.8 on B -> C and odd rows -0.8, and the even rows are those with g =
			// x, so group gx has the positive path and gy the negative one.
			double c = 0.3 * a + (i % 2 == 0 ? 0.8 : -0.8) * b + 0.5 * random.nextGaussian();
			// Each indicator is 4 plus its construct score plus noise of deviation 0.5, written
			// with four decimals and a decimal point (Locale.ROOT), followed by a comma before the
			// next cell.
			for (double score : new double[] { a, a, a, b, b, b, c, c, c })
				csv.append(String.format(Locale.ROOT, "%.4f,", 4 + score + 0.5 * random.nextGaussian()));
			csv.append(i % 2 == 0 ? "x" : "y").append('\n');
		}
		// Also kept in study so termsModel can save further models into this project.
		Workspace project = study = new RootWorkspace(dir.resolve("workspace").toFile()).createWorkspace("Study");
		dataFile = importData(project, "data.csv", csv);
		// One group per value of g, gx for g = x and gy for g = y; the request counts its hits,
		// which must be positive.
		for (String value : List.of("x", "y")) {
			GroupDefinition group = new GroupDefinition();
			group.setId(UUID.randomUUID());
			group.setName("g" + value);
			FactorTerm term = new FactorTerm();
			term.setName("g");
			term.setOperator(ComparisonOperator.EQUALS);
			term.setLeftTerm(value);
			group.addTerm(term);
			AddGroupTask.Request request = new AddGroupTask.Request(dataFile, group);
			request.run();
			assertTrue(request.get().getHits() > 0);
			// as the data file view saves a new group
			AppSettings current = dataFile.getSettings();
			// The settings are read, changed and written back with setSettings, so that later
			// getSettings calls, such as modelInfo's list of groups, see both groups.
			current.getGroupModel().getGroups().add(group);
			dataFile.setSettings(current);
		}

		// Saved as model.<extension>; modelInfo and most tests use it.
		model = drawModel(project, "model", true, 3, dataFile);
		// an alternative model without B -> C, for the model comparison
		drawModel(project, "alternative", false, 3, dataFile);

		// 200 cases in which B follows A more closely where a > 0, where the weighting column w is 2
		// (3 where a > 1, else 1: a metric column, as the data page asks); the same cases with each
		// case written as often as its weight; the first file with 3% of the indicator cells left
		// empty; and its complete cases, each written as often as its weight
		StringBuilder weightedCsv = new StringBuilder("a1,a2,a3,a4,b1,b2,b3,c1,c2,c3,w\n");
		// The other three files start with the same header, including w.
		StringBuilder duplicatedCsv = new StringBuilder(weightedCsv);
		StringBuilder gapsCsv = new StringBuilder(weightedCsv);
		StringBuilder completeCasesCsv = new StringBuilder(weightedCsv);
		for (int i = 0; i < 200; i++) {
			double a = random.nextGaussian();
			// B follows A with slope 0.9 where a > 0 and 0.1 elsewhere, so giving more weight to
			// cases with a > 0 raises the estimated A -> B path.
			double b = (a > 0 ? 0.9 : 0.1) * a + 0.6 * random.nextGaussian();
			double c = 0.3 * a + 0.5 * b + 0.6 * random.nextGaussian();
			StringBuilder row = new StringBuilder(), gapRow = new StringBuilder();
			for (double score : new double[] { a, a, a, a, b, b, b, c, c, c }) {
				String cell = String.format(Locale.ROOT, "%.4f,", 4 + score + 0.5 * random.nextGaussian());
				row.append(cell);
				// Each cell of the gap row is left empty with probability 0.03, leaving just its
				// comma.
				gapRow.append(random.nextDouble() < 0.03 ? "," : cell);
			}
			// The weight from a: 1.4 gives 3, 0.3 gives 2, and -0.5 gives 1.
			int weight = a > 1 ? 3 : a > 0 ? 2 : 1;
			// The weighted and gap rows keep the weight in column w; the duplicated file writes
			// the full row weight times with w = 1.
			weightedCsv.append(row).append(weight).append('\n');
			gapsCsv.append(gapRow).append(weight).append('\n');
			for (int k = 0; k < weight; k++) {
				duplicatedCsv.append(row).append(1).append('\n');
				// A gap row is complete when it has no ",," anywhere and does not start with a
				// comma; an empty last indicator cell also shows as ",," because the weight
				// follows. Complete cases are written with their full values, weight times.
				if (!gapRow.toString().contains(",,") && gapRow.charAt(0) != ',')
					completeCasesCsv.append(row).append(1).append('\n');
			}
		}
		Workspace weightedProject = new RootWorkspace(dir.resolve("weighted").toFile()).createWorkspace("Weighted");
		weighted = importData(weightedProject, "weighted.csv", weightedCsv);
		duplicated = importData(weightedProject, "duplicated.csv", duplicatedCsv);
		gaps = importData(weightedProject, "gaps.csv", gapsCsv);
		completeCases = importData(weightedProject, "complete-cases.csv", completeCasesCsv);
		// Four indicators on A, so that A forms a block CTA can test.
		weightedModel = drawModel(weightedProject, "weighted", true, 4, weighted);
		drawModel(weightedProject, "alternative", false, 4, weighted);
	}

	private static AppSettingsProvider importData(Workspace project, String name, CharSequence csv) throws Exception {
		// The CSV is written under dir before import, and its name is also the imported file's
		// name in the project.
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), csv);
		// The source is built with empty properties and loaded before read turns it into the table
		// ApplicationMain2 imports.
		CsvTableSource source = new CsvTableSource(file, new SimpleObjectProperty<>(), new SimpleObjectProperty<>(),
				new SimpleObjectProperty<>(), new SimpleStringProperty(), new SimpleObjectProperty<>());
		source.load();
		ApplicationMain2 task = new ApplicationMain2(source.read(new ProgressListener.NoOpProgressListener()), null, null,
				project, name);
		// The import runs on the test thread, and get returns the project's new data file.
		task.run();
		return task.get();
	}

	/** A -> B and A -> C (and B -> C when asked), each construct reflective; A with aIndicators indicators, B and C with three. */
	private static ModelDocument drawModel(Workspace project, String name, boolean bToC, int aIndicators,
			AppSettingsProvider dataFile) {
		// Each call builds a fresh PLS model; measurement connections are added to getGroups
		// before the structural paths.
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		List<ModelNode> constructs = new ArrayList<>();
		for (String construct : List.of("A", "B", "C")) {
			ModelNode latent = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, construct);
			// as the editor makes a construct: reflective, automatic weighting
			latent.setMeasurementModelType(ModelType.REFLECTIVE);
			latent.updateLabelStyle(style -> {
				style.setReliability(1.0);
				style.setMeasurementModelWeightingMode(AlgorithmMode.AUTOMATIC);
			});
			model.addVariable(latent);
			constructs.add(latent);
			// A gets aIndicators indicators, B and C three each, named like their data columns
			// (a1, b2, ...).
			for (int k = 1; k <= (construct.equals("A") ? aIndicators : 3); k++) {
				ModelNode indicator = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model,
						construct.toLowerCase(Locale.ROOT) + k);
				// the editor names an indicator's data column after the dropped column
				indicator.setStyleName(indicator.getName());
				model.addVariable(indicator);
				// Each latent-to-indicator connection is added to the model's groups.
				model.addGroup(ConnectionFactory.createConnection(latent, indicator, model));
			}
		}
		// A -> B, then A -> C, then B -> C when bToC is set; paths reads them from the path matrix
		// as (0,1), (0,2) and (1,2).
		model.addGroup(ConnectionFactory.createConnection(constructs.get(0), constructs.get(1), model));
		model.addGroup(ConnectionFactory.createConnection(constructs.get(0), constructs.get(2), model));
		if (bToC)
			model.addGroup(ConnectionFactory.createConnection(constructs.get(1), constructs.get(2), model));
		String fileName = name + "." + SemModelType.PLS.getFileExtension();
		assertTrue(ModelFileService.getInstance().save(model, new File(project.getFile(), fileName).toPath(), true));
		// The owner is set after the save, so getItem finds the file just written.
		model.setOwner(project.getItem(fileName));
		// as the editor does when it opens the model on its data file: indicators take their column's details
		model.bindSettings(dataFile.getSettings().getValidIndicators().stream()
				.collect(Collectors.toMap(IndicatorDetails::getName, Function.identity())));
		// A model is valid only once its indicators are bound to columns of the data file; toMap
		// above throws IllegalStateException on two indicators with the same name.
		assertTrue(model.isValid());
		return model;
	}

	/** The algorithms whose dialog asks the user to choose: groups to compare, a target construct, a second model. */
	private static final Set<AlgorithmType> CHOICES = Set.of(AlgorithmType.IPA, AlgorithmType.MGA, AlgorithmType.MGAC,
			AlgorithmType.PERMUTATION, AlgorithmType.PERMUTATIONC, AlgorithmType.MODELCOMPARISON);

	/**
	 * What the Calculate action builds: the groups with cases, fresh seeds, and the settings of
	 * the algorithm dialog with its pages (the user's choices made where the dialog asks for them).
	 */
	static ModelInfo modelInfo(AlgorithmType algorithm) throws Exception {
		return modelInfo(algorithm, model);
	}

	/**
	 * Groups without hits are left out, and the first two groups kept, gx and gy in the order they
	 * were added, become the sides of every comparison; each SeedType gets its own SeedGenerator.
	 */
	static ModelInfo modelInfo(AlgorithmType algorithm, ModelDocument model) throws Exception {
		AppSettings settings = dataFile.getSettings();
		List<CaseGroup> groups = settings.getGroupModel().getGroups().stream().filter(g -> g.getHits() > 0)
				.map(g -> new CaseGroup(g.getId(), g.getName(), g.getHits())).collect(Collectors.toList());
		ModelInfo info = new ModelInfo(algorithm, model,
				Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
				(ProjectDocument) model.getOwner(), new ModelFileSettings(), model.getOwner().getName(), dataFile,
				settings, groups);
		// The dialog is built on the FX thread but never shown; it only supplies the settings.
		AlgorithmDialog dialog = onFxThread(() -> new AlgorithmDialog(info, algorithm));
		assertEquals(CHOICES.contains(algorithm), dialog.hasErrors(), "the dialog opens only to ask for a choice");
		// The choices are set on every settings object, whatever the algorithm, so the algorithms
		// in CHOICES find them; the comparison model is the alternative model saved in
		// projectWithDataAndModel.
		ModelFileSettings chosen = dialog.getSettings();
		CaseGroup first = groups.get(0), second = groups.get(1);
		chosen.getTTestAlgorithmSettings().setGroupsA(Set.of(first));
		chosen.getTTestAlgorithmSettings().setGroupsB(Set.of(second));
		chosen.getPermutationAlgorithmSettings().setGroupA(first);
		chosen.getPermutationAlgorithmSettings().setGroupB(second);
		chosen.getIpaAlgorithmSettings().setConstruct("C");
		chosen.getModelComparisonAlgorithmSettings()
				.setComparisonModelFileName("alternative." + SemModelType.PLS.getFileExtension());
		info.setSettings(chosen);
		return info;
	}

	/** Runs the algorithm on each combination the model factory builds, as the calculation task does. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static List<ReportModel> calculate(ModelInfo info) {
		// One report per combination the model factory builds, each from a newly prepared
		// algorithm given the input session and parent before execute.
		List<ReportModel> reports = new ArrayList<>();
		for (ModelCombination combination : new ResultsCalculator(info, ProgressReporter.noOp()).calculate()) {
			AbstractAlgorithm algorithm = info.getContext().prepareAlgorithm();
			algorithm.setInput(info.getSession());
			algorithm.setParent(info.getParent());
			reports.add(algorithm.execute(combination.getModel(), info.getSettings(), info, ProgressReporter.noOp()));
		}
		return reports;
	}

	/** The data model the model factory builds for the complete data set. */
	private static WeightingModelReport completeData(ModelInfo info) {
		// The first combination holds the complete data set, cast to the report type the
		// estimators take.
		return (WeightingModelReport) new ResultsCalculator(info, ProgressReporter.noOp()).calculate().get(0).getModel();
	}

	@Test
	void predictScoresTheEndogenousIndicatorsOutOfSample() throws Exception {
		// PREDICT's bare estimate, without a report, on the complete data.
		ModelInfo info = modelInfo(AlgorithmType.PREDICT);
		WeightingModelReport data = completeData(info);
		ComparisonResult result = (ComparisonResult) ((AbstractAlgorithm) AlgorithmType.PREDICT.prepareAlgorithm())
				.createStageEstimator(data, info.getSettings(), ProgressReporter.noOp());

		Matrix<Construct2, String> metrics = result.getIndicatorMetrics();
		// Only the endogenous constructs' indicators are predicted, so A's do not appear among the
		// row captions.
		assertEquals(List.of("b1", "b2", "b3", "c1", "c2", "c3"),
				metrics.getRowKeys().stream().map(Construct2::getCaption).sorted().collect(Collectors.toList()));
		for (int i = 0; i < metrics.rows(); i++) {
			// A predicts B's indicators (C's path from B has opposite signs in the two groups)
			if (metrics.getRowKey(i).getCaption().startsWith("b"))
				assertTrue(metrics.get(i, 0) > 0, "Q2 predict: PLS predicts better than the indicator average");
			// the indicator average's out-of-sample error is about the indicator's standard deviation
			double deviation = ScaleStatistics.standardDeviation(data.getPrimaryTable().getColumn(metrics.getRowKey(i)),
					Weighting.defaultInstance);
			// Column 5 must lie within 10% of the indicator's standard deviation; with a deviation
			// of 1.2 that allows 1.08 to 1.32.
			assertEquals(deviation, metrics.get(i, 5), 0.1 * deviation, "RMSE of the indicator average");
		}
	}

	@Test
	void modelComparisonComparesTheEndogenousConstructsBothModelsShare() throws Exception {
		ModelInfo info = modelInfo(AlgorithmType.MODELCOMPARISON);
		// The parent is set before the estimate, as calculate sets it before execute.
		AbstractAlgorithm algorithm = (AbstractAlgorithm) AlgorithmType.MODELCOMPARISON.prepareAlgorithm();
		algorithm.setParent(info.getParent());
		LicenseSettings result = (LicenseSettings) algorithm.createStageEstimator(completeData(info), info.getSettings(),
				ProgressReporter.noOp());

		Matrix<String, String> losses = result.getPredictionTable();
		// A is exogenous: only B and C are predicted, then the overall row
		assertEquals(List.of("B", "C", Translation.Predict_overall.translation()), losses.getRowKeys());
		// Column 2 is column 0 minus column 1 in every row, the overall row included.
		for (int i = 0; i < losses.rows(); i++)
			assertEquals(losses.get(i, 0) - losses.get(i, 1), losses.get(i, 2), 1e-9, "the loss difference");
		// the loss is the squared prediction error, as PREDICT's CVPAT takes it
		ModelInfo predict = modelInfo(AlgorithmType.PREDICT);
		// PREDICT's estimate on a freshly built ModelInfo; its first loss entry must equal B's
		// loss in the first model of the comparison.
		ComparisonResult cvpat = (ComparisonResult) ((AbstractAlgorithm) AlgorithmType.PREDICT.prepareAlgorithm())
				.createStageEstimator(completeData(predict), predict.getSettings(), ProgressReporter.noOp());
		assertEquals(cvpat.getPlsVsIaLoss().get(0, 0), losses.get(0, 0), 1e-9, "B's loss in the first model");
	}

	/** The table at the given place in the report's section with the given headline. */
	private static Matrix<?, ?> table(ReportModel report, ReportType type, Translation headline, int item) {
		// The section whose parent is the headline itself, compared by identity; orElseThrow fails
		// when the report has no such section, and the cast fails when the item at that place is
		// not a Matrix.
		BookingGroup section = report.getItems(type).stream().filter(g -> g.getParent() == headline).findFirst().orElseThrow();
		return (Matrix<?, ?>) section.getItems().get(item);
	}

	/** Calculate > Model comparison: the model chosen in the settings pane is the model compared. */
	@Test
	void modelComparisonComparesWithTheModelChosenInItsSettingsPane() throws Exception {
		// The dialog needs the main window to open over.
		mainWindow();
		ModelInfo info = modelInfo(AlgorithmType.MODELCOMPARISON);
		AlgorithmDialog dialog = onFxThread(() -> new AlgorithmDialog(info, AlgorithmType.MODELCOMPARISON));
		// showAndWait blocks, so it is posted without waiting and the test continues while the
		// dialog is open.
		Platform.runLater(dialog::showAndWait);
		try {
			onFxThread(() -> {
				// Searches the tab contents of every showing window for a ComboBox that lists an
				// item starting with "alternative", then selects the box's first item.
				ComboBox<?> models = Window.getWindows().stream().filter(Window::isShowing)
						.flatMap(w -> descendants(w.getScene().getRoot()).stream()).filter(TabPane.class::isInstance)
						.flatMap(t -> ((TabPane) t).getTabs().stream()).flatMap(t -> descendants(t.getContent()).stream())
						.filter(ComboBox.class::isInstance).map(n -> (ComboBox<?>) n)
						.filter(c -> c.getItems().stream().anyMatch(i -> String.valueOf(i).startsWith("alternative"))).findFirst()
						.orElseThrow();
				models.getSelectionModel().select(0);
				return null;
			});
		} finally {
			onFxThread(() -> {
				dialog.closeDialog();
				return null;
			});
		}
		// The settings are read after the dialog closes and then given to the calculation.
		info.setSettings(dialog.getSettings());

		Matrix<?, ?> losses = table(calculate(info).get(0), ReportType.FINAL, Translation.Predict_CVPAT, 0);
		assertEquals(List.of("B", "C", Translation.Predict_overall.translation()), losses.getRowKeys());
	}

	@Test
	void fimixSegmentsHaveThePathBetweenEndogenousConstructs() throws Exception {
		// FIMIX's bare estimate on the complete data.
		ModelInfo info = modelInfo(AlgorithmType.FIMIX);
		FimixResults results = (FimixResults) ((AbstractAlgorithm) AlgorithmType.FIMIX.prepareAlgorithm())
				.createStageEstimator(completeData(info), info.getSettings(), ProgressReporter.noOp());

		// B -> C (row B, column C) is 0.8 in one group and -0.8 in the other
		assertTrue(results.getSegmentPathCoefficients().stream().anyMatch(segment -> Math.abs(segment.get(1, 2)) > 0.3),
				"B -> C per segment");
	}

	@Test
	void ipaReportsTheTotalEffectsAndTheRescaledScores() throws Exception {
		// The only report of the IPA run.
		ReportModel report = calculate(modelInfo(AlgorithmType.IPA)).get(0);

		Matrix<?, ?> paths = table(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients, 0);
		Matrix<?, ?> total = table(report, ReportType.FINAL, Translation.ReportCommons_total_effects, 0);
		// The total effect of A on C is the direct path plus A -> B times B -> C: with 0.3, 0.5
		// and 0.6 it is 0.3 + 0.5 × 0.6 = 0.6.
		assertEquals(paths.get(0, 2) + paths.get(0, 1) * paths.get(1, 2), total.get(0, 2), 1e-9, "A -> C");
		assertEquals(paths.get(0, 1), total.get(0, 1), 1e-9, "A -> B");
		// one rescaled score per case; the performance of a construct is its mean rescaled score
		Matrix<?, ?> rescaled = table(report, ReportType.FINAL, Translation.ReportCommons_latent_variables, 1);
		// The second item of the latent variable section holds the rescaled scores, one row per
		// case.
		Matrix<?, ?> performances = table(report, ReportType.FINAL, Translation.IpaAlgorithm_performance, 0);
		assertEquals(120, rescaled.rows());
		// A's performance, column 0 of the performance table, is the mean of its rescaled scores.
		assertEquals(performances.get(0, 0), ScaleStatistics.mean(rescaled.getColumn(0), Weighting.defaultInstance), 1e-9);
	}

	@Test
	void cvpatFindsPlsBetterThanTheIndicatorAverage() throws Exception {
		// The same estimate as the PREDICT test, here checked on its PLS-versus-indicator-average
		// losses.
		ModelInfo info = modelInfo(AlgorithmType.PREDICT);
		ComparisonResult result = (ComparisonResult) ((AbstractAlgorithm) AlgorithmType.PREDICT.prepareAlgorithm())
				.createStageEstimator(completeData(info), info.getSettings(), ProgressReporter.noOp());

		// A predicts B's indicators: PLS loss below the indicator average's
		Matrix<String, String> losses = result.getPlsVsIaLoss();
		// Column 2 is the loss difference and column 4 its p value, both in the first row.
		assertTrue(losses.get(0, 2) < -0.1, "loss difference " + losses.get(0, 2));
		assertTrue(losses.get(0, 4) < 0.01, "p " + losses.get(0, 4));
	}

	@Test
	void bootstrappingReportsTheLatentVariableCorrelations() throws Exception {
		ModelInfo info = modelInfo(AlgorithmType.BOOTSTRAPPING);
		// Complete bootstrapping with 200 samples, so the quality section of the report is
		// produced.
		info.getSettings().getBootstrappingAlgorithmSettings().setBootstrappingComplexity(BootstrappingMethod.COMPLETE_BOOTSTRAPPING);
		info.getSettings().getBootstrappingAlgorithmSettings().setSamples(200);
		ReportModel report = calculate(info).get(0);
		// Plain PLS on the same complete data gives the original estimate the bootstrap must
		// reproduce.
		LicenseServerSettings pls = (LicenseServerSettings) ((AbstractAlgorithm) AlgorithmType.PLS.prepareAlgorithm())
				.createStageEstimator(completeData(info), info.getSettings(), ProgressReporter.noOp());

		Matrix<?, ?> correlations = table(report, ReportType.QUALITY, Translation.PlsAlgorithm_latent_variable_correlations, 0);
		// Row 0 pairs B with A, the pair below the diagonal, so it is compared with entry (1, 0)
		// of the PLS correlations.
		assertEquals("B <-> A", String.valueOf(correlations.getRowKey(0)));
		assertEquals(pls.getConstructCorrelations().get(1, 0), correlations.get(0, BootstrapTables.COL_ORIGINAL_SAMPLE), 1e-9);
		// Only the two endogenous constructs, B and C, have an R square row.
		assertEquals(2, table(report, ReportType.QUALITY, Translation.ReportCommons_r_square, 0).rows(), "R square of B and C");
	}

	/** The model with a quadratic effect on A -> C and a Gaussian copula on A -> B, each placed with its editor tool. */
	private static ModelDocument termsModel(String name) {
		// A new model file in Study each time, so the two callers pass different names.
		ModelDocument terms = drawModel(study, name, true, 3, dataFile);
		// Finds the path from A to the named target among the model's connections; orElseThrow
		// fails if drawModel drew no such path.
		Function<String, Connection> path = target -> terms.getGroups().stream()
				.filter(c -> c.getSource().getName().equals("A") && c.getTarget().getName().equals(target)).findFirst().orElseThrow();
		// Each step places its element at (0, 0) with empty text and then activates it.
		new QuadraticEffectStep().createElement(terms, path.apply("C"), new Point2D(0, 0), "").activate();
		new GaussianCopulaStep().createElement(terms, path.apply("B"), new Point2D(0, 0), "").activate();
		// Refreshed so that the new terms are in the model before the validity check.
		terms.refreshAll(true);
		assertTrue(terms.isValid());
		return terms;
	}

	@Test
	void theTermsOfAQuadraticEffectAndACopulaHaveTheirPaths() throws Exception {
		ModelInfo info = modelInfo(AlgorithmType.PLS, termsModel("terms"));
		// The second item of the path coefficient section lists the term paths by their row
		// captions.
		Matrix<?, ?> paths = table(calculate(info).get(0), ReportType.FINAL, Translation.ReportCommons_path_coefficients, 1);
		List<String> rows = paths.getRowKeys().stream().map(String::valueOf).toList();
		assertTrue(rows.containsAll(List.of("QE (A) -> C", "GC (A -> B) -> B")), "paths " + rows);

		// two stages: the squared standardized scores of A beside A and B as predictors of C
		LicenseServerSettings pls = (LicenseServerSettings) ((AbstractAlgorithm) AlgorithmType.PLS.prepareAlgorithm())
				.createStageEstimator(completeData(info), info.getSettings(), ProgressReporter.noOp());
		// The standardized construct scores; columns 0, 1 and 2 are A, B and C.
		Matrix<String, ?> scores = pls.getConstructScores().standardized(true, true, false, null);
		double[] a = scores.getColumn(0), b = scores.getColumn(1);
		double[][] predictors = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			predictors[i] = new double[] { a[i], b[i], a[i] * a[i] };
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		// The OLS fit includes an intercept, so its parameters are intercept, A, B and A²; index 3
		// is the square.
		ols.newSampleData(scores.getColumn(2), predictors);
		double[] squares = Arrays.stream(predictors).mapToDouble(p -> p[2]).toArray();
		// the coefficient of the standardized term (C is standardized)
		double standardized = ols.estimateRegressionParameters()[3] * Math.sqrt(new Variance().evaluate(squares));
		assertEquals(standardized, paths.get(rows.indexOf("QE (A) -> C"), 0), 1e-6);
	}

	@Test
	void bootstrappingRunsTheModelWithAQuadraticEffect() throws Exception {
		ModelInfo info = modelInfo(AlgorithmType.BOOTSTRAPPING, termsModel("terms-bootstrapping"));
		// A hundred samples keep the run short; the check only needs the QE row in the report.
		info.getSettings().getBootstrappingAlgorithmSettings().setSamples(100);
		Matrix<?, ?> paths = table(calculate(info).get(0), ReportType.FINAL, Translation.ReportCommons_path_coefficients, 0);
		assertTrue(paths.getRowKeys().stream().map(String::valueOf).anyMatch("QE (A) -> C"::equals));
	}

	/**
	 * X (a1), M (b1), Y (c1) and Z (c2), each measured by its column, M drawn onto the path X -> Y:
	 * the effects of X on Y, and on Z through Y, with M one standard deviation below its mean, at
	 * its mean and one above are those of the two-stage fit (stage one: the standardized columns;
	 * stage two: Y regressed on X, M and the standardized product of their scores); bootstrapping bootstraps them.
	 * With unstandardized and with mean-centred results the product is that of the scores as they are.
	 */
	@Test
	void aModeratedPathHasItsEffectsAtTheModeratorsLevelsAsTheTwoStageFitGivesThem() throws Exception {
		// Four one-indicator constructs, each named by the first letter of its string and measured
		// by the column named after the space.
		ModelDocument moderated = ConnectionFactory.createContext(SemModelType.PLS);
		List<ModelNode> constructs = new ArrayList<>();
		for (String name : List.of("X a1", "M b1", "Y c1", "Z c2")) {
			ModelNode latent = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, moderated, name.substring(0, 1));
			latent.setMeasurementModelType(ModelType.REFLECTIVE);
			latent.updateLabelStyle(style -> {
				style.setReliability(1.0);
				style.setMeasurementModelWeightingMode(AlgorithmMode.AUTOMATIC);
			});
			moderated.addVariable(latent);
			constructs.add(latent);
			ModelNode indicator = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, moderated, name.substring(2));
			indicator.setStyleName(indicator.getName());
			moderated.addVariable(indicator);
			moderated.addGroup(ConnectionFactory.createConnection(latent, indicator, moderated));
		}
		// X -> Y is kept because the moderator M is drawn onto that path below.
		Connection xy = ConnectionFactory.createConnection(constructs.get(0), constructs.get(2), moderated);
		moderated.addGroup(xy);
		moderated.addGroup(ConnectionFactory.createConnection(constructs.get(1), constructs.get(2), moderated));
		moderated.addGroup(ConnectionFactory.createConnection(constructs.get(2), constructs.get(3), moderated));
		// createConnectorItems connects M to the X -> Y path itself, executed through
		// ToggleActionHistory as the editor would.
		new ToggleActionHistory(moderated).execute(moderated.getEditorType().behavior().createConnectorItems(constructs.get(1), xy, EditorTool.CONNECTION));
		// Saved in the project of the shared model, so its owner and data file are the same ones
		// modelInfo uses.
		Workspace project = model.getOwner().getConfig();
		assertTrue(ModelFileService.getInstance().save(moderated, new File(project.getFile(), "moderated.splsm").toPath(), true));
		moderated.setOwner(project.getItem("moderated.splsm"));
		moderated.bindSettings(dataFile.getSettings().getValidIndicators().stream()
				.collect(Collectors.toMap(IndicatorDetails::getName, Function.identity())));
		moderated.refreshAll(true);
		assertTrue(moderated.isValid());

		// Reads data.csv directly and standardizes the columns a1, b1, c1 and c2, which are the
		// single indicators of X, M, Y and Z.
		List<String> lines = Files.readAllLines(dir.resolve("data.csv"));
		double[][] z = new double[4][], raw = new double[4][];
		for (int k = 0; k < 4; k++) {
			// Finds each column's position by name in the header line.
			int column = List.of(lines.get(0).split(",")).indexOf(List.of("a1", "b1", "c1", "c2").get(k));
			double[] values = lines.stream().skip(1).mapToDouble(line -> Double.parseDouble(line.split(",")[column])).toArray();
			double mean = ScaleStatistics.mean(values), deviation = ScaleStatistics.standardDeviation(values);
			z[k] = Arrays.stream(values).map(v -> (v - mean) / deviation).toArray();
			raw[k] = values;
		}
		double[][] predictors = new double[z[0].length][];
		for (int i = 0; i < predictors.length; i++)
			predictors[i] = new double[] { z[0][i], z[1][i], z[0][i] * z[1][i] };
		OLSMultipleLinearRegression stageTwo = new OLSMultipleLinearRegression();
		stageTwo.newSampleData(z[2], predictors);
		// b[0] is the intercept, b[1] the effect of X, b[2] of M and b[3] of the product.
		double[] b = stageTwo.estimateRegressionParameters();
		// the interaction path of the standardized product term, as construct scores are standardized
		double interaction = b[3] * Math.sqrt(new Variance().evaluate(Arrays.stream(predictors).mapToDouble(p -> p[2]).toArray()));
		// Z has Y as its only predictor, so with standardized scores its path equals their
		// correlation.
		double yToZ = new PearsonsCorrelation().correlation(z[2], z[3]);

		ReportModel report = calculate(modelInfo(AlgorithmType.PLS, moderated)).get(0);
		Matrix<?, ?> direct = table(report, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_direct_effects, 0);
		Matrix<?, ?> indirect = table(report, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_indirect_effects, 0);
		assertEquals(List.of("-1 SD", "Mean", "+1 SD"), direct.getRowKeys());
		assertEquals("X -> Y", String.valueOf(direct.getColumnKey(0)));
		assertEquals(1, indirect.columns(), "X -> Y -> Z runs through the moderated path");
		for (int level = 0; level < 3; level++) {
			// Levels 0, 1 and 2 stand for M at -1 SD, its mean and +1 SD: with b[1] = 0.4 and an
			// interaction of 0.1 the direct effects are 0.3, 0.4 and 0.5.
			assertEquals(b[1] + (level - 1) * interaction, direct.get(level, 0), 1e-6);
			// Each indirect effect is the direct effect at that level times Y -> Z.
			assertEquals((b[1] + (level - 1) * interaction) * yToZ, indirect.get(level, 0), 1e-6);
		}

		// unstandardized and mean-centred results: Y regressed on X, M and the product of their scores as
		// they are; the effects and the simple slope chart's lines at M's mean -1 SD, mean and +1 SD are the fit's
		for (StandardizationMode mode : List.of(StandardizationMode.UNSTANDARDIZED, StandardizationMode.MEANCENTERED)) {
			// Raw column values for UNSTANDARDIZED, each column minus its mean for MEANCENTERED.
			double[][] scores = Arrays.stream(raw).map(values -> mode == StandardizationMode.UNSTANDARDIZED ? values
					: Arrays.stream(values).map(v -> v - ScaleStatistics.mean(values)).toArray()).toArray(double[][]::new);
			// The predictor array from the standardized fit is overwritten with this mode's
			// scores.
			for (int i = 0; i < predictors.length; i++)
				predictors[i] = new double[] { scores[0][i], scores[1][i], scores[0][i] * scores[1][i] };
			OLSMultipleLinearRegression fit = new OLSMultipleLinearRegression();
			fit.newSampleData(scores[2], predictors);
			// c follows the order of b: intercept, X, M, product.
			double[] c = fit.estimateRegressionParameters();
			ModelInfo info = modelInfo(AlgorithmType.PLS, moderated);
			info.getSettings().getPlsAlgorithmSettings().setStandardizationOption(mode);
			ReportModel result = calculate(info).get(0);
			Matrix<?, ?> effects = table(result, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_direct_effects, 0);
			// The chart is the first ChartBuilder in the simple slope section of the final report.
			ChartBuilder chart = (ChartBuilder) result.getItems(ReportType.FINAL).stream()
					.filter(g -> g.getParent() == Translation.PlsAlgorithm_simple_slope_analysis).findFirst().orElseThrow().getItems()
					.stream().filter(ChartBuilder.class::isInstance).findFirst().orElseThrow();
			for (int level = 0; level < 3; level++) {
				// M's level in this mode's scores: with mean 4.0 and deviation 0.9 the levels are
				// 3.1, 4.0 and 4.9.
				double m = ScaleStatistics.mean(scores[1]) + (level - 1) * ScaleStatistics.standardDeviation(scores[1]);
				// The effect of X at M = m is c[1] + c[3] × m.
				assertEquals(c[1] + c[3] * m, effects.get(level, 0), 1e-6, mode + " effect at level " + level);
				// Each point of the line for that level lies on intercept c[0] + c[2] × m with
				// slope c[1] + c[3] × m.
				for (DataPoint point : chart.getSeries().get(level).getDataPoints())
					assertEquals(c[0] + c[2] * m + (c[1] + c[3] * m) * point.getX(), point.getY(), 1e-6, mode + " line " + level);
			}
		}

		ModelInfo bootstrapping = modelInfo(AlgorithmType.BOOTSTRAPPING, moderated);
		bootstrapping.getSettings().getBootstrappingAlgorithmSettings().setSamples(100);
		// The bootstrap table's rows join the path and the level, so its first row is X -> Y at -1
		// SD.
		Matrix<?, ?> bootstrapped = table(calculate(bootstrapping).get(0), ReportType.FINAL,
				Translation.ProcessAlgorithm_conditional_direct_effects, 0);
		assertEquals("X -> Y -1 SD", String.valueOf(bootstrapped.getRowKey(0)));
		// The original sample column repeats the PLS run's direct effect, and the bootstrap spread
		// of that effect is above zero.
		assertEquals(direct.get(0, 0), bootstrapped.get(0, BootstrapTables.COL_ORIGINAL_SAMPLE), 1e-9);
		assertTrue(bootstrapped.get(0, BootstrapTables.COL_STANDARD_DEVIATION) > 0);
	}

	@Test
	void permutationGivesNoPValueWhereTheOriginalIsMissing() throws Exception {
		ReportModel report = calculate(modelInfo(AlgorithmType.PERMUTATION)).get(0);

		// A is exogenous: no R square in either group
		Matrix<?, ?> rSquare = table(report, ReportType.QUALITY, Translation.ReportCommons_r_square, 0);
		// A has no R square, so its value in the first column and its p value in the last are NaN,
		// while B's p value is positive.
		assertTrue(Double.isNaN(rSquare.get(0, 0)));
		assertTrue(Double.isNaN(rSquare.get(0, rSquare.columns() - 1)), "p value of A");
		assertTrue(rSquare.get(1, rSquare.columns() - 1) > 0, "p value of B");
	}

	@Test
	void consistentBootstrappingStartsFromThePlscEstimate() throws Exception {
		ModelInfo info = modelInfo(AlgorithmType.BOOTSTRAPPINGC);
		WeightingModelReport data = completeData(info);
		// Both estimators run on the same complete data, so the bootstrap's original sample must
		// equal the PLSc path.
		BootstrapStatistics statistics = (BootstrapStatistics) ((AbstractAlgorithm) AlgorithmType.BOOTSTRAPPINGC
				.prepareAlgorithm()).createStageEstimator(data, info.getSettings(), ProgressReporter.noOp());
		LicenseServerSettings plsc = (LicenseServerSettings) ((AbstractAlgorithm) AlgorithmType.PLSC.prepareAlgorithm())
				.createStageEstimator(data, info.getSettings(), ProgressReporter.noOp());

		Matrix<?, ?> paths = statistics.getInnerWeightsStdDev();
		// Row 0 of the path table is A -> B, entry (0, 1) of PLSc's path matrix.
		assertEquals("A -> B", String.valueOf(paths.getRowKey(0)));
		assertEquals(plsc.getPathCoefficients().get(0, 1), paths.get(0, BootstrapTables.COL_ORIGINAL_SAMPLE), 1e-9);
	}

	/**
	 * The algorithm's estimate on the complete data set of the data file, with the missing-value
	 * treatment and weighting column chosen on the algorithm dialog's data page.
	 */
	@SuppressWarnings("rawtypes")
	private static Object estimate(AlgorithmType algorithm, AppSettingsProvider data, MissingValueAlgorithm treatment,
			String weighting) throws Exception {
		// The complete data set of the chosen data file, then the algorithm's bare estimate on it.
		ModelInfo info = chosen(algorithm, data, treatment, weighting);
		DataModel complete = new ResultsCalculator(info, ProgressReporter.noOp()).calculate().get(0).getModel();
		return ((AbstractAlgorithm) algorithm.prepareAlgorithm()).createStageEstimator(complete, info.getSettings(),
				ProgressReporter.noOp());
	}

	private static ModelInfo chosen(AlgorithmType algorithm, AppSettingsProvider data, MissingValueAlgorithm treatment,
			String weighting) throws Exception {
		// Always the weighted model, with the given data file and no groups.
		ModelInfo info = new ModelInfo(algorithm, weightedModel,
				Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
				(ProjectDocument) weightedModel.getOwner(), new ModelFileSettings(), weightedModel.getOwner().getName(),
				data, data.getSettings(), List.of());
		ModelFileSettings chosen = onFxThread(() -> new AlgorithmDialog(info, algorithm)).getSettings();
		// The data page's choices: the missing-value treatment and the weighting column, null
		// meaning none.
		chosen.getDataSettings().setAlgorithm(treatment);
		chosen.getDataSettings().setWeightingVector(weighting);
		// as the dialog's start button does
		info.getOptions().setSettings(chosen);
		// Set on the options and on the info alike, as the dialog's start button does.
		info.setSettings(chosen);
		return info;
	}

	private static double[] paths(Object result) {
		// Only results that expose path coefficients can be passed here.
		Matrix<?, ?> paths = ((ConstructResult) result).getPathCoefficients();
		// A -> B, A -> C and B -> C from the upper triangle of the path matrix.
		return new double[] { paths.get(0, 1), paths.get(0, 2), paths.get(1, 2) };
	}

	@Test
	void aWeightingColumnCountsEachCaseAsOftenAsItsWeight() throws Exception {
		double[] weightedPaths = paths(estimate(AlgorithmType.PLS, weighted, MissingValueAlgorithm.NONE, "w"));
		double[] duplicatedPaths = paths(estimate(AlgorithmType.PLS, duplicated, MissingValueAlgorithm.NONE, null));
		double[] unweightedPaths = paths(estimate(AlgorithmType.PLS, weighted, MissingValueAlgorithm.NONE, null));

		// Weighting with w must match repeating each case w times to within 1e-9.
		assertArrayEquals(duplicatedPaths, weightedPaths, 1e-9);
		// Cases with a > 0 carry weights 2 or 3 and the steeper slope, so weighting lifts A -> B
		// by more than 0.02.
		assertTrue(weightedPaths[0] - unweightedPaths[0] > 0.02, weightedPaths[0] + " vs " + unweightedPaths[0]);
	}

	@Test
	void aModelComparisonRunsWithAWeightingColumn() throws Exception {
		// chosen does not choose a comparison model, so the alternative model is set here.
		ModelInfo info = chosen(AlgorithmType.MODELCOMPARISON, weighted, MissingValueAlgorithm.NONE, "w");
		info.getSettings().getModelComparisonAlgorithmSettings()
				.setComparisonModelFileName("alternative." + SemModelType.PLS.getFileExtension());
		assertNotNull(calculate(info).get(0));
	}

	@Test
	void pairwiseDeletionLeavesTheEmptyCellsOut() throws Exception {
		// Confirms the gap file was imported with its empty cells.
		assertTrue(gaps.getSettings().containsMissingValues());
		double[] complete = paths(estimate(AlgorithmType.PLS, weighted, MissingValueAlgorithm.NONE, null));
		double[] pairwise = paths(estimate(AlgorithmType.PLS, gaps, MissingValueAlgorithm.PAIRWISE_DELETION, null));
		// With about 3% of the cells left out, each path may differ from the complete data by up
		// to 0.05, without and with the weights.
		assertArrayEquals(complete, pairwise, 0.05);
		double[] completeWeighted = paths(estimate(AlgorithmType.PLS, weighted, MissingValueAlgorithm.NONE, "w"));
		double[] pairwiseWeighted = paths(estimate(AlgorithmType.PLS, gaps, MissingValueAlgorithm.PAIRWISE_DELETION, "w"));
		assertArrayEquals(completeWeighted, pairwiseWeighted, 0.05);
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void pairwiseDeletionDescribesTheObservedCells() throws Exception {
		ModelInfo info = chosen(AlgorithmType.PLS, gaps, MissingValueAlgorithm.PAIRWISE_DELETION, null);
		DataModel complete = new ResultsCalculator(info, ProgressReporter.noOp()).calculate().get(0).getModel();
		AbstractAlgorithm algorithm = (AbstractAlgorithm) AlgorithmType.PLS.prepareAlgorithm();
		algorithm.setInput(info.getSession());
		algorithm.setParent(info.getParent());
		ReportModel report = algorithm.execute(complete, info.getSettings(), info, ProgressReporter.noOp());

		Triple<?, ?, ?> descriptives = report.getItems(ReportType.MODEL_AND_DATA).stream()
				.flatMap(g -> g.listTables().stream()).map(t -> (Triple<?, ?, ?>) t)
				.filter(t -> t.getTitle() != null && t.getTitle().translation().equals(Translation.PlsAlgorithm_mv_descriptives.translation()))
				.findFirst().orElseThrow();
		// Cells equal to -999 are left out as the missing ones, leaving the observed values of a1,
		// column 0.
		double[] observed = Arrays.stream(complete.getPrimaryTable().getColumn(0)).filter(v -> v != -999).toArray();
		assertEquals("a1", descriptives.getRowHeader(0));
		// Columns 0, 2 and 7 of the descriptives hold the mean, the minimum and the count of a1's
		// observed cells.
		assertEquals(Arrays.stream(observed).average().orElseThrow(), ((Number) descriptives.getValue(0, 0)).doubleValue(), 1e-9);
		assertEquals(Arrays.stream(observed).min().orElseThrow(), ((Number) descriptives.getValue(0, 2)).doubleValue(), 1e-9);
		assertEquals(observed.length, ((Number) descriptives.getValue(0, 7)).intValue());
	}

	@Test
	void casewiseDeletionKeepsTheWeightsOfTheCasesLeft() throws Exception {
		double[] casewise = paths(estimate(AlgorithmType.PLS, gaps, MissingValueAlgorithm.CASEWISE_DELETION, "w"));
		double[] completeCasesDuplicated = paths(estimate(AlgorithmType.PLS, completeCases, MissingValueAlgorithm.NONE, null));
		// Casewise deletion with weights must match the file of complete cases, each repeated as
		// often as its weight, to within 1e-9.
		assertArrayEquals(completeCasesDuplicated, casewise, 1e-9);
	}

	@Test
	void meanReplacementWithAWeightingColumnUsesTheWeightedMeans() throws Exception {
		double[] complete = paths(estimate(AlgorithmType.PLS, weighted, MissingValueAlgorithm.NONE, "w"));
		// Missing cells replaced with weighted means must leave the paths within 0.05 of the
		// complete data's.
		double[] replaced = paths(estimate(AlgorithmType.PLS, gaps, MissingValueAlgorithm.MEAN_REPLACEMENT, "w"));
		assertArrayEquals(complete, replaced, 0.05);
	}

	@Test
	void consistentPlsAndCtaTakeTheEditorsReflectiveConstructs() throws Exception {
		ConstructResult pls = (ConstructResult) estimate(AlgorithmType.PLS, weighted, MissingValueAlgorithm.NONE, null);
		ConstructResult plsc = (ConstructResult) estimate(AlgorithmType.PLSC, weighted, MissingValueAlgorithm.NONE, null);
		// corrected for attenuation: A's reliability is below 1, its correlation with B grows
		assertTrue(plsc.getCompositeReliabilityRhoA().get(0, 0) < 0.99);
		// PLSc must raise A -> B by more than 0.01 over plain PLS on the same data.
		assertTrue(plsc.getPathCoefficients().get(0, 1) > pls.getPathCoefficients().get(0, 1) + 0.01);
		// A's four indicators are a block CTA tests
		JobLabelList cta = (JobLabelList) estimate(AlgorithmType.CTAPLS, weighted, MissingValueAlgorithm.NONE, null);
		// Only A has four indicators, so CTA lists one item.
		assertEquals(1, cta.getItems().size());
	}

	@ParameterizedTest(name = "{0}")
	@EnumSource(names = { "PLS_PCA", "PLSC", "BOOTSTRAPPINGC", "ORDBOOTSTRAPPING", "CTAPLS", "IPA", "PREDICT",
			"FIMIX", "POS", "MGA", "MGAC", "PERMUTATION", "PERMUTATIONC", "MODELCOMPARISON" })
	void eachAlgorithmRunsFromItsDefaultsToAReportWithSections(AlgorithmType algorithm) throws Exception {
		// From the dialog's defaults alone, apart from the choices modelInfo makes.
		List<ReportModel> reports = calculate(modelInfo(algorithm));
		assertFalse(reports.isEmpty());
		for (ReportModel report : reports) {
			assertNotNull(report, algorithm + " gave no report");
			// The ALGORITHM section must not be empty, and at least one other report type must
			// have items.
			assertFalse(report.getItems(ReportType.ALGORITHM).isEmpty(), "the settings section");
			boolean results = Arrays.stream(ReportType.values()).filter(t -> t != ReportType.ALGORITHM)
					.anyMatch(t -> !report.getItems(t).isEmpty());
			assertTrue(results, algorithm + ": the report has result sections");
		}
	}

	private static List<Node> descendants(Node node) {
		// The node itself comes first, then each child's subtree depth-first. Only children from
		// getChildrenUnmodifiable are visited, so callers reach tab contents through getTabs.
		List<Node> found = new ArrayList<>(List.of(node));
		if (node instanceof Parent parent)
			parent.getChildrenUnmodifiable().forEach(child -> found.addAll(descendants(child)));
		return found;
	}

	/** The main window the dialogs open over and the editor shows in. */
	private static void mainWindow() throws Exception {
		onFxThread(() -> {
			// showMainWindow builds a Stage, so it runs on the FX thread.
			FxTestSupport.showMainWindow();
			return null;
		});
	}

	/**
	 * The model open in the editor, calculated with PLS: when the results open, the editor's
	 * results panel draws the chosen results on the constructs of the model the results keep.
	 */
	@Test
	void theResultsOfTheModelInTheEditorAreDrawnOnItsConstructs() throws Exception {
		mainWindow();
		onFxThread(() -> {
			// The shared model is opened in the editor, so the results open on that model.
			ModelEditorPane.getInstance().setModel(model);
			ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
			return null;
		});
		ModelInfo info = modelInfo(AlgorithmType.PLS);
		// The calculation runs on the test thread; get returns its reports by name.
		CalculationTask task = new CalculationTask(info);
		task.run();
		Map<String, ReportModel> reports = task.get();
		onFxThread(() -> {
			// Opens the results on the FX thread with both flags false.
			AlgorithmDialog.runCalculation(info, reports, false, false);
			return null;
		});
		// the results panel draws on the copy of the model the results keep
		long end = System.currentTimeMillis() + 60_000;
		// Polls every 200 ms for up to 60 seconds until some construct shows results.
		while (System.currentTimeMillis() < end && drawnOn().isEmpty())
			Thread.sleep(200);
		List<String> drawn = drawnOn();
		assertTrue(drawn.containsAll(List.of("B", "C")), "results drawn on " + drawn);
	}

	/** The constructs and indicators of the result's model copies that show results. */
	private static List<String> drawnOn() throws Exception {
		// Only entries with a project count; their documents' elements are kept when they are
		// constructs or indicators with label offsets, and listed by name.
		return onFxThread(() -> ReportSession.getInstance().getEntries().stream().filter(e -> e.getProject() != null)
				.flatMap(e -> e.getProject().getDocuments().stream()).flatMap(d -> d.getElementList().stream())
				.filter(e -> !e.getLabelOffsets().isEmpty()).filter(ModelNode.class::isInstance)
				.map(e -> ((ModelNode) e).getName()).toList());
	}

	/** A covariance data file keeps an algorithm that needs raw data from starting after restoring the defaults. */
	@Test
	void restoringTheDefaultsKeepsTheRawDataErrorOfACovarianceFile() throws Exception {
		ModelInfo info = modelInfo(AlgorithmType.ORDPLS);
		// The .ok file beside the data file is saved and replaced by one that marks the data as
		// covariance data with the same case count; the finally block writes the saved bytes back
		// for the other tests.
		File ok = new File(dataFile.getFile().getAbsolutePath() + ".ok");
		byte[] stored = Files.readAllBytes(ok.toPath());
		Files.writeString(ok.toPath(), "{\"numberOfCases\":" + info.getCases() + ",\"covarianceData\":true}");
		try {
			AlgorithmDialog dialog = onFxThread(() -> new AlgorithmDialog(info, AlgorithmType.ORDPLS));
			// The error must hold both before and after resetSettings.
			assertTrue(dialog.hasErrors());
			onFxThread(() -> {
				dialog.resetSettings();
				return null;
			});
			assertTrue(dialog.hasErrors());
		} finally {
			Files.write(ok.toPath(), stored);
		}
	}

	/**
	 * Calculate > PLS: the dialog's header shows the algorithm's abstract through the markdown
	 * view, and an option's "?" link shows its documentation in the documentation viewer.
	 */
	@Test
	void theAlgorithmDialogShowsTheAbstractAndTheDocumentationOfAnOption() throws Exception {
		mainWindow();
		ModelInfo info = modelInfo(AlgorithmType.PLS);
		AlgorithmDialog dialog = onFxThread(() -> new AlgorithmDialog(info, AlgorithmType.PLS));
		Platform.runLater(dialog::showAndWait);
		try {
			List<String> shown = onFxThread(() -> {
				// The dialog's root is that of the showing window containing a TabPane.
				Parent root = Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
						.filter(r -> descendants(r).stream().anyMatch(TabPane.class::isInstance)).findFirst().orElseThrow();
				// The first FilterColumn in the dialog holds the header's markdown.
				String header = descendants(root).stream().filter(FilterColumn.class::isInstance).map(FilterColumn.class::cast)
						.findFirst().orElseThrow().getMdString();
				TabPane tabs = descendants(root).stream().filter(TabPane.class::isInstance).map(TabPane.class::cast)
						.findFirst().orElseThrow();
				// The options tab is the one with a "?" link; it is selected and the link fired
				// before the overlay is read.
				Tab options = tabs.getTabs().stream().filter(t -> descendants(t.getContent()).stream()
						.anyMatch(n -> n instanceof Hyperlink l && "?".equals(l.getText()))).findFirst().orElseThrow();
				tabs.getSelectionModel().select(options);
				Node page = options.getContent();
				descendants(page).stream().filter(Hyperlink.class::isInstance).map(Hyperlink.class::cast)
						.filter(l -> "?".equals(l.getText())).findFirst().orElseThrow().fire();
				OverlayPane overlay = descendants(page).stream().filter(OverlayPane.class::isInstance)
						.map(OverlayPane.class::cast).findFirst().orElseThrow();
				String documentation = descendants(overlay).stream().filter(FilterColumn.class::isInstance)
						.map(FilterColumn.class::cast).findFirst().orElseThrow().getMdString();
				// Returned as strings so the assertions run off the FX thread.
				return List.of(header, String.valueOf(overlay.isVisible()), documentation);
			});
			assertEquals(com.solrirel.integrity5.Algorithm.PLS.getDisplayName(), shown.get(0));
			assertEquals("true", shown.get(1));
			// The documentation shown must be the display name of one of the Parameter values.
			assertTrue(Arrays.stream(Parameter.values()).map(Parameter::getDisplayName).anyMatch(shown.get(2)::equals),
					shown.get(2));
		} finally {
			onFxThread(() -> {
				dialog.closeDialog();
				return null;
			});
		}
	}

	/** Calculate > PLS, individual initial weights: reset, then a weight for all indicators is kept in the settings. */
	@Test
	void aWeightAppliedToAllAfterAResetIsKeptInTheSettings() throws Exception {
		mainWindow();
		ModelInfo info = modelInfo(AlgorithmType.PLS);
		AlgorithmDialog dialog = onFxThread(() -> new AlgorithmDialog(info, AlgorithmType.PLS));
		Platform.runLater(dialog::showAndWait);
		try {
			onFxThread(() -> {
				List<Node> page = Window.getWindows().stream().filter(Window::isShowing)
						.flatMap(w -> descendants(w.getScene().getRoot()).stream()).filter(TabPane.class::isInstance)
						.flatMap(t -> ((TabPane) t).getTabs().stream()).flatMap(t -> descendants(t.getContent()).stream()).toList();
				Function<Translation, Button> button = label -> page.stream().filter(Button.class::isInstance).map(Button.class::cast)
						.filter(b -> label.translation().equals(b.getText())).findFirst().orElseThrow();
				// Reset first, then 0.5 in the field prompted with the min text, then applied to
				// all indicators.
				button.apply(Translation.PlsAlgorithm_reset).fire();
				page.stream().filter(TextField.class::isInstance).map(TextField.class::cast)
						.filter(f -> Translation.PlsAlgorithm_min.translation().equals(f.getPromptText())).findFirst().orElseThrow()
						.setText("0.5");
				button.apply(Translation.PlsAlgorithm_apply_for_all_indicators).fire();
				return null;
			});
		} finally {
			onFxThread(() -> {
				dialog.closeDialog();
				return null;
			});
		}
		List<IndicatorWeight> weights = dialog.getSettings().getPlsAlgorithmSettings().getInitialWeights();
		// Three constructs with three indicators each give 9 weights, and each must be exactly
		// 0.5; a failure names the indicator.
		assertEquals(9, weights.size());
		weights.forEach(w -> assertEquals(0.5, w.getWeight(), 0, w.getMv()));
	}

	/**
	 * Calculate > Model comparison with a model of other indicators: the refusal shows on the
	 * progress page, whose message log takes the page's width, so the message reads across it.
	 */
	@Test
	void aRefusedModelComparisonsMessageReadsAcrossTheProgressPage() throws Exception {
		mainWindow();
		// A model with construct Z and indicator zz, which has no column of the same name in
		// data.csv, so the comparison refuses it.
		ModelDocument unrelated = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode z = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, unrelated, "Z");
		ModelNode zz = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, unrelated, "zz");
		zz.setStyleName("zz");
		unrelated.addVariable(z);
		unrelated.addVariable(zz);
		unrelated.addGroup(ConnectionFactory.createConnection(z, zz, unrelated));
		// Saved in Study's folder so the dialog's model box lists it.
		Path file = new RootWorkspace(dir.resolve("workspace").toFile()).findProject("Study").getFile().toPath()
				.resolve("unrelated." + SemModelType.PLS.getFileExtension());
		assertTrue(ModelFileService.getInstance().save(unrelated, file, true));
		ModelInfo info = modelInfo(AlgorithmType.MODELCOMPARISON);
		AlgorithmDialog dialog = onFxThread(() -> new AlgorithmDialog(info, AlgorithmType.MODELCOMPARISON));
		Platform.runLater(dialog::showAndWait);
		try {
			onFxThread(() -> {
				Parent root = Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
						.filter(r -> descendants(r).stream().anyMatch(TabPane.class::isInstance)).findFirst().orElseThrow();
				ComboBox<Object> models = ((TabPane) descendants(root).stream().filter(TabPane.class::isInstance).findFirst().orElseThrow())
						.getTabs().stream().flatMap(t -> descendants(t.getContent()).stream()).filter(ComboBox.class::isInstance)
						.map(n -> (ComboBox<Object>) n).filter(c -> c.getItems().stream().anyMatch(i -> String.valueOf(i).startsWith("unrelated")))
						.findFirst().orElseThrow();
				models.getSelectionModel().select(models.getItems().stream().filter(i -> String.valueOf(i).startsWith("unrelated")).findFirst().orElseThrow());
				// The first button with style class accent is fired to start the run.
				root.lookupAll(".button").stream().filter(b -> b.getStyleClass().contains("accent")).map(javafx.scene.control.Button.class::cast)
						.findFirst().orElseThrow().fire();
				return null;
			});
			Region log = null;
			// Polls up to ten seconds for the MessageLogPane, matched by class name, that shows
			// the translated refusal text.
			for (int i = 0; i < 100 && log == null; i++) {
				Thread.sleep(100);
				log = onFxThread(() -> Window.getWindows().stream().filter(Window::isShowing).flatMap(w -> descendants(w.getScene().getRoot()).stream())
						.filter(TabPane.class::isInstance).flatMap(t -> ((TabPane) t).getTabs().stream()).flatMap(t -> descendants(t.getContent()).stream())
						.filter(n -> n.getClass().getSimpleName().equals("MessageLogPane")).map(Region.class::cast)
						.filter(pane -> descendants(pane).stream().anyMatch(n -> n instanceof Labeled l
								&& l.getText().equals(Translation.AlgorithmDialog_models_are_not_comparable.translation())))
						.findFirst().orElse(null));
			}
			assertNotNull(log, "the refusal shows on the progress page");
			// Leaves time for layout before the widths are read.
			Thread.sleep(300);
			Region shown = log;
			double[] widths = onFxThread(() -> new double[] { shown.getWidth(), ((Region) shown.getParent()).getWidth() });
			// The log must fill more than 80% of its parent: on a page 600 wide, over 480.
			assertTrue(widths[0] > widths[1] * 0.8, "the log is " + widths[0] + " wide on a page of " + widths[1]);
		} finally {
			onFxThread(() -> {
				dialog.closeDialog();
				return null;
			});
			// the other comparisons choose among the project's models
			Files.delete(file);
		}
	}

	/** A post-it of the model shows its markdown with an image imported for the model, as the post-it dialog inserts it. */
	@Test
	void aPostItShowsItsTextAndAnImageImportedForTheModel() throws Exception {
		// The shared model's owner, both for importing the image and for the post-it.
		Attachment owner = model.getOwner();
		File png = dir.resolve("sketch.png").toFile();
		// An 8 by 8 RGB image written as PNG under dir.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		// The image is imported for the model, giving the snippet text the post-it dialog would
		// insert.
		LicenseStore snippet = owner.getConfig().importChild(owner, png);

		List<Node> nodes = onFxThread(() -> {
			PostitView view = new PostitView(owner);
			// Bold text followed by the snippet after an empty line, so the view shows both a
			// label and the image.
			view.markdownProperty().set("**Note** on the model\n\n" + snippet.getSnippetText());
			return descendants(view);
		});

		assertTrue(nodes.stream().filter(Labeled.class::isInstance).map(n -> ((Labeled) n).getText()).anyMatch(t -> t.contains("Note")));
		assertTrue(nodes.stream().filter(ImageView.class::isInstance).anyMatch(n -> ((ImageView) n).getImage() != null),
				"the imported image is shown");
		// The text for a missing image must not appear, so the snippet's image was found.
		assertFalse(nodes.stream().filter(Labeled.class::isInstance).map(n -> ((Labeled) n).getText())
				.anyMatch(Translation.PostitDialog_image_file_not_found.translation()::equals));
	}
}

