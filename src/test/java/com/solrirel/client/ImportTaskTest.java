/*
 * Runs whole imports through ApplicationMain2 into a temporary workspace and checks the stored
 * AppSettings, the data file that is written and the evaluated groups. A task is built from the
 * read items, an optional covariance group, an optional existing data file and a file name, then
 * run on the test thread and read with get(). AddGroupTask.Request evaluates a group against a
 * stored data file and reports its hits. The tests cover a new CSV import, an update of an
 * existing data file that re-evaluates its groups, settings read from an older XML file beside the
 * data, and a covariance import.
 */
package com.solrirel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.FxTestSupport;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.FactorTerm;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.api.settings.QuoteStyle;
import com.solrirel.api.settings.Separator2;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.ui.core.AddGroupTask;

class ImportTaskTest {

	@TempDir
	File dir;

	/**
	 * Held by the test instance, so a locale set before read() survives that call's load.
	 */
	private final ObjectProperty<QuoteStyle> quote = new SimpleObjectProperty<>();
	private final ObjectProperty<NumberFormatLocale> locale = new SimpleObjectProperty<>();
	private final ObjectProperty<Separator2> separator = new SimpleObjectProperty<>();
	private final ObjectProperty<Charset> charset = new SimpleObjectProperty<>();

	@BeforeAll
	static void startFx() throws IOException, InterruptedException {
		// the preferred number locale the import starts from: the default, not the user's preferences
		System.setProperty("homeDirectory", Files.createTempDirectory("solrirel-home").toString());
		FxTestSupport.startToolkit();
	}

	private List<ZentitleProvider> read(String name, String content, String marker) throws IOException {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), content);
		CsvTableSource source = new CsvTableSource(file, quote, locale, separator, new SimpleStringProperty(marker), charset);
		// loading detects the file's form and takes the preferred number locale; the user's choice in the preview comes after
		NumberFormatLocale chosen = locale.get();
		source.load();
		if (chosen != null) {
			locale.set(chosen);
		}
		return source.read(new ProgressListener.NoOpProgressListener());
	}

	private Workspace project() {
		// Each call creates a workspace named "Study" under the test's temporary directory.
		return new RootWorkspace(new File(dir, "workspace")).createWorkspace("Study");
	}

	@Test
	void aCsvFileIsImportedIntoAProjectWithItsSettingsAndGroups() throws Exception {
		locale.set(NumberFormatLocale.DE);
		// With the DE locale "2,5" is read as 2.5, and "-99" is the missing marker.
		List<ZentitleProvider> items = read("survey.csv", "a;b;g\n1;2,5;m\n2;-99;f\n3;4;m\n", "-99");
		// The label given here becomes the indicator's name in the settings.
		items.get(1).setLabel("b2");
		Workspace project = project();

		// The second argument is the covariance group (null for raw data), the third the data file
		// to update (null for a new one), and the last the new file's name.
		ApplicationMain2 task = new ApplicationMain2(items, null, null, project, "survey.txt");
		// Runs on the test thread, so get() returns at once.
		task.run();
		AppSettingsProvider dataFile = task.get();

		assertEquals(List.of(dataFile), project.listTypes());
		AppSettings settings = dataFile.getSettings();
		assertEquals(3, settings.getNumberOfCases());
		assertEquals(List.of("a", "b2", "g"), Arrays.stream(settings.getIndicators()).map(IndicatorDetails::getName).collect(Collectors.toList()));
		assertEquals(1, settings.getIndicator("b2").getNumberOfMissingValues());
		// the file is written in the program's own form and reads back as it was imported
		List<ZentitleProvider> back = CsvTableSource.create(dataFile).read(new ProgressListener.NoOpProgressListener());
		// The file written by the import reads back with 2.5, the missing value and 4.0 in column
		// b.
		assertEquals(Arrays.asList(2.5, null, 4.0), back.get(1).getValues().stream().map(CellValue::getNumber).collect(Collectors.toList()));

		GroupDefinition group = new GroupDefinition();
		group.setId(UUID.randomUUID());
		group.setName("m");
		FactorTerm term = new FactorTerm();
		term.setName("g");
		term.setOperator(ComparisonOperator.EQUALS);
		term.setLeftTerm("m");
		group.addTerm(term);
		AddGroupTask.Request request = new AddGroupTask.Request(dataFile, group);
		request.run();
		// Rows 1 and 3 have g = m, giving two hits.
		assertEquals(2, request.get().getHits());
	}

	private static GroupDefinition group(String column, ComparisonOperator operator, String value) {
		GroupDefinition group = new GroupDefinition();
		group.setId(UUID.randomUUID());
		group.setName(column);
		FactorTerm term = new FactorTerm();
		term.setName(column);
		term.setOperator(operator);
		term.setLeftTerm(value);
		group.addTerm(term);
		return group;
	}

	@Test
	void aDataFileSetUpAgainKeepsItsGroupsEvaluatedAgain() throws Exception {
		Workspace project = project();
		// With no marker, -99 is read as an ordinary number.
		ApplicationMain2 task = new ApplicationMain2(read("groups.csv", "a;g\n1;1\n-99;2\n3;2\n", null), null, null, project, "groups.txt");
		task.run();
		AppSettingsProvider dataFile = task.get();
		AppSettings settings = dataFile.getSettings();
		// a < 2 matches 1 and -99, and g = 2 matches the last two rows, so each group has two
		// hits.
		for (GroupDefinition group : List.of(group("a", ComparisonOperator.LOWER_THAN, "2"), group("g", ComparisonOperator.EQUALS, "2"))) {
			AddGroupTask.Request request = new AddGroupTask.Request(dataFile, group);
			request.run();
			settings.getGroupModel().getGroups().add(request.get());
		}
		// Stores the settings with the two evaluated groups on the data file.
		dataFile.setSettings(settings);
		assertEquals(List.of(2, 2), dataFile.getSettings().getGroupModel().getGroups().stream().map(GroupDefinition::getHits).collect(Collectors.toList()));

		// the setup's update: -99 now marks missing values, and column g is left out
		List<ZentitleProvider> items = read("groups.csv", "a;g\n1;1\n-99;2\n3;2\n", "-99");
		// Item 1 is column g, which is left out of the update.
		items.get(1).setSelected(false);
		// Passes the existing data file and no name, so the task updates that file instead of
		// creating one.
		ApplicationMain2 update = new ApplicationMain2(items, null, dataFile, project, null);
		update.run();

		assertEquals(1, update.get().getSettings().getIndicator("a").getNumberOfMissingValues());
		List<GroupDefinition> groups = update.get().getSettings().getGroupModel().getGroups();
		assertEquals(List.of("a"), groups.stream().map(GroupDefinition::getName).collect(Collectors.toList()));
		assertEquals(1, groups.get(0).getHits());
	}

	@Test
	void aDataFileWithSettingsOfTheOlderFormIsAnalysedWithThem() throws Exception {
		File csv = new File(dir, "old.txt");
		// Tab-separated, single-quoted values with a decimal comma and -9 as the missing marker.
		Files.writeString(csv.toPath(), "'a'\t'b'\n'1,5'\t'2'\n'-9'\t'3'\n'4'\t'5'\n");
		AppSettingsProvider dataFile = (AppSettingsProvider) project().addFile("survey.txt", csv);
		// The settings sit in a file named after the data file plus ".xml"; its separator, quote
		// style, number form and marker match the data written above.
		Files.writeString(new File(dataFile.getFile().getPath() + ".xml").toPath(), "<DataFileSettings separator=\"&#9;\" quoteStyle=\"SINGLE_QUOTE\" "
				+ "numberFormatStyle=\"DE\" missingValue=\"-9\"><groupModel><groupDefinition name=\"high\" hits=\"0\">"
				+ "<term name=\"b\" operator=\"GREATER_THAN\" leftTerm=\"2.5\"/></groupDefinition><groupDefinition name=\"rich\" hits=\"0\">"
				+ "<term name=\"income\" operator=\"GREATER_THAN\" leftTerm=\"1000\"/></groupDefinition></groupModel></DataFileSettings>");

		// the model editor offers the data files that have cases
		assertEquals(3, dataFile.getResources().getNumberOfCases());
		AppSettings settings = dataFile.getSettings();
		assertTrue(settings.isComplete());
		assertEquals(1, settings.getIndicator("a").getNumberOfMissingValues());
		// Of 1.5, missing and 4, the mean is (1.5 + 4) / 2 = 2.75.
		assertEquals(2.75, settings.getIndicator("a").getMean());
		// The stored hits of 0 are recomputed: b > 2.5 matches 3 and 5.
		assertEquals(2, settings.getGroupModel().getGroups().get(0).getHits());
		assertEquals(1, settings.getGroupModel().getGroups().size(), "a group on a column the file lacks is dropped");
	}

	@Test
	void aCovarianceFileIsImportedAsCovarianceData() throws Exception {
		// A covariance layout with a row label per variable and #mean, #stddev and #cases columns.
		List<ZentitleProvider> items = read("cov.txt", "cov;x1;x2;#mean;#stddev;#cases\nx1;2.25;1.2;3;1.5;120\nx2;1.2;4;4;2;120\n", null);
		Workspace project = project();

		// Passing the scale group that toTextFlow found makes the task import covariance data
		// rather than raw cases.
		ApplicationMain2 task = new ApplicationMain2(items, ScaleGroups.toTextFlow(items), null, project, "cov.txt");
		task.run();
		AppSettings settings = task.get().getSettings();

		assertTrue(settings.isCovarianceData());
		assertTrue(settings.isComplete());
		assertEquals(120, settings.getNumberOfCases());
		assertEquals(1.2, settings.getIndicatorCovariances().get("x2", "x1"));
	}
}
