/*
 * Collects the same set of result matrices from two ConstructResult objects so they can be read
 * side by side. Each matrix from the first result goes in an unsuffixed field, and its counterpart
 * from the second result goes in the field of the same name ending in 2. All the work happens in
 * the constructor, in one pass: it reads outer weights, path coefficients, outer loadings,
 * construct correlations and covariances, specific indirect and total effects, and six
 * per-construct criteria from each result, then stores the tags and notes the caller passes in.
 * After that, only getters follow, and no method here reassigns a field. To learn what a getter
 * returns, look at the constructor, because getter names follow the field names and not the result
 * methods the values come from.
 */
package com.solrirel.model.algorithm.core.comparison;

import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;

class ComparisonMatrices {

    /**
     * Means and deviations are indexed Construct2 by Construct3, while scales, correlations,
     * covariances and totals are Construct3 by Construct3.
     */
    private Matrix<Construct2, Construct3> xMeans;
    /**
     * Holds the second result's outer weights, with the same Construct2-by-Construct3 shape as
     * xMeans, so that entries at the same row and column can be compared.
     */
    private Matrix<Construct2, Construct3> xMeans2;
    private Matrix<Construct3, Construct3> xScales;
    private Matrix<Construct3, Construct3> xScales2;
    private Matrix<Construct2, Construct3> xStdDev;
    private Matrix<Construct2, Construct3> xStdDev2;
    private Matrix<Construct3, Construct3> xCorrelations;
    private Matrix<Construct3, Construct3> xCorrelations2;
    private Matrix<Construct3, Construct3> xCovariances;
    private Matrix<Construct3, Construct3> xCovariances2;
    private Matrix<Path2<Construct3>, String> xLabels;
    private Matrix<Path2<Construct3>, String> xLabels2;
    private Matrix<Construct3, Construct3> xTotals;
    private Matrix<Construct3, Construct3> xTotals2;
    private Matrix<Construct3, String> xNames;
    private Matrix<Construct3, String> xNames2;
    private Matrix<Construct3, String> xUnits;
    private Matrix<Construct3, String> xUnits2;
    private Matrix<Construct3, String> xGroups;
    private Matrix<Construct3, String> xGroups2;
    private Matrix<Construct3, String> xRanks;
    private Matrix<Construct3, String> xRanks2;
    private Matrix<Construct3, String> xIds;
    private Matrix<Construct3, String> xIds2;
    private Matrix<Construct3, String> xOrders;
    private Matrix<Construct3, String> xOrders2;
    private Matrix<Construct3, String> xTags;
    private Matrix<Construct3, String> xTags2;
    private Matrix<Construct3, String> xNotes;

    /**
     * The constructor calls getters on both results straight away, so a null result or result2
     * throws NullPointerException before any field is set. The tags, tags2 and notes arguments are
     * stored as given, with no check.
     */
    public ComparisonMatrices(ConstructResult result, ConstructResult result2, Matrix<Construct3, String> tags, Matrix<Construct3, String> tags2, Matrix<Construct3, String> notes) {
        // Each field keeps whatever the result getter returns; the constructor makes no copy of
        // its own.
        this.xMeans = result.getOuterWeights();
        this.xMeans2 = result2.getOuterWeights();
        this.xScales = result.getPathCoefficients();
        this.xScales2 = result2.getPathCoefficients();
        // the first result's standardization option decides which deviations are taken from both results
        if (result.getStandardizationOption() == StandardizationMode.STANDARDIZED) {
            this.xStdDev = result.getStandardizedOuterLoadings();
            this.xStdDev2 = result2.getStandardizedOuterLoadings();
        } else {
            this.xStdDev = result.getUnstandardizedOuterLoadings();
            this.xStdDev2 = result2.getUnstandardizedOuterLoadings();
        }
        this.xCorrelations = result.getConstructCorrelations();
        this.xCorrelations2 = result2.getConstructCorrelations();
        this.xCovariances = result.getConstructCovariances();
        this.xCovariances2 = result2.getConstructCovariances();
        // Unlike the other pairs, these rows are keyed by Path2 of Construct3 and hold String
        // columns, so each row stands for a path between constructs rather than a single
        // construct.
        this.xLabels = result.getSpecificIndirectEffects();
        this.xLabels2 = result2.getSpecificIndirectEffects();
        this.xTotals = result.getTotalEffects();
        this.xTotals2 = result2.getTotalEffects();
        // the quality criteria of the constructs, in the order ConstructResult declares them
        this.xNames = result.getRSquare();
        this.xNames2 = result2.getRSquare();
        this.xUnits = result.getRSquareAdjusted();
        this.xUnits2 = result2.getRSquareAdjusted();
        this.xGroups = result.getAverageVariance();
        this.xGroups2 = result2.getAverageVariance();
        this.xRanks = result.getCompositeReliabilityRhoA();
        this.xRanks2 = result2.getCompositeReliabilityRhoA();
        this.xIds = result.getCompositeReliabilityRhoC();
        this.xIds2 = result2.getCompositeReliabilityRhoC();
        this.xOrders = result.getCronbachsAlpha();
        this.xOrders2 = result2.getCronbachsAlpha();
        // Tags and notes are the only values that come from the caller rather than from either
        // result. Notes has no second counterpart, so getXNotes serves both sides.
        this.xTags = tags;
        this.xTags2 = tags2;
        this.xNotes = notes;
    }

    /**
     * Each getter returns the stored reference without change, so two calls give back the same
     * object.
     */
    public Matrix<Construct2, Construct3> getXMeans() {
        return this.xMeans;
    }

    public Matrix<Construct2, Construct3> getXMeans2() {
        return this.xMeans2;
    }

    public Matrix<Construct3, Construct3> getXScales() {
        return this.xScales;
    }

    public Matrix<Construct3, Construct3> getXScales2() {
        return this.xScales2;
    }

    public Matrix<Construct2, Construct3> getXStdDev() {
        return this.xStdDev;
    }

    public Matrix<Construct2, Construct3> getXStdDev2() {
        return this.xStdDev2;
    }

    public Matrix<Construct3, Construct3> getXCorrelations() {
        return this.xCorrelations;
    }

    public Matrix<Construct3, Construct3> getXCorrelations2() {
        return this.xCorrelations2;
    }

    public Matrix<Construct3, Construct3> getXCovariances() {
        return this.xCovariances;
    }

    public Matrix<Construct3, Construct3> getXCovariances2() {
        return this.xCovariances2;
    }

    /**
     * Returns the specific indirect effects of the first result, keyed by path.
     */
    public Matrix<Path2<Construct3>, String> getXLabels() {
        return this.xLabels;
    }

    public Matrix<Path2<Construct3>, String> getXLabels2() {
        return this.xLabels2;
    }

    /**
     * Returns the R-square matrix of the first result, despite the getter's name.
     */
    public Matrix<Construct3, String> getXNames() {
        return this.xNames;
    }

    public Matrix<Construct3, String> getXNames2() {
        return this.xNames2;
    }

    public Matrix<Construct3, String> getXUnits() {
        return this.xUnits;
    }

    public Matrix<Construct3, String> getXUnits2() {
        return this.xUnits2;
    }

    public Matrix<Construct3, String> getXRanks() {
        return this.xRanks;
    }

    public Matrix<Construct3, String> getXRanks2() {
        return this.xRanks2;
    }

    public Matrix<Construct3, String> getXOrders() {
        return this.xOrders;
    }

    public Matrix<Construct3, String> getXOrders2() {
        return this.xOrders2;
    }

    public Matrix<Construct3, String> getXTags() {
        return this.xTags;
    }

    public Matrix<Construct3, String> getXTags2() {
        return this.xTags2;
    }

    public Matrix<Construct3, String> getXNotes() {
        return this.xNotes;
    }

    /**
     * Returns the average variance of the first result.
     */
    public Matrix<Construct3, String> getXGroups() {
        return this.xGroups;
    }

    public Matrix<Construct3, String> getXGroups2() {
        return this.xGroups2;
    }
    /**
     * Returns the composite reliability rho C of the first result.
     */
    public Matrix<Construct3, String> getXIds() {
        return this.xIds;
    }
    public Matrix<Construct3, String> getXIds2() {
        return this.xIds2;
    }
    /**
     * Returns the total effects of the first result, a Construct3-by-Construct3 matrix like
     * xScales.
     */
    public Matrix<Construct3, Construct3> getXTotals() {
        return this.xTotals;
    }

    public Matrix<Construct3, Construct3> getXTotals2() {
        return this.xTotals2;
    }
}
