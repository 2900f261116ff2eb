package com.solrirel.codesign;

import java.util.Iterator;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.Frequency;

import com.solrirel.core.ScaleStatistics;

public abstract class NormalScoreCalculator implements FimixResults{
    protected NormalDistribution normalDistribution = new NormalDistribution();
    protected double[] normalScores = null;
    protected double sampleSize = 0.0;

    public <R, C> void computeNormalScores(double[] Y, double[] X) {

        // errors
        if (Y.length != X.length) {
            throw new IllegalArgumentException("X and Y are of different lengths.");
        }
        sampleSize = Y.length;
        Frequency distribution = new Frequency();
        ScaleStatistics.requireNonEmpty(Y);
        ScaleStatistics.requireFinite(Y);
        ScaleStatistics.requireSameLength(Y, X);

        // create frequency distribution
        for (int i = 0; i < sampleSize; i++) {
            distribution.addValue(Y[i]);
        }

        int uniqueScores = distribution.getUniqueCount();

        // create normal scores by defining a cumulative frequency distribution and match normal distribution
        double[] frequencyNorm = new double[uniqueScores];
        normalScores = new double[uniqueScores];
        double sumFreq = distribution.getSumFreq();
        double cumFreq;
        Iterator<Comparable<?>> values = distribution.valuesIterator();

        for (int i = 0; i < uniqueScores - 1; i++) {
            cumFreq = frequencyNorm[i] = distribution.getCumFreq(values.next());
            normalScores[i] = normalDistribution.inverseCumulativeProbability(cumFreq / sumFreq);
        }

        normalScores[uniqueScores - 1] = 10;
    }



}
