/*
 * Holds the result tables of a multigroup comparison: one Matrix field per statistic and kind of
 * table, plus the group set, the row label lists and the underlying data. Lombok generates a
 * getter and a setter for every field. Nothing here computes anything; other code fills the fields
 * and reads them back. A field that was never set stays null, so readers must check each table
 * before use. The raw Matrix and List types carry no element types, so callers must know what each
 * one holds.
 */
package com.solrirel.account.session2;

import java.util.List;
import java.util.TreeSet;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a multigroup comparison. For every compared statistic it holds five tables: the
 * bootstrap results of each group, their bias-corrected confidence intervals, the PLS-MGA
 * (Henseler), the parametric test (Chin) and the Welch-Satterthwaite test. Tables of statistics
 * that were not compared (quality criteria without complete bootstrapping, indirect effects of a
 * model without any) stay null.
 */
@Getter
@Setter
@SuppressWarnings("rawtypes")
public class AppEntry implements IndicatorModel {
	/**
	 * The report the comparison ran on; GroupTables.groupSize reads each group's case count from
	 * this type through getTablesByType.
	 */
	private WeightingModelReport algorithmData;
	/** The groups that take part in at least one compared pair, in their natural order. */
	private TreeSet<CaseGroup> caseGroups;
	/** Row labels of the total (and total indirect) effect samples. */
	private List effectIds;
	/** Row labels of the path coefficient samples. */
	private List pathIds;
	/** Row labels of the outer loading and outer weight samples. */
	private List loadingIds;

	/**
	 * Every statistic below has the same five fields in the same order: bootstrap results,
	 * bias-corrected intervals, Henseler, Chin and Satterthwaite. A statistic added here follows
	 * that pattern and needs all five fields to get matching accessors.
	 */
	private Matrix pathCoefficientsBootstrap;
	private Matrix pathCoefficientsCiBiasCorrected;
	private Matrix pathCoefficientsHenseler;
	private Matrix pathCoefficientsChin;
	private Matrix pathCoefficientsSatterthwaite;

	private Matrix outerWeightsBootstrap;
	private Matrix outerWeightsCiBiasCorrected;
	private Matrix outerWeightsHenseler;
	private Matrix outerWeightsChin;
	private Matrix outerWeightsSatterthwaite;

	private Matrix outerLoadingsBootstrap;
	private Matrix outerLoadingsCiBiasCorrected;
	private Matrix outerLoadingsHenseler;
	private Matrix outerLoadingsChin;
	private Matrix outerLoadingsSatterthwaite;

	private Matrix totalEffectsBootstrap;
	private Matrix totalEffectsCiBiasCorrected;
	private Matrix totalEffectsHenseler;
	private Matrix totalEffectsChin;
	private Matrix totalEffectsSatterthwaite;

	/**
	 * Total indirect effects and specific indirect effects are kept apart, each with its own five
	 * tables.
	 */
	private Matrix totalIndirectBootstrap;
	private Matrix totalIndirectCiBiasCorrected;
	private Matrix totalIndirectHenseler;
	private Matrix totalIndirectChin;
	private Matrix totalIndirectSatterthwaite;

	private Matrix specificIndirectBootstrap;
	private Matrix specificIndirectCiBiasCorrected;
	private Matrix specificIndirectHenseler;
	private Matrix specificIndirectChin;
	private Matrix specificIndirectSatterthwaite;

	private Matrix rSquareBootstrap;
	private Matrix rSquareCiBiasCorrected;
	private Matrix rSquareHenseler;
	private Matrix rSquareChin;
	private Matrix rSquareSatterthwaite;

	private Matrix rSquareAdjustedBootstrap;
	private Matrix rSquareAdjustedCiBiasCorrected;
	private Matrix rSquareAdjustedHenseler;
	private Matrix rSquareAdjustedChin;
	private Matrix rSquareAdjustedSatterthwaite;

	private Matrix compositeReliabilityBootstrap;
	private Matrix compositeReliabilityCiBiasCorrected;
	private Matrix compositeReliabilityHenseler;
	private Matrix compositeReliabilityChin;
	private Matrix compositeReliabilitySatterthwaite;

	private Matrix cronbachsAlphaBootstrap;
	private Matrix cronbachsAlphaCiBiasCorrected;
	private Matrix cronbachsAlphaHenseler;
	private Matrix cronbachsAlphaChin;
	private Matrix cronbachsAlphaSatterthwaite;

	private Matrix aveBootstrap;
	private Matrix aveCiBiasCorrected;
	private Matrix aveHenseler;
	private Matrix aveChin;
	private Matrix aveSatterthwaite;

	private Matrix rhoaBootstrap;
	private Matrix rhoaCiBiasCorrected;
	private Matrix rhoaHenseler;
	private Matrix rhoaChin;
	private Matrix rhoaSatterthwaite;

	private Matrix fSquareBootstrap;
	private Matrix fSquareCiBiasCorrected;
	private Matrix fSquareHenseler;
	private Matrix fSquareChin;
	private Matrix fSquareSatterthwaite;
}
