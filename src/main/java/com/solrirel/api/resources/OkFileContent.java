/*
 * A read-only pair filled through its two constructors: the no-args one leaves zero cases and
 * false, the other takes both values in order.
 */
package com.solrirel.api.resources;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * What is stored beside a data file once its settings are complete: the number of cases and
 * whether the file holds covariance data.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OkFileContent {

	private int numberOfCases;

	private boolean covarianceData;
}
