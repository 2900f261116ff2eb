/*
 * Estimates a correlation between two variables. Column values are turned into standard normal
 * quantiles, and the estimate is the correlation at which bivariateTerm reaches a root. The
 * constructor stores the table and its dimensions in inherited fields and calls init. estimate
 * then fills firstNormals and secondNormals, wraps them in ClippedInverseFunction and hands that
 * to a root finder on [-1, 1].
 */
package com.solrirel.codesign;

import com.solrirel.core.common.RealFunction;
import com.solrirel.core.common.RootFinder;

public class GaussianCorrelationEstimator extends LicenseStateHolder {

    /**
     * Function of the correlation whose argument is clipped to the range
     * [-0.999999, 0.999999] before it is evaluated.
     */
    public class ClippedInverseFunction implements RealFunction {

        private double clipLimit = 0.999999;
        private double[] firstValues = null;
        private double[] secondValues = null;

        public ClippedInverseFunction(double[] first, double[] second) {
            this.firstValues = first;
            this.secondValues = second;
        }

        @Override
        public double value(double r) {
            // Clipping keeps r inside [-0.999999, 0.999999], so the endpoints -1.0 and 1.0 that
            // estimate passes to the root finder are evaluated at ±0.999999 rather than at exactly
            // ±1.
            double r2 = r;
            if (Math.abs(r2) > clipLimit) {
                r2 = Math.signum(r2) * clipLimit;
            }
            return bivariateTerm(firstValues, secondValues, r2);
        }
    }

    public GaussianCorrelationEstimator(double[][] data) {
        this.data = data;
        rows = data.length;
        // The table needs at least one row; an empty array throws here.
        cols = data[0].length;
        init();
    }

    public GaussianCorrelationEstimator(AppEntry source) {
        this(source.getData());
    }

    /**
     * Estimates the correlation as the root of the clipped function in the
     * interval [-1.0, 1.0].
     *
     * @return the estimated correlation value, clamped to [-1.0, 1.0]
     */
    @Override
    public double estimate() {
        // The arrays are one shorter than rows and cols, so only that many leading column values
        // are converted into quantiles.
        firstNormals = new double[rows - 1];
        secondNormals = new double[cols - 1];
        double[] firstColumnValues = firstColumn();
        double[] secondColumnValues = secondColumn();

        double firstPartSum = 0.0;
        for (int i = 0; i < firstNormals.length; i++) {
            double normalValue = firstColumnValues[i] / sampleCount;
            firstNormals[i] = normal.inverseCumulativeProbability(normalValue);
        }
        for (int i = 0; i < secondNormals.length; i++) {
            double normalValue = secondColumnValues[i] / sampleCount;
            secondNormals[i] = normal.inverseCumulativeProbability(normalValue);
        }
        // We must find the root of the function
        ClippedInverseFunction fn = new ClippedInverseFunction(firstNormals, secondNormals);
        RootFinder rootsearcher = new RootFinder();
        // The search runs over the whole range [-1, 1] with a tolerance of 1.0E-6.
        correlation = rootsearcher.solve(-1.0, 1.0, fn, 1.0E-6);

        // The clamp keeps the result in [-1, 1] whatever value the solver returns.
        correlation = Math.max(-1.0, Math.min(correlation, 1.0));
        return correlation;
    }
}
