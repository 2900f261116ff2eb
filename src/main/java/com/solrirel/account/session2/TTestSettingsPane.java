/*
 * Builds the options page of the multigroup analysis. createSettings loads or creates the stored
 * settings, keeps only groups the data file still has, and wraps both sides in observable sets.
 * addControls shows one column of check boxes per side that edits those sets, getObservables hands
 * the sets to the dialog, and validateSettings checks them. createSettings must run before the
 * other methods, since groupsA and groupsB are null until then.
 */
package com.solrirel.account.session2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.collections.ObservableSet;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.ttest.TTestSettings;
import com.solrirel.integrity5.Parameter;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

/**
 * Options page of the multi-group analysis: the data groups on side A and on side B of the
 * comparison, one check box per group of the data file.
 */
public class TTestSettingsPane extends DataSettingsDialog<TTestSettings> {

	private ObservableSet<CaseGroup> groupsA;
	private ObservableSet<CaseGroup> groupsB;

	public TTestSettingsPane() {
		super(AlgorithmType.MGA);
	}

	/**
	 * Stored groups are matched to the groups of the data file by id; those no longer there are
	 * dropped.
	 */
	@Override
	protected TTestSettings createSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		TTestSettings settings = fileSettings.getTTestAlgorithmSettings();
		// A model file without stored t-test settings gets fresh ones, which are attached to the
		// file settings at once.
		if (settings == null) {
			settings = new TTestSettings();
			fileSettings.setTTestAlgorithmSettings(settings);
		}
		List<CaseGroup> groups = modelInfo.getIndicators();
		settings.setGroupsA(CaseGroup.matchAndMap(settings.getGroupsA(), groups));
		settings.setGroupsB(CaseGroup.matchAndMap(settings.getGroupsB(), groups));
		// The sets are built after matchAndMap, so they start with the matched groups only.
		groupsA = SettingsProperties.createObservableSet(settings.getGroupsA());
		groupsB = SettingsProperties.createObservableSet(settings.getGroupsB());
		return settings;
	}

	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, TTestSettings settings) {
		view.addOption(Translation.MgaAlgorithm_groups_a, Parameter.DATAGROUP, groupChoice(modelInfo.getIndicators(), groupsA), false);
		view.addOption(Translation.MgaAlgorithm_groups_b, Parameter.DATAGROUP, groupChoice(modelInfo.getIndicators(), groupsB), false);
	}

	private static VBox groupChoice(List<CaseGroup> groups, ObservableSet<CaseGroup> chosen) {
		VBox box = new VBox(5);
		for (CaseGroup group : groups) {
			CheckBox check = new CheckBox(group.getName());
			// A box starts ticked when its group is already chosen; the set's contains decides
			// this, so CaseGroup equality matters.
			check.setSelected(chosen.contains(group));
			// Ticking adds the group to this side's set and unticking removes it. The listener
			// captures that set, so each column of boxes edits only its own side.
			check.selectedProperty().addListener((observable, oldValue, selected) -> {
				if (selected) {
					chosen.add(group);
				} else {
					chosen.remove(group);
				}
			});
			box.getChildren().add(check);
		}
		return box;
	}

	@Override
	protected List<Observable> getObservables(TTestSettings settings) {
		return List.of(groupsA, groupsB);
	}

	@Override
	protected void validateSettings(TTestSettings settings, ModelInfo modelInfo) {
		if (groupsA.isEmpty()) {
			addError(Translation.MgaAlgorithm_at_least_one_datagroup_a_must_be_chosen);
		}
		if (groupsB.isEmpty()) {
			addError(Translation.MgaAlgorithm_at_least_one_datagroup_b_must_be_chosen);
		}
		Set<CaseGroup> all = new HashSet<>(groupsA);
		all.addAll(groupsB);
		// An empty side already has its own error, so this check runs only when both sides have
		// groups. For example, A = {g1} and B = {g1} give one distinct group and an error, while A
		// = {g1} and B = {g1, g2} pass.
		if (!groupsA.isEmpty() && !groupsB.isEmpty() && all.size() < 2) {
			addError(Translation.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen);
		}
	}
}
