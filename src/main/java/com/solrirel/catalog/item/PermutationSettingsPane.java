/*
 * Builds the permutation options pane of a settings dialog. createSettings fetches or creates the
 * PermutationAlgorithmSettings held by the model file settings and wraps each getter/setter pair
 * in a JavaFX property. addControls then binds combo boxes, a spinner, check boxes and a text
 * field to those properties and registers them with the options view. validateSettings checks the
 * two chosen case groups, and getObservables exposes just those two group properties. The property
 * fields are shared state assigned only in createSettings, so that method has to run before the
 * other three.
 */
package com.solrirel.catalog.item;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.permutation.PermutationAlgorithmSettings;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.licensing9.Translation;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.integrity5.Parameter;
import com.solrirel.ui.dialog.ControlFactory;

import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

/**
 * Options pane for the permutation algorithm settings.
 */
public class PermutationSettingsPane extends DataSettingsDialog<PermutationAlgorithmSettings> {
	/**
	 * Kept as fields so validateSettings can attach its group messages to these two boxes.
	 */
	private ComboBox<CaseGroup> groupAComboBox;
	private ComboBox<CaseGroup> groupBComboBox;
	private DoubleProperty significanceLevel;
	private ObjectProperty<CaseGroup> groupAProperty;
	private ObjectProperty<CaseGroup> groupBProperty;
	private IntegerProperty samplesProperty;

	private BooleanProperty parallelProcessingProperty;
	private ObjectProperty<TailType> testTypeProperty;
	private ObjectProperty<SeedType> seedTypeProperty;
	private BooleanProperty resultsPerSampleProperty;

	public PermutationSettingsPane() {
		super(AlgorithmType.PERMUTATION);
	}

	@Override
	protected PermutationAlgorithmSettings createSettings(ModelFileSettings modelFileSettings,
			ModelInfo modelInfo) {
		PermutationAlgorithmSettings algorithmSettings = modelFileSettings.getPermutationAlgorithmSettings();
		// When the model file has no permutation settings yet, a new object is created and stored
		// back into it, so edits made through the properties below land in the model file settings
		// rather than in a detached object.
		if (algorithmSettings == null) {
			algorithmSettings = new PermutationAlgorithmSettings();
			modelFileSettings.setPermutationAlgorithmSettings(algorithmSettings);
		}

		// Each stored group is passed with the model's indicator list to CaseGroup.matchAndMap and
		// the result written back before the properties are made, so the group combo boxes start
		// from the mapped values.
		List indicators = modelInfo.getIndicators();
		algorithmSettings.setGroupA(
				CaseGroup.matchAndMap(algorithmSettings.getGroupA(), indicators));
		algorithmSettings.setGroupB(
				CaseGroup.matchAndMap(algorithmSettings.getGroupB(), indicators));

		// Each property reads and writes through the getter and setter references of this same
		// settings object.
		this.significanceLevel = SettingsProperties.createDoubleProperty(algorithmSettings::getSignificanceLevel,
				algorithmSettings::setSignificanceLevel);
		this.groupAProperty = SettingsProperties.createProperty(algorithmSettings::getGroupA,
				algorithmSettings::setGroupA);
		this.groupBProperty = SettingsProperties.createProperty(algorithmSettings::getGroupB,
				algorithmSettings::setGroupB);
		this.samplesProperty = SettingsProperties.createIntProperty(algorithmSettings::getSamples,
				algorithmSettings::setSamples);
		this.parallelProcessingProperty = SettingsProperties.createBooleanProperty(
				algorithmSettings::isParallelProcessing,
				algorithmSettings::setParallelProcessing);
		this.testTypeProperty = SettingsProperties.createProperty(algorithmSettings::getTestType,
				algorithmSettings::setTestType);
		this.seedTypeProperty = SettingsProperties.createProperty(algorithmSettings::getSeedType,
				algorithmSettings::setSeedType);
		this.resultsPerSampleProperty = SettingsProperties.createBooleanProperty(
				algorithmSettings::isResultsPerSample,
				algorithmSettings::setResultsPerSample);

		return algorithmSettings;
	}

	@Override
	protected void addControls(AlgorithmOptionsView options, ModelInfo modelInfo,
			PermutationAlgorithmSettings algorithmSettings) {
		// Create controls
		final TextField significanceLevelControl = ControlFactory.createTextField(this.significanceLevel, 5, 0.0, 1.0, 0.0);
		// Both group boxes offer the same indicator array, so the user can pick one indicator for
		// both groups; the third rule in validateSettings reports that case.
		this.groupAComboBox = ControlFactory.createComboBox(modelInfo.getIndicatorArray(),
				this.groupAProperty);
		this.groupBComboBox = ControlFactory.createComboBox(modelInfo.getIndicatorArray(),
				this.groupBProperty);
		final Spinner<Number> samplesControl = ControlFactory.createSpinner(100, 2000000,
				100, this.samplesProperty);
		final CheckBox parallelProcessingControl = ControlFactory.createCheckBox(
				this.parallelProcessingProperty, Translation.AlgorithmDialog_do_parallel_processing);

		options.addOption(Translation.PermutationAlgorithm_group_a, Parameter.PERMUTATION_GROUPS,
				this.groupAComboBox, false);
		options.addOption(Translation.PermutationAlgorithm_group_b, Parameter.PERMUTATION_GROUPS,
				this.groupBComboBox, false);
		options.addOption(Translation.PermutationAlgorithm_permutations, Parameter.PERMUTATION_PERMUTATIONS,
				samplesControl, false);
		// These check boxes carry their own text, so they are added with an empty label and no
		// parameter.
		options.addOption(Translation.UNTRANSLATED(""), null, parallelProcessingControl, false);
		options.addOption(Translation.UNTRANSLATED(""), null,
				ControlFactory.createCheckBox(this.resultsPerSampleProperty,
						Translation.Report_generate_results_per_sample),
				false);
		// The test type and seed combo boxes list every constant of their enums.
		options.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE,
				ControlFactory.createComboBox(TailType.values(), this.testTypeProperty), false);
		options.addOption(Translation.AlgorithmDialog_significance_level,
				Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
				significanceLevelControl, false);
		options.addOption(Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED,
				ControlFactory.createComboBox(SeedType.values(), this.seedTypeProperty), false);
	}

	@Override
	protected List<Observable> getObservables(PermutationAlgorithmSettings algorithmSettings) {
		// Only the two group properties are returned, matching the only values validateSettings
		// reads.
		return Arrays.asList(this.groupAProperty, this.groupBProperty);
	}

	@Override
	protected void validateSettings(PermutationAlgorithmSettings algorithmSettings,
			ModelInfo modelInfo) {

		// The groups are read once here; the predicates below ignore their argument and test these
		// captured values.
		CaseGroup groupA = this.groupAProperty.get();
		CaseGroup groupB = this.groupBProperty.get();
		this.addValidation(this.groupAComboBox,
				Translation.PermutationAlgorithm_group_a_must_not_be_null,
				n -> groupA == null);
		this.addValidation(this.groupBComboBox,
				Translation.PermutationAlgorithm_group_b_must_not_be_null,
				n -> groupB == null);
		// The null checks guard this rule so a missing group yields only its own message; two
		// groups with equal ids, such as one indicator chosen in both boxes, flag the group B box.
		this.addValidation(this.groupBComboBox,
				Translation.PermutationAlgorithm_groups_must_be_different,
				n -> groupA != null && groupB != null && groupA.getId().equals(groupB.getId()));
	}
}
