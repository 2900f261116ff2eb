/*
 * Reads an old settings file with XmlBinder into the legacy ModelFileSettings and checks that each
 * section's migrateFrom gives the current settings. The checks cover copied values, mapped enum
 * names, groups matched by id, missing ids created, decorator ids kept per node type and defaults
 * for absent sections. Every migrateFrom takes only its own legacy section, so the sections are
 * migrated and checked one by one.
 */
package com.solrirel.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.solrirel.api.legacy.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.permutation.PermutationAlgorithmSettings;
import com.solrirel.api.settings.pls.PlsAlgorithmSettings;
import com.solrirel.api.settings.pls.SchemeMode;
import com.solrirel.api.settings.predict.PredictSettings;
import com.solrirel.api.settings.ttest.TTestSettings;
import com.solrirel.licensing.client2.XmlBinder;

class LegacySettingsMigrationTest {

	/**
	 * Fixed group ids, so the groups read back can be compared through UUID.fromString.
	 */
	private static final String YOUNG = "2f1c7a58-0d51-4d0e-9b7e-0c3c1f5a9e01";
	private static final String OLD = "8d3b1a44-5c2e-47a1-bb0c-61f0e2d7a902";

	/**
	 * young appears in the data section, as permutation group A and in t-test groups A, each time
	 * with the same id, name and cases. old has an id only under the t test and none as
	 * permutation group B.
	 */
	private static final String OLD_SETTINGS = "<ModelFileSettings>"
			+ "<settings.general currentModelName='Model A'/>"
			+ "<settings.data algorithm='MEAN_REPLACEMENT' convergenceLevel='0' skipCompleteDataset='true'"
			+ " weightingVector='w1'>"
			+ "<group id='" + YOUNG + "' name='young' cases='40'/>"
			+ "</settings.data>"
			+ "<settings.algorithm.bootstrapping samples='1000' confidenceIntervalMethod='STUDENT_T'"
			+ " significanceLevel='0.1' testType='ONE_TAILED' parallelProcessing='false'"
			+ " bootstrappingComplexity='COMPLETE_BOOTSTRAPPING' algorithmId='bootstrapping'"
			+ " indicatorDecoratorId='ind' independentDecoratorId='indep' pathWeighting='RELATIVE'/>"
			+ "<settings.algorithm.permutation samples='2000' testType='TWO_TAILED' significanceLevel='0.01'"
			+ " parallelProcessing='true'>"
			+ "<groupA id='" + YOUNG + "' name='young' cases='40'/>"
			+ "<groupB name='old' cases='35'/>"
			+ "</settings.algorithm.permutation>"
			+ "<settings.algorithm.ttest>"
			+ "<groupsA><group id='" + YOUNG + "' name='young' cases='40'/></groupsA>"
			+ "<groupsB><group id='" + OLD + "' name='old' cases='35'/></groupsB>"
			+ "</settings.algorithm.ttest>"
			+ "<settings.algorithm.predict folds='5' repetitions='3'/>"
			+ "</ModelFileSettings>";

	/**
	 * ModelFileSettings here is the imported legacy class, not the current one of this package;
	 * the XML is read from its UTF-8 bytes.
	 */
	private static ModelFileSettings readOldSettings(String xml) throws Exception {
		return XmlBinder.readXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ModelFileSettings.class);
	}

	@Test
	void anOldSettingsFileMigratesToTheCurrentSettings() throws Exception {
		ModelFileSettings legacy = readOldSettings(OLD_SETTINGS);

		assertEquals("Model A", GeneralSettings.migrateFrom(legacy.getGeneralSettings()).getCurrentModelName());

		DataSettings data = DataSettings.migrateFrom(legacy.getDataSettings());
		assertEquals(MissingValueAlgorithm.MEAN_REPLACEMENT, data.getAlgorithm());
		assertTrue(data.isSkipCompleteDataset());
		assertEquals("w1", data.getWeightingVector());
		// The data section holds one group, so the first selected group is young.
		CaseGroup young = data.getSelectedGroups().iterator().next();
		assertEquals(UUID.fromString(YOUNG), young.getId());
		assertEquals("young", young.getName());
		assertEquals(40, young.getCases());

		BootstrappingAlgorithmSettings bootstrapping = BootstrappingAlgorithmSettings
				.migrateFrom(legacy.getBootstrappingAlgorithmSettings());
		assertEquals(1000, bootstrapping.getSamples());
		assertEquals(ConfidenceIntervalMethod.STUDENT_T, bootstrapping.getConfidenceIntervalMethod());
		assertEquals(0.1, bootstrapping.getSignificanceLevel());
		assertEquals(TailType.ONE_TAILED, bootstrapping.getTestType());
		assertFalse(bootstrapping.isParallelProcessing());
		assertEquals(BootstrappingMethod.COMPLETE_BOOTSTRAPPING, bootstrapping.getBootstrappingComplexity());
		// The old bootstrapping section has no seed attribute, and the migration gives FIXED.
		assertEquals(SeedType.FIXED, bootstrapping.getSeedType());
		assertEquals("bootstrapping", bootstrapping.getAlgorithmId());
		// The old pathWeighting attribute moves into the decorator settings as a
		// ResultNavigationMode.
		assertEquals(ResultNavigationMode.RELATIVE, bootstrapping.getDecoratorSettings().getPathWeighting());

		PermutationAlgorithmSettings permutation = PermutationAlgorithmSettings
				.migrateFrom(legacy.getPermutationAlgorithmSettings());
		assertEquals(2000, permutation.getSamples());
		assertEquals(TailType.TWO_TAILED, permutation.getTestType());
		// Group A is expected to equal the group read from the data section, which shares its id,
		// name and 40 cases.
		assertEquals(young, permutation.getGroupA());
		// a group stored without an id gets one, so it can be told apart from the others
		assertEquals("old", permutation.getGroupB().getName());
		assertNotNull(permutation.getGroupB().getId());

		TTestSettings ttest = TTestSettings.migrateFrom(legacy.getTTestAlgorithmSettings());
		// The ids are compared as sets, so the order of the groups does not matter.
		assertEquals(Set.of(UUID.fromString(YOUNG)), ttest.getGroupsA().stream().map(CaseGroup::getId).collect(Collectors.toSet()));
		assertEquals(Set.of(UUID.fromString(OLD)), ttest.getGroupsB().stream().map(CaseGroup::getId).collect(Collectors.toSet()));

		PredictSettings predict = PredictSettings.migrateFrom(legacy.getPredictSettings());
		assertEquals(5, predict.getFolds());
		assertEquals(3, predict.getRepetitions());
	}

	@Test
	void eachDecoratorIdKeepsItsOwnNodeType() throws Exception {
		ModelFileSettings legacy = readOldSettings(OLD_SETTINGS);

		DecoratorSettings decorators = BootstrappingAlgorithmSettings
				.migrateFrom(legacy.getBootstrappingAlgorithmSettings()).getDecoratorSettings();

		// indicatorDecoratorId maps to INDICATOR and independentDecoratorId to INDEPENDENT, and
		// neither overwrites the other.
		assertEquals("ind", decorators.getActiveDecorationId(NavigationNodeType.INDICATOR));
		assertEquals("indep", decorators.getActiveDecorationId(NavigationNodeType.INDEPENDENT));
	}

	@Test
	void sectionsMissingFromTheOldFileGiveTheDefaults() throws Exception {
		// With an empty root element, every section is absent from the legacy settings.
		ModelFileSettings legacy = readOldSettings("<ModelFileSettings/>");

		BootstrappingAlgorithmSettings bootstrapping = BootstrappingAlgorithmSettings
				.migrateFrom(legacy.getBootstrappingAlgorithmSettings());
		// The migrated settings must equal a freshly built default instance, which relies on the
		// equals of the settings class.
		assertEquals(new BootstrappingAlgorithmSettings(), bootstrapping);
		assertTrue(DataSettings.migrateFrom(legacy.getDataSettings()).getSelectedGroups().isEmpty());
	}

	@Test
	void anOldPlsSectionWithoutInitialWeightsTakesTheDefaultWeights() throws Exception {
		// The PLS section sets the scheme, data metric, iterations and stop criterion but has no
		// initial weights attribute.
		ModelFileSettings legacy = readOldSettings("<ModelFileSettings><settings.algorithm.pls weightingScheme='PATH'"
				+ " dataMetric='DATA_METRIC_1' maxIterations='300' stopCriterion='7' useLohmoellerMissingValueStyle='false'/>"
				+ "</ModelFileSettings>");

		assertEquals(SchemeMode.DEFAULT,
				PlsAlgorithmSettings.migrateFrom(legacy.getPlsAlgorithmSettings()).getInitialWeightsStrategy());
	}
}
