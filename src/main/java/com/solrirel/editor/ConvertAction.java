/*
 * The steps run in order: the license check, the open model, the conversion targets for its type,
 * and a choice dialog when there are several targets. Nothing happens when a step finds nothing or
 * the dialog is cancelled. convert then consumes the feature, converts the model and saves it
 * under a free name in the model's project folder. It then makes the new file the converted
 * model's owner, reports it with RESOURCE_ADDED and shows it in the model editor.
 */
package com.solrirel.editor;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

import javafx.scene.control.ChoiceDialog;

import org.apache.commons.io.FilenameUtils;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.api.model.SemModelType;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing7.ModelConversion;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.ui.RingColor;
import com.solrirel.ui.dialog.LockedFeatureDialog;

/**
 * Toolbar button of the model editor that converts the open model into a model of another type:
 * the converted model is saved beside the open one (same name, the other type's extension) and
 * opened. The conversion feature must be licensed.
 */
public class ConvertAction extends MenuAction {

	@Override
	public void execute() {
		// Checked before anything else, so without the feature only the locked-feature dialog
		// appears.
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.CONVM)) {
			new LockedFeatureDialog().show();
			return;
		}
		ModelEditorPane pane = ModelEditorPane.getInstance();
		ModelDocument model = pane.getModel();
		if (model == null) {
			return;
		}
		SemModelType source = model.getEditorType();
		SemModelType[] targets = ModelConversion.supportedTargets(source);
		// A type with no conversion target does nothing and shows no message.
		if (targets.length == 0) {
			return;
		}
		Optional<SemModelType> target;
		// With a single target the dialog is skipped; with several the first is preselected, and
		// closing the dialog without a choice gives an empty Optional.
		if (targets.length == 1) {
			target = Optional.of(targets[0]);
		}
		else {
			ChoiceDialog<SemModelType> dialog = new ChoiceDialog<>(targets[0], Arrays.asList(targets));
			dialog.setHeaderText(null);
			target = dialog.showAndWait();
		}
		target.ifPresent(type -> convert(pane, model, type));
	}

	private void convert(ModelEditorPane pane, ModelDocument model, SemModelType type) {
		// Consumed once a target is chosen, before converting and saving.
		RandomServiceProvider.pickRandom().consume(LicenseFeature.CONVM);
		ModelDocument converted = ModelConversion.createConverter(model.getEditorType(), type).convert(model);
		Workspace project = model.getOwner().getConfig();
		// The base name drops the extension: file Model.abc with target extension xyz gives
		// Model.xyz, or Model (2).xyz if that already exists.
		String name = uniqueName(project, FilenameUtils.getBaseName(model.getOwner().getName()), type.getFileExtension());
		// On a failed save the user gets the generic problem notice and the editor keeps the open
		// model.
		if (!ModelFileService.getInstance().save(converted, new File(project.getFile(), name).toPath(), true)) {
			Dialogs.notifyActionProblem();
			return;
		}
		// Looked up by name only after saving, so the item is the file just written.
		Attachment file = project.getItem(name);
		converted.setOwner(file);
		// Stores that list RESOURCE_ADDED receive the new project item as the value.
		SimpleEventBus.getInstance().report(StoreKey.RESOURCE_ADDED, file);
		pane.setModel(converted);
		ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
	}

	/**
	 * @return "base.ext", or "base (2).ext", "base (3).ext", ... if the project has that file.
	 */
	static String uniqueName(Workspace project, String base, String extension) {
		// Tries the plain name first, then numbers from 2 upward; e.g. with Model.x and Model
		// (2).x present this returns Model (3).x.
		String name = base + "." + extension;
		for (int i = 2; project.containsItem(name); i++) {
			name = base + " (" + i + ")." + extension;
		}
		return name;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.common_convert;
	}

	@Override
	public Icon getIcon() {
		return Icon.DUPLICATE;
	}

	@Override
	public Icon getRingIcon() {
		return Icon.withRing(getIcon(), RingColor.RING_03);
	}
}
