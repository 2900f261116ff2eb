/*
 * Bundles every input that a covariance-based estimation run in the cbsem package works from, as a
 * mutable bean. It holds sample statistics, the model structure as adjacency and loading matrices,
 * the parameter matrices beta, lambda, psi, theta, nu and alpha, and lists of free and fixed
 * parameters. Each of those parameters points at cells of one of the parameter matrices.
 */
package com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.booking.model.ApplicationEntry;
import com.solrirel.booking.model.BetaMatrix;
import com.solrirel.booking.model.Canvas;
import com.solrirel.booking.model.InfoProvider;
import com.solrirel.booking.model.SeriesSplitter;
import com.solrirel.booking.model.ValueSplitter;
import com.solrirel.cbsem.algorithm.EstimatorMethod;
import com.solrirel.core.Weighting;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field, so
 * hasMeanStructure sits beside a generated isEstimateMeanStructure that returns the same flag.
 */
@Data
public class CalculationInput {

    private ParameterSettings parameterSettings;
    private int sampleSize;
    private Weighting policy;

    private EstimatorMethod estimatorMethod;

    private Matrix<Construct2, Construct2> sampleCovariance;
    /**
     * This class never recomputes this inverse or the log determinant when sampleCovariance is
     * replaced, so callers set all three together.
     */
    private Matrix<Construct2, Construct2> sigmaEmpInv;
    private double sampleLogDeterminant;
    private Matrix<String, Construct2> mvScores;
    private Matrix<String, Construct2> means;

    private boolean sem;
    private boolean estimateMeanStructure;

    private AdjacencyMatrix<Construct3> lvToLvModel;
    private LoadingMatrix<Construct2, Construct3> mvToLvModel;
    private AdjacencyMatrix<Construct3> lvCorrelations;
    private AdjacencyMatrix<Construct2> mvCorrelations;
    private AdjacencyMatrix<Construct3> lvErrorTermCorrelations;
    private AdjacencyMatrix<Construct2> mvErrorTermCorrelations;

    private BetaMatrix beta;
    private InfoProvider lambda;
    private SeriesSplitter psi;
    private ApplicationEntry theta;
    private Canvas nu;
    private ValueSplitter alpha;
    /**
     * Parameters refer to matrix cells by MatrixType plus MatrixPoint positions rather than
     * holding numeric values.
     */
    private List<FreeParameter> freeParameters;
    private List<FixedParameter> fixedParameters;
    private Set<Construct2> mvsWithoutIncomingConnection;
    private Set<Construct2> mvsWithIncomingConnection;

    /**
     * True when the model estimates the means (nu and alpha) besides the covariances.
     */
    public boolean hasMeanStructure() {
        return estimateMeanStructure;
    }

    @Getter
    @ToString
    public static class FreeParameter {
        private int index;
        private MatrixType type;
        /**
         * One index maps to a list of points, so several matrix cells can share the same parameter
         * index.
         */
        private List<MatrixPoint> points = new ArrayList<>();

        public FreeParameter(final int index, final MatrixType targetMatrix, final List<MatrixPoint> matrixPoints) {
            this.index = index;
            this.type = targetMatrix;
            // The caller's list is copied into this object's own list, so later changes to it do
            // not show here; a null list throws NullPointerException.
            this.points.addAll(matrixPoints);
        }
    }

    @Getter
    @ToString
    public static class FixedParameter {
        private int index;
        /**
         * These fields are named differently from FreeParameter's, so the generated getters are
         * getTargetMatrix and getMatrixPoints rather than getType and getPoints.
         */
        private MatrixType targetMatrix;
        private List<MatrixPoint> matrixPoints = new ArrayList<>();

        public FixedParameter(final int index, final MatrixType targetMatrix, final List<MatrixPoint> matrixPoints) {
            this.index = index;
            this.targetMatrix = targetMatrix;
            this.matrixPoints.addAll(matrixPoints);
        }
    }

    /**
     * These are the six matrices a free or fixed parameter can target, one per parameter-matrix
     * field above.
     */
    public enum MatrixType {
        LAMBDA, BETA, PSI, THETA, NU, ALPHA
    }
}
