/*
 * Enumerates the bundled sample projects, each tied to one ProjectCategory and a localized label.
 * variantsOf groups the samples by category, and getResource turns a constant's name into the
 * class-path location of its archive. Because variantsOf filters values(), the order in which the
 * constants are declared is the order in which the samples of a category come back.
 */
package com.solrirel.common.view.fx.core;

import java.util.Arrays;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * A sample project; its files come from the project archive <code>/samples/&lt;NAME&gt;.zip</code>
 * on the class path.
 */
public enum ModelVariant {
	/**
	 * The category given in each constructor call alone decides which variantsOf result the sample
	 * appears in.
	 */
	EMPLOYEE_RETENTION(ProjectCategory.MULTI, Translation.SampleModel_EMPLOYEE_RETENTION),
	OIP(ProjectCategory.MULTI, Translation.SampleModel_OIP),
	STYLE(ProjectCategory.MULTI, Translation.SampleModel_STYLE),
	ACSI(ProjectCategory.PLS, Translation.SampleModel_ACSI),
	ECSI(ProjectCategory.PLS, Translation.SampleModel_ECSI),
	COR_REP_PRIMER(ProjectCategory.PLS, Translation.SampleModel_COR_REP_PRIMER),
	COR_REP_ADVANCED(ProjectCategory.PLS, Translation.SampleModel_COR_REP_ADVANCED),
	TAM(ProjectCategory.PLS, Translation.SampleModel_TAM),
	UTAUT(ProjectCategory.PLS, Translation.SampleModel_UTAUT),
	CBSEM(ProjectCategory.CBSEM, Translation.SampleModel_CBSEM),
	CFA(ProjectCategory.CBSEM, Translation.SampleModel_CFA),
	LGM(ProjectCategory.CBSEM, Translation.SampleModel_LGM),
	GSCA_OI_VARIATIONS(ProjectCategory.GSCA, Translation.SampleModel_GSCA_OI_VARIATIONS),
	GSCA_JOB_SATISFACTION(ProjectCategory.GSCA, Translation.SampleModel_GSCA_JOB_SATISFACTION),
	PROCESS(ProjectCategory.PROCESS, Translation.SampleModel_PROCESS),
	REGRESSION(ProjectCategory.REGRESSION, Translation.SampleModel_REGRESSION),
	LOGISTIC_REGRESSION(ProjectCategory.REGRESSION, Translation.SampleModel_LOGISTIC_REGRESSION),
	REGRESSION_WITH_COPULA_SIMULATED(ProjectCategory.REGRESSION, Translation.SampleModel_REGRESSION_WITH_COPULA_SIMULATED),
	REGRESSION_WITH_COPULA_PARK_GUPTA(ProjectCategory.REGRESSION, Translation.SampleModel_REGRESSION_WITH_COPULA_PARK_GUPTA),
	NCA_CORP_REP(ProjectCategory.OTHER, Translation.SampleModel_NCA_CORP_REP),
	NCA_TAM(ProjectCategory.OTHER, Translation.SampleModel_NCA_TAM);

	private final ProjectCategory category;

	private final LocalizedMessage label;

	ModelVariant(ProjectCategory category, LocalizedMessage label) {
		this.category = category;
		this.label = label;
	}

	/**
	 * Filters values() by identity of the category, keeping declaration order. For example,
	 * variantsOf(CBSEM) gives CBSEM, CFA and LGM in that order. A category with no samples yields
	 * an empty array, and a fresh array is built on every call.
	 */
	public static ModelVariant[] variantsOf(ProjectCategory category) {
		return Arrays.stream(values()).filter(v -> v.category == category).toArray(ModelVariant[]::new);
	}

	public ProjectCategory getCategory() {
		return category;
	}

	public LocalizedMessage getLabel() {
		return label;
	}

	/** Where the project archive of the sample lies on the class path. */
	public String getResource() {
		// Built from name(), so renaming a constant changes which archive it loads: TAM reads
		// /samples/TAM.zip.
		return "/samples/" + name() + ".zip";
	}
}
