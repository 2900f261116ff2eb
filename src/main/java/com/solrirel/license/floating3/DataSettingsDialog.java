/*
 * Base class for one settings page of the algorithm dialog. The dialog first passes in the file
 * settings (setValues), the model info (handleChange) and itself (bindModel). buildPanel then
 * makes the settings object, lets the subclass add its controls, attaches one listener to the
 * values the rules read and validates once. Each validation clears this page's errors and warnings
 * in the dialog before the subclass rules run, so messages never pile up. dispose detaches the
 * listeners and hands the settings back through applySettings.
 */
package com.solrirel.license.floating3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.GridPane;

import com.solrirel.SolriRelApplication;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.calculation.task.AlgorithmDialog;
import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * One page of the algorithm dialog: it takes its settings object from the model file settings,
 * builds its options and checks them again whenever one of the values its rules read changes.
 * Errors and warnings go to the dialog, which marks the page's tab and blocks the start while
 * there are errors.
 *
 * @param <E> the settings the page edits
 */
public abstract class DataSettingsDialog<E extends AbstractSettings> implements AlgorithmBase<E> {

	/**
	 * Style class that addValidation puts on a control that fails its rule.
	 */
	private static final String ERROR_STYLE = "danger";

	private final String title;
	private final Icon icon;
	/**
	 * Set by setValues, handleChange and bindModel; buildPanel reads the file settings and model
	 * info, so those calls must come before it.
	 */
	private ModelFileSettings fileSettings;
	private ModelInfo modelInfo;
	private AlgorithmDialog dialog;
	/**
	 * Null until buildPanel runs; validate and dispose leave it alone until then.
	 */
	private E settings;
	/**
	 * Starts empty, so stopObserving does nothing before the first build.
	 */
	private List<Observable> observed = List.of();
	/**
	 * A single listener instance, so removeListener removes exactly what addListener added; a new
	 * lambda on each call would stay attached.
	 */
	private final InvalidationListener revalidate = observable -> validate();

	/**
	 * The page of an algorithm, named after it.
	 */
	protected DataSettingsDialog(AlgorithmType algorithm) {
		// The title is the algorithm's translated name.
		this(algorithm.getTranslationKey().translation(), algorithm.getIcon());
	}

	protected DataSettingsDialog(String title, Icon icon) {
		this.title = title;
		this.icon = icon;
	}

	/**
	 * The page's settings object, taken from the model file settings (and stored there when it is
	 * missing, so that the edits are saved with the model).
	 */
	protected abstract E createSettings(ModelFileSettings fileSettings, ModelInfo modelInfo);

	protected abstract void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, E settings);

	/**
	 * The values the page's rules read; a change of one of them checks the page again.
	 */
	protected List<Observable> getObservables(E settings) {
		return List.of();
	}

	/**
	 * The page's rules: they report through {@link #addError}, {@link #showWarning} and
	 * {@link #addValidation}.
	 */
	protected void validateSettings(E settings, ModelInfo modelInfo) {
	}

	/**
	 * Copies what the page holds apart from its settings object back into the model file settings
	 * when the page is closed.
	 */
	protected void applySettings(E settings, ModelFileSettings fileSettings) {
	}

	@Override
	public void setValues(ModelFileSettings values) {
		this.fileSettings = values;
	}

	@Override
	public void handleChange(ModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}

	@Override
	public void bindModel(AlgorithmDialog algorithmDialog) {
		this.dialog = algorithmDialog;
	}

	@Override
	public void buildPanel(GridPane grid, Consumer<DisplayNamed> parent) {
		// A rebuild first detaches the listeners of the previous settings object, so its values no
		// longer trigger validation.
		stopObserving();
		settings = createSettings(fileSettings, modelInfo);
		addControls(new AlgorithmOptionsView(grid, parent), modelInfo, settings);
		observed = new ArrayList<>(getObservables(settings));
		observed.forEach(observable -> observable.addListener(revalidate));
		// Validates once right away, so the tab is marked before the user changes anything.
		validate();
	}

	/**
	 * Whether the page has options to show; a page without any is left out of the dialog.
	 */
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Icon getPanelNode() {
		return icon;
	}

	@Override
	public void refresh() {
		// Only runs the rules again; the controls are not rebuilt.
		validate();
	}

	@Override
	public void dispose() {
		stopObserving();
		// Nothing is written back when the panel was never built.
		if (settings != null) {
			applySettings(settings, fileSettings);
		}
	}

	@Override
	public String getName() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	protected final E getSettings() {
		return settings;
	}

	protected final void addError(LocalizedMessage message) {
		// Without a bound dialog the message is dropped.
		if (dialog != null) {
			dialog.addError(this, message.translation());
		}
	}

	protected final void showWarning(LocalizedMessage message) {
		if (dialog != null) {
			dialog.addWarning(this, message.translation());
		}
	}

	/**
	 * Checks one rule at once: while it holds for the control's value, the message is an error of
	 * this page and the control is marked.
	 */
	protected final void addValidation(Node control, LocalizedMessage message, Predicate<Object> invalid) {
		// Only combo-box-like controls give a value; for any other control, or a null one, the
		// predicate gets null.
		Object value = control instanceof ComboBoxBase<?> box ? box.getValue() : null;
		boolean failed = invalid.test(value);
		if (failed) {
			addError(message);
		}
		if (control != null) {
			// The style class is removed first, so a control that now passes loses the mark and
			// one that fails carries it only once.
			control.getStyleClass().remove(ERROR_STYLE);
			if (failed) {
				control.getStyleClass().add(ERROR_STYLE);
			}
		}
	}

	/**
	 * A link to a page of the online documentation, opened in the system's browser.
	 */
	protected final Hyperlink createHelpLink(String url) {
		Hyperlink link = new Hyperlink(Translation.AbstractDialog_show_help.translation());
		link.setOnAction(event -> SolriRelApplication.openUrlInExternalBrowser(url));
		return link;
	}

	/**
	 * Closes the algorithm dialog, then runs the action (e.g. one that goes back to the model).
	 */
	protected final void runAfterClose(Runnable action) {
		if (dialog != null) {
			dialog.closeDialog();
		}
		// The action runs even when no dialog is bound.
		action.run();
	}

	private void validate() {
		if (dialog != null) {
			// Only this page's messages are removed; other pages keep theirs.
			dialog.removeError(this);
			dialog.removeWarning(this);
		}
		if (settings != null) {
			// The rules run only after buildPanel, with the model info handleChange last passed
			// in.
			validateSettings(settings, modelInfo);
		}
	}

	private void stopObserving() {
		observed.forEach(observable -> observable.removeListener(revalidate));
		observed = List.of();
	}
}
