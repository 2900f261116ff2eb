package com.solrirel.core;

public class DoubleArrays {
    public static int lowerBound(double[] array, double key) {
        int ansPos = 0;
        int s = 0;
        int e = array.length-1;
        while(s <= e) {
            int mid = (e+s)/2;
            if (array[mid] < key) {
                ansPos = mid + 1;
                s = mid + 1;
            } else {
                e = mid - 1;
            }
        }
        return ansPos;
    }

    public static double[] elementwiseDivide(double[] numerator, double[] denominator) {
        assert numerator.length == denominator.length;
        double[] result = new double[numerator.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = numerator[i] / denominator[i];
        }
        return result;
    }
}
