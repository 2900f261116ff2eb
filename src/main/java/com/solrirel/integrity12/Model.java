/*
 * Holds the CB-SEM principal component results in final fields, with Lombok generating the
 * all-arguments constructor and the getters. pcaByConstruct holds only constructs with at least
 * two indicators, in the order CbsemPcaAlgorithm added them.
 */
package com.solrirel.integrity12;

import java.util.Map;

import com.solrirel.integrity.check.PrincipalComponentAnalysis;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The result of the CB-SEM principal component analysis: one analysis of the correlations of all
 * indicators, and one of each construct's indicators.
 */
@Getter
@AllArgsConstructor
public class Model implements IndicatorModel {

	private final PrincipalComponentAnalysis<Construct2, Construct2> analysis;
	private final Map<Construct3, PrincipalComponentAnalysis<Construct2, Construct2>> pcaByConstruct;
}
