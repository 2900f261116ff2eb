/*
 * Drives the POS options dialog. It finds or creates the POS settings in the model file and wraps
 * each setting in a JavaFX property that reads and writes that settings object. It then builds the
 * option controls bound to those properties and registers a check that a target construct is
 * chosen when the optimization criterion needs one. The base dialog reaches this code through the
 * generic overrides at the end, which cast and forward. The settings step must run before the
 * control steps, because they read the property fields it assigns.
 */
package com.solrirel.licensing.verify;

import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ComboBox;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.pos.InitialSeparation;
import com.solrirel.api.settings.pos.OptimizationCriterion;
import com.solrirel.api.settings.pos.PosAlgorithmSettings;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.integrity5.Parameter;
import com.solrirel.licensing9.Translation;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

public class PosSettingsPane extends DataSettingsDialog
{
	/**
	 * Shared between control building, the validation rule and the enable state, so all three act
	 * on one box.
	 */
	private ComboBox<String> targetConstructComboBox;

	/**
	 * Backs both the target construct box and the validation rule; writes go straight to the
	 * settings' local construct.
	 */
	private ObjectProperty<String> localConstructProperty;

	private IntegerProperty groupsProperty;

	private IntegerProperty maxIterationsProperty;

	private IntegerProperty searchDepthProperty;

	private ObjectProperty<InitialSeparation> initialSeparationProperty;

	private BooleanProperty changeAllInFirstRoundProperty;

	private ObjectProperty<OptimizationCriterion> optimizationCriterionProperty;

	private ObjectProperty<SeedType> seedTypeProperty;

	/**
	 * A snapshot of the model's latent variable names, used to find a stored construct that no
	 * longer exists.
	 */
	private String[] availableConstructs;


	public PosSettingsPane()
	{
		// Tells the base dialog which algorithm these options belong to.
		super(AlgorithmType.POS);
	}


	/**
	 * Reuses the settings already stored in the file, so earlier choices survive reopening the
	 * dialog. Only on first use is a new object created, stored, and given the model's first
	 * construct as its local construct.
	 */
	protected PosAlgorithmSettings createPosSettings(
		final ModelFileSettings settings, final ModelInfo modelInfo)
	{
		PosAlgorithmSettings result =
			settings.getPosAlgorithmSettings();
		if (result == null)
		{
			result = new PosAlgorithmSettings();
			final String[] constructs =
				modelInfo.getSession().getLatentVariableNames();
			// With an empty model no local construct is set here. The stale check and preselection
			// below then see null and leave it that way.
			if (constructs.length > 0)
			{
				result.setLocalConstruct(constructs[0]);
			}
			settings.setPosAlgorithmSettings(result);
		}

		// Read before the properties are checked below, because the stale-construct check compares
		// against this array.
		this.availableConstructs = modelInfo.getSession().getLatentVariableNames();
		// Each property is built over the settings object's getter and setter, so edits in the
		// controls land in that object.
		this.localConstructProperty =
			SettingsProperties.createProperty(result::getLocalConstruct,
				result::setLocalConstruct);
		this.groupsProperty =
			SettingsProperties.createIntProperty(result::getGroups,
				result::setGroups);
		this.maxIterationsProperty =
			SettingsProperties.createIntProperty(
				result::getMaxIterations, result::setMaxIterations);
		this.searchDepthProperty =
			SettingsProperties.createIntProperty(
				result::getSearchDepth, result::setSearchDepth);
		this.initialSeparationProperty =
			SettingsProperties.createProperty(
				result::getInitialSeparation, result::setInitialSeparation);
		this.changeAllInFirstRoundProperty =
			SettingsProperties.createBooleanProperty(
				result::isChangeAllInFirstRound,
				result::setChangeAllInFirstRound);
		this.optimizationCriterionProperty =
			SettingsProperties.createProperty(
				result::getOptimizationCriterion,
				result::setOptimizationCriterion);
		this.seedTypeProperty =
			SettingsProperties.createProperty(result::getSeedType,
				result::setSeedType);

		// Clear a stored construct that is no longer in the model; if none
		// was stored and the model has exactly one, preselect it.
		final String localConstruct = this.localConstructProperty.get();
		// The match is an exact, case-sensitive equals on construct names.
		if ((localConstruct != null) &&
			Arrays.stream(this.availableConstructs)
				.noneMatch(ct -> ct.equals(localConstruct)))
		{
			this.localConstructProperty.set(null);
		}
		// This tests the value read before the clearing above. A stale construct is therefore set
		// to null but not replaced, even when the model has exactly one construct.
		if (localConstruct == null)
		{
			// With zero or several constructs the value stays null. addControls then reports it if
			// the chosen criterion needs a target.
			if (this.availableConstructs.length == 1)
			{
				this.localConstructProperty.set(this.availableConstructs[0]);
			}
		}

		// Hands the live groups and seed type properties to the settings object.
		result.setGroupsProperty(this.groupsProperty);
		result.setSeedTypeProperty(this.seedTypeProperty);

		return result;
	}


	/**
	 * Uses targetConstructComboBox, which only createControls assigns, so createControls must run
	 * first.
	 */
	protected void addControls(final PosAlgorithmSettings settings,
		final ModelInfo modelInfo)
	{
		// The rule ignores the box's own value and reads the two properties. It fails only when
		// the criterion needs a target and none is set, so any criterion that does not need one
		// always passes.
		addValidation(this.targetConstructComboBox,
			Translation.IpaAlgorithm_target_construct_missing,
			current -> this.optimizationCriterionProperty.get()
				.isTargetConstructRequired() &&
				(this.localConstructProperty.get() == null));
	}


	/**
	 * These are the two values the disable rule in addControls reads; listing them makes the rule
	 * re-evaluate when either changes.
	 */
	protected List<Observable> getObservables(
		final PosAlgorithmSettings settings)
	{
		// The order is not significant; both are watched together.
		return List.of(this.optimizationCriterionProperty,
			this.localConstructProperty);
	}


	/**
	 * Nothing to copy back, because the properties already write through to the settings.
	 */
	protected void applyPosSettings(final PosAlgorithmSettings settings,
		final ModelFileSettings fileSettings)
	{
	}


	protected void createControls(final AlgorithmOptionsView view,
		final ModelInfo modelInfo, final PosAlgorithmSettings settings)
	{
		// Built here rather than inline because addControls needs the same instance for its
		// disable rule.
		this.targetConstructComboBox =
			ControlFactory.createComboBox(modelInfo.getSession()
				.getLatentVariableNames(), this.localConstructProperty);

		// Groups, iterations and search depth all have a minimum of 2 and a step of 1.
		view.addOption(Translation.common_groups, Parameter.POS_COMMON_GROUPS,
			ControlFactory.createSpinner(2, Integer.MAX_VALUE, 1,
				this.groupsProperty), false);
		view.addOption(Translation.PosAlgorithm_maximum_iterations,
			Parameter.POS_ITERATIONS,
			ControlFactory.createSpinner(2, Integer.MAX_VALUE, 1,
				this.maxIterationsProperty), false);
		view.addOption(Translation.PosAlgorithm_search_depth,
			Parameter.POS_SEARCH_DEPTH,
			ControlFactory.createSpinner(2, Integer.MAX_VALUE, 1,
				this.searchDepthProperty), false);
		view.addOption(Translation.PosAlgorithm_initial_separation,
			Parameter.POS_INITIAL_SEPARATION,
			ControlFactory.createComboBox(InitialSeparation.values(),
				this.initialSeparationProperty), false);

		// Empty label and no parameter, because the check box carries its own text.
		view.addOption(Translation.UNTRANSLATED(""), null,
			ControlFactory.createCheckBox(this.changeAllInFirstRoundProperty,
				Translation.PosAlgorithm_pre_segmentation), false);

		view.addOption(Translation.PosAlgorithm_optimization_criterion,
			Parameter.POS_OPTIMIZATION_CRITERION,
			ControlFactory.createComboBox(OptimizationCriterion.values(),
				this.optimizationCriterionProperty), false);

		view.addOption(Translation.PosAlgorithm_target_construct,
			Parameter.POS_TARGET_CONSTRUCT, this.targetConstructComboBox,
			false);
		view.addOption(Translation.BootstrappingAlgorithm_random_number_generator,
			Parameter.SEED, ControlFactory.createComboBox(
				SeedType.values(), this.seedTypeProperty), false);

		// The listener fires only on later changes, so the call after it sets the starting state.
		// A null criterion leaves the box disabled.
		this.optimizationCriterionProperty
			.addListener(
				(ChangeListener<OptimizationCriterion>)(observable, oldValue,
					newValue) -> updateTargetConstructState(newValue));
		updateTargetConstructState(settings.getOptimizationCriterion());
	}


	private void updateTargetConstructState(
		final OptimizationCriterion criterion)
	{
		// A null criterion counts as not needing a target, so the box is disabled rather than
		// failing.
		final boolean disabled =
			(criterion == null) || !criterion.isTargetConstructRequired();
		this.targetConstructComboBox.setDisable(disabled);
	}


	// The overrides below forward the base class calls to the typed methods.
	@Override
	protected void validateSettings(final AbstractSettings settings,
		final ModelInfo modelInfo)
	{
		// The generic validation hook maps to the typed addControls, which registers the target
		// construct check.
		addControls((PosAlgorithmSettings)settings, modelInfo);
	}


	@Override
	protected List getObservables(final AbstractSettings settings)
	{
		// The raw List return matches the base signature; the typed method supplies the
		// observables.
		return getObservables((PosAlgorithmSettings)settings);
	}


	@Override
	protected AbstractSettings createSettings(
		final ModelFileSettings fileSettings, final ModelInfo modelInfo)
	{
		// Runs first in the dialog's life, because it creates the properties every other method
		// uses.
		return createPosSettings(fileSettings, modelInfo);
	}


	@Override
	protected void applySettings(final AbstractSettings settings,
		final ModelFileSettings fileSettings)
	{
		// The call is kept for symmetry even though the typed method does nothing.
		applyPosSettings((PosAlgorithmSettings)settings, fileSettings);
	}


	@Override
	protected void addControls(final AlgorithmOptionsView view,
		final ModelInfo modelInfo, final AbstractSettings settings)
	{
		// The generic control hook maps to createControls. That method assigns
		// targetConstructComboBox, which the validation rule needs.
		createControls(view, modelInfo, (PosAlgorithmSettings)settings);
	}
}
