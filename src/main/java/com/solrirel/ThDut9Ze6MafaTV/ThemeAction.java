/*
 * Editor action that applies one path color scheme to the document. Once the MOTHM license check
 * passes, the feature is consumed and the scheme is stored on the root document. The action then
 * gathers the elements to restyle, puts the document first, and returns a change set holding the
 * color sheet built by the style service. It is always enabled, and its icon and label come from
 * the scheme.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.SemModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license4.JobScheduler;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.ui.dialog.LockedFeatureDialog;

public class ThemeAction extends ContextAction {

	private JobScheduler themeService = DefaultStyleFactory.getInstance();
	private PathColorScheme themeType;


	public ThemeAction(EditorContext context, PathColorScheme themeType) {
		super(context);
		// A null scheme is stopped here only when assertions are enabled.
		assert themeType != null;
		this.themeType = themeType;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		if (!RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.MOTHM)) {
			new LockedFeatureDialog().show();
			return null;
		}
		RandomServiceProvider.pickRandom().consume(LicenseFeature.MOTHM);
		ModelDocument document = context.getRootElement();
		document.setThemeType(themeType);
		final ChangeSet changes = new ChangeSet();
		List<StyledElement> targetElements = context.getDocument().flattenElements();
		// If the document yields no elements, or only its ROOT element, the flattened elements of
		// the root document are added. Example: a list holding just ROOT grows to ROOT plus every
		// flattened root element.
		if (targetElements.isEmpty() || (targetElements.size() == 1 && targetElements.get(0).getModelType() == ModelElementType.ROOT)) {
			targetElements.addAll(document.flattenElements());
		}
		// Index 0 holds the document, so it comes before every element passed to createColorSheet.
		targetElements.add(0, document);
		changes.add(themeService.createColorSheet(targetElements, themeType));
		return changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType model, OptionsModel options) {
		return new SimpleBooleanProperty(true);
	}

	@Override
	public Icon getIcon() {
		return themeType.getIcon();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return themeType.getTranslationKey();
	}
}
