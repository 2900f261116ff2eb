package com.solrirel.catalog;

public class VectorOps {
    public static boolean copySign(double magnitude, double sign){
        double a = magnitude*(sign/Math.abs(sign));
        return a < 0.0;
    }

    public static void fill(double[] vector, double value, int size) {
        for(int i=0; i<size; i++) {
            vector[i] = value;
        }
    }

    public static void copy(double[] vecOut, double[] vecIn, int size) {
        for(int i=0; i<size; i++) {
            vecOut[i] = vecIn[i];
        }
    }

    public static void negate(double[] vecOut, double[] vecIn, int size) {
        for(int i=0; i<size; i++) {
            vecOut[i] = -vecIn[i];
        }
    }

    public static void addScaled(double[] vecOut, double[] vecIn, double scalar, int size) {
        for(int i=0; i<size; i++) {
            vecOut[i] += scalar*vecIn[i];
        }
    }

    public static void subtract(double[] vecOut, double[] vecIn1, double[] vecIn2, int size) {
        for(int i=0; i<size; i++) {
            vecOut[i] = vecIn1[i] - vecIn2[i];
        }
    }

    public static void scale(double[] vecOut, double scalar, int size) {
        for(int i=0; i<size; i++) {
            vecOut[i] *= scalar;
        }
    }

    public static void multiply(double[] vecOut, double[] vecIn2, int size) {
        for(int i=0; i<size; i++) {
            vecOut[i] *= vecIn2[i];
        }
    }

    public static double dot(double[] vec1, double[] vec2, int size) {
        double tmp = 0.0;
        for(int i=0; i<size; i++) {
            tmp += vec1[i]*vec2[i];
        }
        return tmp;
    }

    public static double norm(double[] vec, int size) {
        return Math.sqrt(dot(vec, vec, size));
    }

    public static double inverseNorm(double[] vec, int size) {
        double tmp = norm(vec, size);
        return 1.0/tmp;
    }
}
