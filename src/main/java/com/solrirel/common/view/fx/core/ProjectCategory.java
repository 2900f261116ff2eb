/*
 * Lists the sample groups in declaration order, each carrying a localized description.
 * ModelVariant assigns every sample to one of these constants, and ModelVariant.variantsOf selects
 * the samples of a given constant.
 */
package com.solrirel.common.view.fx.core;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The groups the welcome page lists the sample projects in.
 */
public enum ProjectCategory {
	MULTI(Translation.SampleModelTypeMulti),
	PLS(Translation.SampleModelTypePls),
	CBSEM(Translation.SampleModelTypeCbsemCfa),
	GSCA(Translation.SampleModelTypeGsca),
	PROCESS(Translation.SampleModelTypeProcess),
	REGRESSION(Translation.SampleModelTypeRegression),
	OTHER(Translation.SampleModelTypeOther);

	private final LocalizedMessage description;

	ProjectCategory(LocalizedMessage description) {
		this.description = description;
	}

	public LocalizedMessage getDescription() {
		return description;
	}
}
