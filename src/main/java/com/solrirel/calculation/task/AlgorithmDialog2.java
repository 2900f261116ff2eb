/*
 * Edits a model's DataSettings through JavaFX controls bound to properties. prepareSettings2,
 * reached through createSettings, makes sure the settings exist, normalises stored values and
 * wraps them in properties kept in this dialog's fields. addControls, validateSettings and
 * getObservables then read those same fields. Each is created or used only when the model supports
 * that feature, so prepareSettings2 has to run before the others. Models built on covariance data
 * get no controls.
 */
package com.solrirel.calculation.task;

import com.solrirel.licensing.icons.Icon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.MissingValueAlgorithm;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.licensing9.Translation;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.integrity5.Parameter;

final public class AlgorithmDialog2 extends DataSettingsDialog { 
	
	/**
	 * These fields are set only by prepareSettings2 and only for the features the model supports,
	 * so any of them can stay null.
	 */
	private ObjectProperty<MissingValueAlgorithm> missingValueAlgorithm;
	private ObjectProperty<String> weightingVector;
	private ComboBox<MissingValueAlgorithm> missingValueBox;
	private BooleanProperty skipCompleteDataset;
	private ObservableSet<CaseGroup> selectedGroups;
	private ComboBox<IndicatorDetails> weightingVectorBox;

	public AlgorithmDialog2() {
		super(Translation.AlgorithmDialog_data.translation(), Icon.DATA);
	}
	
	/**
	 * Builds a tree with a hidden root and two children: the base dataset item and a header whose
	 * children are the case groups. It reads skipCompleteDataset and selectedGroups, so
	 * prepareSettings2 must have created both first.
	 */
	private TreeView<String> buildGroupTree(List<CaseGroup> list) {		
		CheckBoxTreeItem root = new CheckBoxTreeItem();
		
		CheckBoxTreeItem combinedData = new CheckBoxTreeItem(Translation.AlgorithmDialog_base_dataset.translation());
		// The initial check state is read from the settings before the bind below, since after
		// binding the property only mirrors the checkbox.
		combinedData.setSelected(!skipCompleteDataset.get());
		combinedData.setExpanded(true);
		// The bound property becomes read-only and stays the inverse of the checkbox, so
		// unchecking the base dataset sets skipCompleteDataset to true.
		skipCompleteDataset.bind(combinedData.selectedProperty().not());
		
		root.getChildren().add(combinedData);
		
		// CheckBoxTreeItem links parent and child states by default, so checking this header
		// checks every group beneath it.
		CheckBoxTreeItem<String> group_model = new CheckBoxTreeItem<String>(Translation.AlgorithmDialog_group_datasets.translation());
		group_model.setSelected(false);
		group_model.setExpanded(true);
		
		root.getChildren().add(group_model);
		
		list.stream()
			.map(group -> {
				var sub = new CheckBoxTreeItem<String>(group.getName());						
				// Each checkbox change is written straight into the shared selectedGroups set,
				// which is what the settings keep.
				sub.selectedProperty().addListener((observable, oldValue,  newValue) -> {
					if(newValue) {
						selectedGroups.add(group);
					}else {
						selectedGroups.remove(group);
					}
				});
				
				return sub;
			})
			.forEach(group_model.getChildren()::add);
		
		// Restores the saved check marks by matching names after the listeners exist. Selecting a
		// group makes its listener add it to the set again, which a set ignores as a duplicate.
		group_model.getChildren()
			.stream()
			.map(CheckBoxTreeItem.class::cast)
			.forEach(cti -> cti.setSelected(selectedGroups.stream()
				.anyMatch(group -> group.getName().equals(cti.getValue().toString()))			
			));
				
		var treeView = new TreeView<String>();
		treeView.setRoot(root);
		treeView.setShowRoot(false);
		treeView.setCellFactory(CheckBoxTreeCell.<String>forTreeView());
		return treeView;
	}

	
	protected void addControls(AlgorithmOptionsView root, ModelInfo modelInfo, DataSettings settings) {
		// The conditions below match those in prepareSettings2, so each property handed to a
		// control has already been created.
		if(modelInfo.getModelSpec().isCovarianceData()) return;
		if(modelInfo.getModelSpec().containsMissingValues()) {
			missingValueBox = ControlFactory.createComboBox(MissingValueAlgorithm.releasedAlgorithms(), missingValueAlgorithm);		
			root.addOption(Translation.AlgorithmDialog_missing_value_algorithm, Parameter.MISSING_VALUE_ALGORITHM, missingValueBox, true);			
		}		
		if(modelInfo.getContext().supportsWeightingVector()) {
			weightingVectorBox = createIndicatorComboBox(modelInfo.getModelSpec().getIndicators(), weightingVector);			
			root.addOption(Translation.AlgorithmDialog_weighting_vector, Parameter.WEIGHTING_VECTOR, weightingVectorBox, true);			
		}
		if(modelInfo.getContext().isMultigroupPossible()) {
			if(modelInfo.getModelSpec().getGroupModel().getGroups().size() > 0) {
				root.addOption(Translation.AlgorithmDialog_data_groups, Parameter.DATAGROUP, buildGroupTree(modelInfo.getIndicators()), true);
			}
		}		
	}	
	
	/**
	 * Fills a combo box with indicators and keeps refBoundProperty equal to the chosen indicator's
	 * name, or null when nothing is chosen.
	 */
	public static ComboBox<IndicatorDetails> createIndicatorComboBox(IndicatorDetails[] indicators, ObjectProperty<String> refBoundProperty) {
		ComboBox<IndicatorDetails> box = new ComboBox<IndicatorDetails>();
		box.setPromptText(Translation.common_please_chose.translation());		
		
		//to unselect
		box.getItems().add(null);
		
		box.setButtonCell(new SettingCell());
		box.setCellFactory(lv -> new SettingCell());
		
		if(indicators != null) {
			
			box.getItems().addAll(indicators);
			// For example, with a stored name of "x1" the indicator called x1 is preselected. A
			// name with no match selects the null entry.
			if(refBoundProperty.get() != null) {
				box.getSelectionModel().select(				
					Arrays.stream(
						indicators
					)
					.filter(s -> s.getName().equals(refBoundProperty.get()))
					.findFirst()
					.orElse(null)					
				);
			}
		}
		
		// Registered after the initial selection, so building the box does not write to the
		// property.
		box.valueProperty().addListener((ObservableValue<? extends IndicatorDetails> observable, IndicatorDetails oldValue, IndicatorDetails newValue) -> {
			refBoundProperty.set(newValue != null ? newValue.getName() : null);
		});
		
		return box;
	}

	/**
	 * Reuses the stored DataSettings or creates and attaches new ones, so edits made through the
	 * properties land in modelFileSettings.
	 */
	protected DataSettings prepareSettings2(ModelFileSettings modelFileSettings, ModelInfo info) {
		DataSettings ms;
		if(modelFileSettings.getDataSettings() == null) {		
			ms = new DataSettings();		
			ms.setSelectedGroups(Set.of());			
			modelFileSettings.setDataSettings(ms);
		}else {
			ms = modelFileSettings.getDataSettings();
		}
		
		if(info.getModelSpec().isCovarianceData()) {
			return ms;
		}
		
		if(info.getModelSpec().containsMissingValues()) {
			// A missing or NONE algorithm defaults to mean replacement when the data contains
			// missing values.
			if(ms.getAlgorithm() == null || ms.getAlgorithm() == MissingValueAlgorithm.NONE) {
				ms.setAlgorithm(MissingValueAlgorithm.MEAN_REPLACEMENT);
			}
			this.missingValueAlgorithm = SettingsProperties.createProperty(ms::getAlgorithm, ms::setAlgorithm);
		}
		
		if(info.getContext().supportsWeightingVector()) {
			String v = ms.getWeightingVector();
			// A stored weighting vector that names an indicator the model lacks is cleared. A
			// blank value is left as it is.
			if(StringUtils.isNotBlank(v)&& !info.hasIndicator(v)) {
				ms.setWeightingVector(null);
			}
			this.weightingVector = SettingsProperties.createProperty(ms::getWeightingVector, ms::setWeightingVector);
		}
		
		if(info.getContext().isMultigroupPossible()) {
			if(info.getModelSpec().getGroupModel().getGroups().size() > 0) {
				// Stored groups are re-matched against the current model, and the result replaces
				// the stored set so the settings and the observable set start from the same
				// groups.
				Set<CaseGroup> groups = CaseGroup.matchAndMap(ms.getSelectedGroups(), info.getIndicators());  
				ms.setSelectedGroups(groups);		
				
				this.skipCompleteDataset = SettingsProperties.createBooleanProperty(ms::isSkipCompleteDataset, ms::setSkipCompleteDataset);
				selectedGroups = SettingsProperties.createObservableSet(groups);
			}
		}
		return ms;
	}
	
	/**
	 * Includes only the properties that prepareSettings2 created. The group selections are not
	 * included.
	 */
	protected List<Observable> getObservables(DataSettings dataSettings) {
		List<Observable> observables = new ArrayList<>();
		if(weightingVector != null)observables.add(weightingVector);
		if(missingValueAlgorithm != null) observables.add(missingValueAlgorithm);
		return observables;
	}
	
	/**
	 * Each predicate returns true in the situation that its message describes. For the weighting
	 * vector, choosing nothing passes, while an unknown indicator, missing scale information or a
	 * non-metric scale fails.
	 */
	protected void validateSettings(DataSettings settings, ModelInfo info) {
		if(info.getModelSpec().containsMissingValues()) {
			if(!info.getModelSpec().isCovarianceData()) {				
				addValidation(missingValueBox, Translation.AlgorithmDialog__missing_values_need_to_be_handled_ff, current -> {
					return missingValueAlgorithm.get() == null || missingValueAlgorithm.get() == MissingValueAlgorithm.NONE;				
				});	
				
				addValidation(missingValueBox, Translation.AlgorithmDialog__pairwise_deletion_not_supported, current -> {		
					// Fails when the chosen algorithm is not supported in the model's context.
					return !info.getContext().isSupported(missingValueAlgorithm.get());		
				});	
			}
		}
		if(info.getContext().supportsWeightingVector()) {
			if(!info.getModelSpec().isCovarianceData()) {
				addValidation(weightingVectorBox, Translation.AlgorithmDialog__weighting_vector_has_to_be_of_metric_scale, current -> {					
					
					String ref = weightingVector.get();
					if(ref == null) return false;
					var ind = info.getModelSpec().getIndicator(ref);
					
					return ind == null || 
						ind.getScaleInformation() == null ||
						ind.getScaleInformation().getType() == null || 
						ind.getScaleInformation().getType() != ScaleType.METRIC;				
				});
			}
		}
	}

	/**
	 * These overrides cast to DataSettings, which holds because createSettings returns the
	 * DataSettings built by prepareSettings2.
	 */
	@Override
	protected void validateSettings(AbstractSettings settings, ModelInfo info) {
		validateSettings((DataSettings)settings, info);
	}

	@Override
	protected List getObservables(AbstractSettings settings) {
		return getObservables((DataSettings)settings);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo info) {
		return prepareSettings2(modelFileSettings, info);
	}

	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo info, AbstractSettings settings) {
		addControls(view, info, (DataSettings) settings);				
	}
}
