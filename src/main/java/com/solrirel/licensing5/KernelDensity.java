package com.solrirel.licensing5;

import com.solrirel.core.ScaleStatistics;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Compute kernel density estimation of given samples. Kernel density estimation is a
 * non-parametric way to estimate the probability density function. It is a non-parametric
 * technique that makes no assumption about the underlying distribution from an observed
 * data sample.
 */
public class KernelDensity {

    /**
     * The training data samples.
     */
    private double[] samples;
    /**
     * The kernel.
     */
    private NormalDistribution kernel;
    /**
     * The bandwidth.
     */
    private double bandwidth;

    /**
     * Constructor.
     *
     * @param samples the training data.
     */
    public KernelDensity(double[] samples) {
        // The caller's array is kept, not copied, and is sorted in place below; density relies on
        // it staying sorted.
        this.samples = samples;

        double mu = ScaleStatistics.mean(samples);

        double s = ScaleStatistics.standardDeviation(samples);
        Arrays.parallelSort(samples);
        int nth = samples.length * 3 / 4;
        // Spread is the smaller of the standard deviation and the interquartile range over 1.34;
        // for example, n = 8 takes samples[6] minus samples[2].
        s = Math.min(s, (samples[nth] - samples[samples.length / 4]) / 1.34);
        // With n = 32 and s = 2, the bandwidth is 1.06 * 2 / 2 = 1.06, then halved to 0.53. At
        // least one sample is needed, and all-equal samples give a zero bandwidth that the normal
        // kernel rejects.
        bandwidth = 1.06 * s / Math.pow(samples.length, 0.2);
        bandwidth = bandwidth * 0.5;

        kernel = new NormalDistribution(0, bandwidth);
    }

    /**
     * Constructor.
     *
     * @param samples the training data.
     * @param bandwidth the bandwidth parameter.
     */
    public KernelDensity(double[] samples, double bandwidth) {
        if (bandwidth <= 0.0) {
            throw new IllegalArgumentException("Invalid bandwidth: " + bandwidth);
        }

        this.samples = samples;
        this.bandwidth = bandwidth;

        kernel = new NormalDistribution(0, bandwidth);
        Arrays.parallelSort(samples);
    }

    /**
     * Returns the bandwidth of kernel density estimation.
     *
     * @return the bandwidth.
     */
    public double getBandwidth() {
        return bandwidth;
    }

    /** Only samples within five bandwidths of x contribute to the estimate. */
    public double density(double x) {
        int i = Arrays.binarySearch(samples, x - 5 * bandwidth);
        if (i < 0) {
            i = -i - 1;
        }

        int j = Arrays.binarySearch(samples, x + 5 * bandwidth);
        if (j < 0) {
            j = -j - 1;
        }

        double p = 0.0;
        for (; i < j; i++) {
            p += kernel.density(samples[i] - x);
        }

        // The sum is divided by the total sample count, not by the number of samples in the
        // window.
        return p / samples.length;
    }
    
    public double logDensity(double x) {
        return Math.log(density(x));
    }

    /** Not supported. */
    public double cumulativeProbability(double x) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /** Not supported. */
    public double inverseCumulativeProbability(double p) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
