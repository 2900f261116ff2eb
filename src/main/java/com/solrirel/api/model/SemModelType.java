/*
 * Enumerates the five model kinds an editor can create and ties each one to its file extension,
 * icon text, editor behavior class, validator class, menu label, license feature and the sets of
 * element types that may be constructed or deleted. The behavior and validator are stored as
 * classes, not instances: behavior() and validate() build a fresh object reflectively through its
 * no-argument constructor on every call. Icons, ring colors and short names are picked per
 * constant by switches rather than stored fields. activeValues() narrows the list by license,
 * while sortedValues() returns all kinds in a fixed display order.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.Settings;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.GscaModelFactory;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.LatentVariableStrategy;
import com.solrirel.core.model.edit.RegressionModelBehavior;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.ProcessModelBuilder;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.SemItemBuilder;
import com.solrirel.pathmodel.validation.ModelValidator;
import com.solrirel.pathmodel.validation.PathModelValidator;
import com.solrirel.pathmodel.validation.RegressionModelValidator;
import com.solrirel.pathmodel.validation.PathModelValidator4;
import com.solrirel.pathmodel.validation.ProcessModelValidator;
import com.solrirel.pathmodel.validation.PathModelValidator6;
import com.solrirel.ui.RingColor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum SemModelType implements Settings
{
    /**
     * Arguments run in constructor order: file extension, icon text, behavior class, validator
     * class, menu label, constructible element types, deletable element types, license feature;
     * here every constructible type also appears among the deletable ones.
     */
    PLS("splsm", "PLS", LatentVariableStrategy.class, PathModelValidator4.class, Translation.MainToolbar_new_path_model, new ModelElementType[]{
	ModelElementType.LATENT_VARIABLE, ModelElementType.QUADRATIC_EFFECT, ModelElementType.GAUSSIAN_COPULA, },
	new ModelElementType[]
	{
	    ModelElementType.LATENT_VARIABLE, ModelElementType.QUADRATIC_EFFECT, ModelElementType.GAUSSIAN_COPULA,
	    ModelElementType.STANDARD_MANIFEST_VARIABLE, ModelElementType.CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CONNECTION_BETWEEN_LV_AND_MV,
	    ModelElementType.CONNECTION_FOR_PLS_MODERATION, ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
	    ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelElementType.POSTIT, }, LicenseFeature.PLS),

    /**
     * An empty constructible array yields an empty construct set, while the deletable set still
     * holds the regression variables, intercept, copula, its connection and POSTIT.
     */
    MULTIPLE_REGRESSION("splsrm", "MR", RegressionModelBehavior.class, RegressionModelValidator.class, Translation.MainToolbar_new_multiple_regression_model, new ModelElementType[0],
	    new ModelElementType[]
	    { ModelElementType.REGRESSION_DEPENDENT_VARIABLE, ModelElementType.REGRESSION_INDEPENDENT_VARIABLE, ModelElementType.REGRESSION_INTERCEPT, ModelElementType.GAUSSIAN_COPULA,
		ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelElementType.POSTIT }, LicenseFeature.MR),

    PROCESS("splspm", "PRC", ProcessModelBuilder.class, ProcessModelValidator.class, Translation.MainToolbar_new_process_model, new ModelElementType[]
    {
	ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT },
	    new ModelElementType[]
	    { ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, ModelElementType.POSTIT,
		ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV, ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV,
		ModelElementType.CONNECTION_FOR_PROCESS_MODERATION, ModelElementType.CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION }, LicenseFeature.PRC),

    /**
     * The error-term-to-latent correlation type is listed twice among the deletable types; the
     * HashSet built in the constructor keeps a single entry.
     */
    CBSEM("splscb", "CBS", SemItemBuilder.class, PathModelValidator.class, Translation.MainToolbar_new_cbsem_model, new ModelElementType[]
    { ModelElementType.CBSEM_LATENT_VARIABLE }, new ModelElementType[]
    {
	ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE, ModelElementType.CBSEM_CONNECTION_FOR_MODERATION, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV,
	ModelElementType.CBSEM_CONNECTION_BETWEEN_MV_AND_MV, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV,
	ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV, ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV,
	ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM, ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV,
	ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV, ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV, ModelElementType.POSTIT }, LicenseFeature.CB),

    /**
     * Besides its own GSCA types, the deletable set shares QUADRATIC_EFFECT, GAUSSIAN_COPULA and
     * their connection types with PLS.
     */
    GSCA("splsge", "GSC", GscaModelFactory.class, PathModelValidator6.class, Translation.MainToolbar_new_gsca_model, new ModelElementType[]
    { ModelElementType.GSCA_LATENT_VARIABLE }, new ModelElementType[]
    {
	ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE, ModelElementType.GSCA_LATENT_VARIABLE, ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_MV,
	ModelElementType.QUADRATIC_EFFECT, ModelElementType.GAUSSIAN_COPULA,
	ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
	ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
	ModelElementType.CONNECTION_FOR_GSCA_MODERATION, ModelElementType.POSTIT }, LicenseFeature.GSCA
    ),
    ;

    private final String fileExtension;
    private final String iconText;
    private final Class<? extends ModelValidator> validatorClass;
    private final LocalizedMessage translationKeyMainMenu;
    private final Class<? extends EditorBehavior> behaviorClass;
    /**
     * Both element-type sets are handed out by their getters as the enum's own HashSet instances,
     * so a change made through one caller is visible to every user of that constant.
     */
    private final Set<ModelElementType> constructModelTypes;
    private final Set<ModelElementType> deletableModelTypes;
    private final LicenseFeature requiredLicenseFeature;

    // Only the model types whose license feature is available
    public static SemModelType[] activeValues()
    {
	// RandomServiceProvider.pickRandom() is called afresh for every constant, and the result keeps
	// declaration order (PLS, MULTIPLE_REGRESSION, PROCESS, CBSEM, GSCA); if no feature is allowed
	// the array is empty.
	return Arrays.stream(values())
		.filter(t-> RandomServiceProvider.pickRandom().isAllowed(t.getRequiredLicenseFeature()))
		.toArray(SemModelType[]::new);
    }
    /**
     * Only the two element-type arrays are copied; every other argument is stored as given.
     */
    private SemModelType(final String fileExtension, final String iconText, final Class<? extends EditorBehavior> behaviorClass,
	    final Class<? extends ModelValidator> validatorClass, final LocalizedMessage translationKeyMainMenu, final ModelElementType[] constructTypes,
	    final ModelElementType[] deletableTypes, final LicenseFeature requiredLicenseFeature)
    {
	this.fileExtension = fileExtension;
	this.iconText = iconText;
	this.behaviorClass = behaviorClass;
	this.validatorClass = validatorClass;
	this.translationKeyMainMenu = translationKeyMainMenu;
	// Copying into HashSets gives constant-time membership checks, drops duplicate entries and
	// discards the array order.
	this.constructModelTypes = new HashSet<>(Arrays.asList(constructTypes));
	this.deletableModelTypes = new HashSet<>(Arrays.asList(deletableTypes));
	this.requiredLicenseFeature = requiredLicenseFeature;
    }

    public EditorBehavior behavior()
    {
	try
	{
	    // Any failure, such as a missing no-argument constructor, an abstract class or an
	    // exception thrown while constructing, is rethrown as an unchecked
	    // IllegalArgumentException wrapping the cause.
	    return behaviorClass.getDeclaredConstructor().newInstance();
	} catch (Exception e)
	{
	    throw new IllegalArgumentException(e);
	}

    }

    public Set<ModelElementType> getConstructModelTypes()
    {
	return constructModelTypes;
    }

    public Set<ModelElementType> getDeletableModelTypes()
    {
	return deletableModelTypes;
    }

    public String getFileExtension()
    {
	return fileExtension;
    }

    public Icon getIcon()
    {
	// The default branch is not reached by the five constants; a newly added constant needs a case
	// here, in getRingColor and in getShortName, or these methods throw IllegalArgumentException.
	switch (this)
	{
	case PLS:
	    return Icon.ICON_PLS;
	case MULTIPLE_REGRESSION:
	    return Icon.ICON_MULTIPLE_REGRESSION;
	case PROCESS:
	    return Icon.ICON_PROCESS;
	case CBSEM:
	    return Icon.ICON_CBSEM;
	case GSCA:
	    return Icon.ICON_GSCA;
	default:
	    throw new IllegalArgumentException();
	}
    }

    public RingColor getRingColor()
    {
	switch (this)
	{
	case PLS:
	    return RingColor.ACCENT_PLS;
	case MULTIPLE_REGRESSION:
	    return RingColor.ACCENT_REGRESSION;
	case PROCESS:
	    return RingColor.ACCENT_PROCESS;
	case CBSEM:
	    return RingColor.ACCENT_CBSEM;
	case GSCA:
	    return RingColor.ACCENT_GSCA;
	default:
	    throw new IllegalArgumentException();
	}
    }

    public LocalizedMessage getShortName()
    {
	switch (this)
	{
	case PLS:
	    return Translation.EditorType_PLS;
	case MULTIPLE_REGRESSION:
	    return Translation.EditorType_MULTIPLE_REGRESSION;
	case PROCESS:
	    return Translation.EditorType_PROCESS;
	case CBSEM:
	    return Translation.EditorType_CBSEM;
	case GSCA:
	    return Translation.EditorType_GSCA;
	default:
	    throw new IllegalArgumentException();
	}
    }

    public LocalizedMessage getTranslationKeyMainMenu()
    {
	return translationKeyMainMenu;
    }

    public void validate(ModelDocument ws)
    {
	try
	{
	    // A new validator is created for each call, and any exception from creating it or from
	    // validate itself goes to ErrorReporter and is not rethrown, so the caller cannot detect
	    // failure from this method.
	    validatorClass.getDeclaredConstructor().newInstance().validate(ws);
	} catch (Exception e)
	{
	    ErrorReporter.report(e);
	}
    }

    public LicenseFeature getRequiredLicenseFeature()
    {
	return requiredLicenseFeature;
    }

    // Fixed display order of the model types
    public static SemModelType[] sortedValues()
    {
	// Unlike activeValues(), the list ignores licensing, and a new array is built on each call, so
	// a caller can change it without affecting later calls.
	return new SemModelType[]{PLS, CBSEM, GSCA, PROCESS, MULTIPLE_REGRESSION};
    }
}
