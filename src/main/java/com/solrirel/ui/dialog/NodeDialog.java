/*
 * Builds a dialog for editing a model node's captions, margin and indicator settings, and turns
 * the edits into a change set when the dialog is applied. The constructor copies the node's values
 * into observable properties. buildContent lays out controls bound to those properties and calls
 * addExtraFields so subclasses can insert their own rows. Listeners and updateFieldValidity re-run
 * validateCaptions, which keeps errorMessage set while any input is invalid, and that disables
 * apply. On apply, createChanges collects bindings and marker edits, then addExtraChanges appends
 * the subclass's changes.
 */
package com.solrirel.ui.dialog;

import atlantafx.base.theme.Styles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.YesNo;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.integrity3.NumberFormats;

/**
 * A configuration dialog that allows users to modify basic properties
 * of a given model element.
 */
public abstract class NodeDialog extends BaseDialog<ToggleAction> {
	/**
	 * Full-width rows use 350, paired controls get half each (175), and titles ask for twice this
	 * width (700).
	 */
	static final double COLUMN_WIDTH = 350;
	
	protected ModelNode model;
	private FlowPane contentPane;
	private NameEditModel presenter;
	private StringProperty reportLabel;
	private StringProperty modelCaption;
	
	/**
	 * Working copies of the node's settings; they reach the model only through the bindings built
	 * in createChanges.
	 */
	private IntegerProperty margin = new SimpleIntegerProperty();
	private ObjectProperty<YesNo> folded = new SimpleObjectProperty<>();
	private ObjectProperty<AlignmentPosition> indicatorAlignment = new SimpleObjectProperty<>();
	private ObjectProperty<IndicatorSortOrder> indicatorSortOrder = new SimpleObjectProperty<>();
	/**
	 * Non-null while some input is invalid, which keeps apply disabled through disableCondition.
	 */
	private final ObjectProperty<LocalizedMessage> errorMessage = new SimpleObjectProperty<>();
	/**
	 * Number fields whose text does not currently parse; any entry here makes validateCaptions
	 * report an invalid number.
	 */
	private final Set<TextField> invalidNumberFields = new HashSet<>();
	
	/**
	 * Creates a new dialog for the given model node.
	 */
	public NodeDialog(ModelNode model) {
		super(model.getModelType().getDescription(), DialogAction.cancel, DialogAction.apply);

		this.model = model;

		presenter = new NameEditModel(model);
		
		modelCaption = presenter.labelProperty();
		reportLabel = presenter.nameProperty();
		
		modelCaption.addListener((ChangeListener<String>)(a, b, c) -> validateCaptions());
		reportLabel.addListener((ChangeListener<String>)(a, b, c) -> validateCaptions());
		
		margin.set(model.getMargin());
		// The node's indicator-visible flag is shown as the YesNo "folded" choice and written back
		// through bindElementFlag.
		folded.set(model.getIndicatorVisible() ? YesNo.YES : YesNo.NO);
		indicatorAlignment.set(model.getIndicatorAlignment());
		indicatorSortOrder.set(model.getIndicatorSortOrder());

		// Validates once at the start, so a node that already has a blank caption opens with apply
		// disabled.
		validateCaptions();
	}
	
	/**
	 * Called last in createChanges, after every base change has been added to the set.
	 */
	protected abstract void addExtraChanges(ChangeSet set, ModelNode model);

	/**
	 * The problem that keeps the dialog from being applied; null when there is none.
	 */
	protected ObjectProperty<LocalizedMessage> errorMessageProperty() {
		return errorMessage;
	}

	/**
	 * Shows what the item (a setting) means.
	 */
	protected void addNotice(DisplayNamed item) {
		Dialogs.showInfo(Translation.UNTRANSLATED(item.getDisplayName()));
	}

	/**
	 * Adds a full-width row with an optional localized label on top of
	 * the given {@link Region}.
	 * 
	 * @param caption Localized label caption
	 * @param item optional item opened when the label is clicked
	 * @param control {@link Region}
	 */
	protected VBox addRowWithAction(LocalizedMessage caption, DisplayNamed item, Region control) {
		// Obey default width
		control.setMinWidth(COLUMN_WIDTH);
		// Min and max are both fixed, so the row is exactly one column wide whatever the control
		// prefers.
		control.setMaxWidth(COLUMN_WIDTH);
		
		Runnable action = null;
		if (item != null)
			action = () -> { addNotice(item); }; 
		
		VBox box = new VBox(3, ControlFactory.createLinkOrLabel(caption, action), control);
		// contentPane is only assigned in buildContent, so the row helpers work only from then on,
		// for example inside addExtraFields; rows appear in call order.
		contentPane.getChildren().add(box);
		
		return box;
	}
	
	/**
	 * Adds a full-width row with an optional localized label on top of
	 * the given {@link Region}.
	 * 
	 * @param caption Localized label caption
	 * @param control {@link Region}
	 */
	protected VBox addRow(LocalizedMessage caption, Region control) {
		return addRowWithAction(caption, null, control);
	}

	/**
	 * Adds the given region directly to the content pane.
	 * 
	 * @param control {@link Region}
	 */
	protected void addToPane(Region control) {
		contentPane.getChildren().add(control);
	}

	protected void addTitle(LocalizedMessage caption) {
		Label label = ControlFactory.createLabel(caption, Styles.TITLE_2, Styles.ACCENT);
		label.setPadding(new Insets(5, 0, 2, 0));
		// The label asks for more width than the pane allows (700 against 360), so the flow pane
		// puts it on a line of its own.
		label.setMinWidth(COLUMN_WIDTH * 2);

		contentPane.getChildren().add(label);
	}
	

	@Override
	protected ObservableValue<Boolean> disableCondition(DialogAction action) {
		if (action == DialogAction.apply) {
			// The isNotNull binding follows errorMessage, so apply re-enables as soon as
			// validation clears the message.
			return errorMessageProperty().isNotNull();
		}
		// Actions other than apply get no disable condition.
		return null;
	}

	/**
	 * Implemented by subclasses to add their extra fields, from top to bottom
	 */
	protected abstract void addExtraFields();
	
	protected ToggleAction createChanges(DialogAction action) {
		if (action == DialogAction.apply) {
			ChangeSet set = new ChangeSet(true);
	
			// Types with a static model label get no text binding; otherwise the binding is added
			// even when the text is unchanged.
			if (!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_MODEL_LABEL)) {
				set.add(PropertyBinding.bindElementText(model, modelCaption.get()));
			}
			
			if (!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_REPORT_LABEL)) {
				set.add(PropertyBinding.bindElementLabel(model, reportLabel.get()));
			}
			
			// The margin binding is added for every node type, not only those with movable
			// children.
			set.add(PropertyBinding.bindMargin(model, margin.get()));
			
			if (model.getModelType().hasCharacteristic(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN)) {
				
				// The bindings are only collected here, so the model still holds its old values
				// and can be compared with the edits. For example, a margin of 10 edited to 20
				// sets changed and adds a marker edit; a change to the folded flag alone does not.
				boolean changed = (model.getMargin() != margin.get());
				
				set.add(PropertyBinding.bindIndicatorAlignment(model, indicatorAlignment.get()));
				set.add(PropertyBinding.bindIndicatorSortOrder(model, indicatorSortOrder.get()));
				set.add(PropertyBinding.bindElementFlag(model, folded.getValue() == YesNo.YES));

				changed |= (model.getIndicatorAlignment() != indicatorAlignment.get());
				changed |= (model.getIndicatorSortOrder() != indicatorSortOrder.get());
				
				if (changed)
					set.add(new AddMarkerEdit(model, indicatorAlignment.get()));				
				
				ModelDocument doc = model.getParent();
				// The group returned by the editor behaviour for this document is appended when
				// one exists.
				doc.getEditorType().behavior().findGroupById(doc).ifPresent(set::add);
				
			}
			
			
			// Runs only when the caption really changed; StringUtils.equals also treats two nulls
			// as equal.
			if (!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_MODEL_LABEL) && !StringUtils.equals(model.getName(), modelCaption.get())) {
				
				List<ModelNode> nodesToConsider = model.neighbourList(true)
					.stream()
					.filter(node -> node.getModelType().hasCharacteristic(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN))
					.filter(node -> node.getIndicatorSortOrder() == IndicatorSortOrder.ALPHABETICALLY)
					.collect(Collectors.toList());
				
				nodesToConsider.forEach(node -> {
					boolean changed = false;
					
					AlignmentPosition position = node.getIndicatorAlignment();
					
					// The X check is true only when every MOVE_WITH_LV neighbour of the edited
					// node's type has the same X. X values 40, 40, 40 give one distinct value and
					// true; 40, 80 give false; no such neighbours give a count of 0 and also
					// false.
					boolean sameX = node.neighboursWith(true, ModelCharacteristic.MOVE_WITH_LV).stream().filter(n -> n.getModelType() == model.getModelType()).map(n -> n.getX()).distinct().count() == 1;
					boolean sameY = node.neighboursWith(true, ModelCharacteristic.MOVE_WITH_LV).stream().filter(n -> n.getModelType() == model.getModelType()).map(n -> n.getY()).distinct().count() == 1;
					
					// LEFT and RIGHT alignments need a shared X and TOP and BOTTOM a shared Y; any
					// other alignment never adds a marker edit.
					changed |= position == AlignmentPosition.LEFT && sameX;
					changed |= position == AlignmentPosition.RIGHT && sameX;
					changed |= position == AlignmentPosition.TOP && sameY;
					changed |= position == AlignmentPosition.BOTTOM && sameY;
					
					if (changed) {
						set.add(new AddMarkerEdit(node, position));
					}
				});
			}
			
			addExtraChanges(set, model);
			
			return set;
			
		}
		// Cancel produces no changes.
		return null;
	}

	@Override
	protected final void buildContent(VBox pane) {
		contentPane = new FlowPane();
		contentPane.setPadding(new Insets(0));
		contentPane.setVgap(10);
		contentPane.setHgap(10);
		// The column width plus the 10-pixel horizontal gap.
		contentPane.setMinWidth(COLUMN_WIDTH + 10);
		contentPane.setMaxWidth(COLUMN_WIDTH + 10);
		
		pane.getChildren().add(contentPane);
		
		if (!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_MODEL_LABEL)) {
			// The bidirectional binding writes typed text into modelCaption, whose listener
			// re-runs validation on every change.
			TextArea area = new TextArea(); area.textProperty().bindBidirectional(modelCaption);
			area.setMinHeight(60);
			area.setMaxHeight(60);
			addRow(Translation.ConfigurationDialog_caption_in_model, area);
		} else {
			// Static captions are shown as read-only labels instead of editable fields.
			addRow(Translation.ConfigurationDialog_caption_in_model, ControlFactory.createLabel(modelCaption));
		}
		
		if (!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_REPORT_LABEL)) {
			// Report Label
			TextField textField = new TextField();
			textField.textProperty().bindBidirectional(reportLabel);
			addRow(Translation.ConfigurationDialog_caption_in_report, textField);
		} else {
			addRow(Translation.ConfigurationDialog_caption_in_report, ControlFactory.createLabel(reportLabel));
		}
		
		// Subclass rows go between the caption rows and the margin and indicator rows.
		addExtraFields();

		
		if (model.getModelType().hasCharacteristic(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN)) {
			Spinner<Integer> marginBox = ControlFactory.createSpinner(0, 300, 10, margin);
			ComboBox<YesNo> combo = ControlFactory.createComboBox(YesNo.values(), folded, YesNo::getDescription);
			ComboBox<AlignmentPosition> cbAlignment = ControlFactory.createComboBox(AlignmentPosition.values(), indicatorAlignment, AlignmentPosition::getShortDescription);
			ComboBox<IndicatorSortOrder> cbSort = ControlFactory.createComboBox(IndicatorSortOrder.values(), indicatorSortOrder, IndicatorSortOrder::getDescription);
	
			// The cast applies before the division, so each control gets 350 / 2 = 175; two of
			// them plus 5 spacing take 355 of the pane's 360.
			HBox row1 = new HBox(5, 
				addLabeledControl(Translation.ConfigurationDialog_indicator_alignment, cbAlignment, (int) COLUMN_WIDTH / 2), 
				addLabeledControl(Translation.ConfigurationDialog_indicator_sort_order, cbSort, (int) COLUMN_WIDTH / 2)
			);
	
			HBox row2 = new HBox(5,
				addLabeledControl(Translation.ConfigurationDialog_margin, marginBox, (int) COLUMN_WIDTH / 2), 
				addLabeledControl(Translation.ConfigurationDialog_Folded, combo, (int) COLUMN_WIDTH / 2)
			);
			
			contentPane.getChildren().add(row1);
			contentPane.getChildren().add(row2);
		} else {
			Spinner<Integer> marginBox = ControlFactory.createSpinner(0, 300, 10, margin);

			HBox row1 = new HBox(5, 
				addLabeledControl(Translation.ConfigurationDialog_margin, marginBox, (int) COLUMN_WIDTH / 2), 
				new Pane()
			);
			
			contentPane.getChildren().add(row1);
		}
	}

	private void validateCaptions() {
		// Clears the error first, so the message is only present while a caption is blank or a
		// number field holds an invalid value.
		errorMessageProperty().set(null);
		// The caption check runs after this one, so when both problems exist the blank-caption
		// message is the one shown.
		if (!invalidNumberFields.isEmpty())
			errorMessageProperty().set(Translation.common_not_a_valid_number);

		// A blank caption counts only for captions the type lets the user edit.
		if ((!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_MODEL_LABEL) && StringUtils.isBlank(modelCaption.get()))
				|| (!model.getModelType().hasCharacteristic(ModelCharacteristic.STATIC_REPORT_LABEL) && StringUtils.isBlank(reportLabel.get())))
		{
			errorMessageProperty().set(Translation.ConfigurationDialog_captions_must_not_be_empty);
		}
	}


	@Override
	protected final Dimension2D preferredSize() {
		return null; 
	}
	
	protected VBox addLabeledControl(LocalizedMessage caption, Control control, int width) {
		return addLabeledControl(caption, control, width, false);
	}

	protected VBox addLabeledControl(LocalizedMessage caption, Control control, int width, boolean highlight) {
		control.setMinWidth(width);
		control.setMaxWidth(width);	
		
		// The caption is translated here, so the label text is fixed when it is created.
		Label label = new Label(caption.translation());
		label.getStyleClass().add(Styles.TEXT_BOLD);
		if (highlight)
			label.getStyleClass().add(Styles.ACCENT);
		
		return new VBox(3, label, control);
	}

	protected void updateFieldValidity(TextField field, StringProperty property) {
		boolean valid = true;
		// Empty or whitespace-only text counts as valid; only a non-blank value that NumberFormats
		// cannot parse, such as "abc", marks the field invalid.
		String value = StringUtils.trimToNull(property.get());
		if (value != null) {
			Double d = NumberFormats.parseDouble(value, null);
			if (d == null) {
				valid = false;
			}
		}
		if (valid)
			invalidNumberFields.remove(field);
		else
			invalidNumberFields.add(field);
		// The invalid set is updated before validation runs, so the error message already reflects
		// this field when the danger style is applied.
		validateCaptions();
		field.pseudoClassStateChanged(Styles.STATE_DANGER, !valid);
	}

	@Override
	protected ToggleAction convertResult(DialogAction action) {
		// The dialog's result is the change set from createChanges, which is null for cancel.
		return this.createChanges(action);
	}

}
