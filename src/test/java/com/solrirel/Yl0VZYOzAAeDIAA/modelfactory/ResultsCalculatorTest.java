/*
 * Runs ResultsCalculator end to end on CSV data imported into a temporary workspace, and checks
 * the indicator data the PLS estimation works on. importCsv writes the text to a file, loads and
 * reads it with CsvTableSource, and turns it into a data file with ApplicationMain2. plsModelInfo
 * wraps the model, settings and data file in a ModelInfo with one seed generator per SeedType. The
 * first test checks that columns are matched to indicators by name, not by position. The second
 * checks that a case group's calculation codes a two-valued indicator as 0/1, just as the complete
 * data set's calculation does. Each test starts the FX toolkit and registers a licence registry
 * that allows everything before any other call.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.FxTestSupport;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.FactorTerm;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.client.ApplicationMain2;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ProgressListener;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.SeedGenerator;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license4.Language;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.model.modelfactory.ModelCombination;
import com.solrirel.ui.core.AddGroupTask;

/**
 * The data a PLS model is estimated on: each indicator reads the data column of its own name,
 * whatever the order of the columns in the file, and the data columns stand in the order of the
 * measurement model's rows.
 */
class ResultsCalculatorTest {

	/**
	 * JUnit creates this static directory once and shares it among all tests of the class; each
	 * import writes its own file and workspace into it.
	 */
	@TempDir
	static File dir;

	@Test
	void eachIndicatorReadsItsOwnColumnWhateverTheFileOrder() throws Exception {
		FxTestSupport.startToolkit();
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
		// columns in another order than the indicators' names; column k holds 100 (k + 1) + case
		List<String> fileOrder = List.of("b1", "a2", "a1", "b2");
		// A header row in file order, then 30 cases. For example, case 7 holds 107 for b1, 207 for
		// a2, 307 for a1 and 407 for b2.
		StringBuilder csv = new StringBuilder(String.join(",", fileOrder)).append('\n');
		for (int i = 0; i < 30; i++) {
			for (int k = 0; k < fileOrder.size(); k++) {
				csv.append(k == 0 ? "" : ",").append(100 * (k + 1) + i);
			}
			csv.append('\n');
		}
		AppSettingsProvider dataFile = importCsv("data", csv);

		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "A");
		ModelNode b = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "B");
		model.addVariable(a);
		model.addVariable(b);
		model.addGroup(ConnectionFactory.createConnection(a, b, model));
		// Indicators are added in name order a1, a2, b1, b2, each linked by an arrow from its
		// construct; setStyleName gives each indicator the name matched against the data columns.
		for (String name : List.of("a1", "a2", "b1", "b2")) {
			ModelNode indicator = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model, name);
			indicator.setStyleName(name);
			model.addVariable(indicator);
			model.addGroup(ConnectionFactory.createConnection(name.startsWith("a") ? a : b, indicator, model));
		}
		ModelInfo info = plsModelInfo(model, new ModelFileSettings(), dataFile, List.of());

		// No case group is selected, so only the first combination is read.
		WeightingModelReport data = (WeightingModelReport) new ResultsCalculator(info, ProgressReporter.noOp()).calculate()
				.get(0).getModel();
		Matrix<String, Construct2> scores = data.getPrimaryTable();
		// The score table's columns are the same keys, in the same order, as the rows of the
		// construct-indicator map.
		assertEquals(data.getConstructIndicatorMap().getRowKeys(), scores.getColumnKeys());
		assertEquals(List.of("a1", "a2", "b1", "b2"), scores.getColumnKeys().stream().map(Construct2::getCaption).toList());
		for (int j = 0; j < scores.columns(); j++) {
			// Maps each column back to its position k in the file to get its expected value. For
			// a1, k = 2, so row 7 must hold 100 * 3 + 7 = 307.
			int k = fileOrder.indexOf(scores.getColumnKey(j).getCaption());
			assertEquals(100 * (k + 1) + 7, scores.get(7, j), 1e-12, scores.getColumnKey(j).getCaption());
		}
	}

	/**
	 * A case group's data code a binary indicator 0/1 as the complete data set's do, also where the
	 * data hold no missing values.
	 */
	@Test
	void aGroupCodesABinaryIndicatorAsTheCompleteDataSetDoes() throws Exception {
		FxTestSupport.startToolkit();
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
		// a2 holds only 1 and 2, so it is read as binary and coded 0/1; g = 1 marks the group
		StringBuilder csv = new StringBuilder("a1,a2,b1,b2,g\n");
		for (int i = 0; i < 30; i++) {
			// a2 is 1 + i % 3 / 2 in integer arithmetic: it is 1 when i % 3 is 0 or 1, and 2 when
			// it is 2 (for example, i = 5 gives 2). g = i % 2 marks the odd cases.
			csv.append(i).append(',').append(1 + i % 3 / 2).append(',').append(i * i % 11).append(',')
					.append(i % 7).append(',').append(i % 2).append('\n');
		}
		AppSettingsProvider dataFile = importCsv("groups", csv);
		// The group holds the cases where column g equals 1. The request is run to find its hits,
		// and the result is added to the data file's settings, which setSettings writes back.
		GroupDefinition group = new GroupDefinition();
		group.setId(UUID.randomUUID());
		group.setName("odd");
		FactorTerm term = new FactorTerm();
		term.setName("g");
		term.setOperator(ComparisonOperator.EQUALS);
		term.setLeftTerm("1");
		group.addTerm(term);
		AddGroupTask.Request request = new AddGroupTask.Request(dataFile, group);
		request.run();
		AppSettings dataSettings = dataFile.getSettings();
		dataSettings.getGroupModel().getGroups().add(request.get());
		dataFile.setSettings(dataSettings);

		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "A");
		ModelNode b = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "B");
		model.addVariable(a);
		model.addVariable(b);
		model.addGroup(ConnectionFactory.createConnection(a, b, model));
		for (String name : List.of("a1", "a2", "b1", "b2")) {
			ModelNode indicator = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model, name);
			indicator.setStyleName(name);
			// setStyle gives each indicator the data file's settings entry for the column of its
			// name, read after the group was stored.
			indicator.setStyle(dataSettings.getIndicator(name));
			model.addVariable(indicator);
			model.addGroup(ConnectionFactory.createConnection(name.startsWith("a") ? a : b, indicator, model));
		}
		// The CaseGroup carries the group's id, name and the hits found by the task; it is both
		// selected in the model settings and passed to ModelInfo.
		CaseGroup odd = new CaseGroup(group.getId(), group.getName(), request.get().getHits());
		ModelFileSettings settings = new ModelFileSettings();
		settings.getDataSettings().setSelectedGroups(Set.of(odd));
		ModelInfo info = plsModelInfo(model, settings, dataFile, List.of(odd));

		List<ModelCombination> combinations = new ResultsCalculator(info, ProgressReporter.noOp()).calculate();
		// One combination for the complete data and one for the odd group.
		assertEquals(2, combinations.size());
		for (ModelCombination combination : combinations) {
			Matrix<String, Construct2> scores = ((WeightingModelReport) combination.getModel()).getPrimaryTable();
			int a2 = scores.getColumnKeys().stream().map(Construct2::getCaption).toList().indexOf("a2");
			for (int r = 0; r < scores.rows(); r++) {
				// Row keys are read as the case index i, so the expected coded value is i % 3 / 2,
				// that is a2 minus 1. Row "5" expects 1 and row "4" expects 0, in both
				// combinations.
				assertEquals(Integer.parseInt(scores.getRowKey(r)) % 3 / 2, scores.get(r, a2), 1e-12, "case " + scores.getRowKey(r));
			}
		}
	}

	/** Imports the CSV text as a data file of its own workspace, as the import dialog's task does. */
	private static AppSettingsProvider importCsv(String name, CharSequence csv) throws Exception {
		// The CSV source is given empty properties and loaded, then read without progress
		// reporting. ApplicationMain2 stores the read table in a new workspace under dir and
		// returns the data file once it has run.
		File file = new File(dir, name + ".csv");
		Files.writeString(file.toPath(), csv);
		CsvTableSource source = new CsvTableSource(file, new SimpleObjectProperty<>(), new SimpleObjectProperty<>(),
				new SimpleObjectProperty<>(), new SimpleStringProperty(""), new SimpleObjectProperty<>());
		source.load();
		ApplicationMain2 task = new ApplicationMain2(source.read(new ProgressListener.NoOpProgressListener()), null, null,
				new RootWorkspace(new File(dir, name)).createWorkspace(name), name + ".txt");
		task.run();
		return task.get();
	}

	private static ModelInfo plsModelInfo(ModelDocument model, ModelFileSettings settings, AppSettingsProvider dataFile,
			List<CaseGroup> groups) {
		// A dynamic proxy answers every ProjectDocument call with null, so any method of it
		// returning a primitive would throw if called.
		ProjectDocument modelFile = (ProjectDocument) Proxy.newProxyInstance(ProjectDocument.class.getClassLoader(),
				new Class<?>[] { ProjectDocument.class }, (proxy, method, args) -> null);
		// One SeedGenerator per SeedType, built by toMap. The data file and its current settings
		// are passed together.
		return new ModelInfo(AlgorithmType.PLS, model,
				Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
				modelFile, settings, "model", dataFile, dataFile.getSettings(), groups);
	}
}
