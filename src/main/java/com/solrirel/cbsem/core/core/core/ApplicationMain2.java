/*
 * Builds the starting vector for an iterative estimation from a CalculationInput, with one entry
 * per free parameter in the order getFreeParameters returns them. getStartValues sends the
 * strategy to one of two fillers, which set each entry from the parameter's matrix type (LAMBDA,
 * BETA, PSI, THETA, NU, ALPHA). When constrained is true, the default filler can then replace an
 * entry with a user start value from findConstrainedValue. That lookup maps the parameter's first
 * matrix point to row and column elements and reads node or connection settings by their ids.
 * computeBoundaryValues derives clamped per-column values from a symmetric matrix.
 */
package com.solrirel.cbsem.core.core.core;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.cbsembasic.StartingValueStrategy;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.license.client.Model;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.license6.Construct3;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

public class ApplicationMain2 {
    /**
     * Start value for BETA and ALPHA parameters under the default strategy.
     */
    private static double EPSILON = 1e-10;

    /**
     * The returned array is indexed like bookingModel.getFreeParameters(). Strategies other than
     * DEFAULT and ONE_ZERO throw LicenseArgumentException.
     */
    public static double[] getStartValues(
            StartingValueStrategy startingValueStrategy, CalculationInput bookingModel, boolean constrained) {
        switch (startingValueStrategy) {
            case DEFAULT: return getDefaultStartValues(bookingModel, constrained);
            case ONE_ZERO: return getOneZeroValues(bookingModel, constrained);
            default: throw new LicenseArgumentException();
        }
    }

    private static double[] getDefaultStartValues(CalculationInput bookingModel, boolean constrained) {
        List<CalculationInput.FreeParameter> parameters = bookingModel.getFreeParameters();
        double[] startValues = new double[parameters.size()];
        // Has the same length as the free-parameter list, so entry i belongs to parameter i.
        // LAMBDA entries read it.
        double[] unitValues = createUnitValues(bookingModel);
        for (int i = 0; i < parameters.size(); ++i) {
            CalculationInput.FreeParameter parameter = parameters.get(i);
            switch (parameter.getType()) {
                case LAMBDA:
                    startValues[i] = unitValues[i];
                    break;
                case BETA:
                    startValues[i] = EPSILON;
                    break;
                case PSI: {
                    List<MatrixPoint> matrixPoints = parameter.getPoints();
                    // The first point's diagonal flag decides the value for the whole parameter.
                    // With assertions enabled, the lambda checks that every point shares it. An
                    // empty points list makes get(0) throw IndexOutOfBoundsException.
                    boolean diagonal = matrixPoints.get(0).isDiagonal();
                    matrixPoints.forEach(m -> {
                        assert m.isDiagonal() == diagonal;
                    });
                    // Diagonal PSI entries start at 0.05 and off-diagonal entries start at 0.
                    startValues[i] = diagonal ? 0.05 : 0.0;
                    break;
                }
                case THETA: {
                    List<MatrixPoint> matrixPoints = parameter.getPoints();
                    boolean diagonal = matrixPoints.get(0).isDiagonal();
                    matrixPoints.forEach(m -> {
                        assert m.isDiagonal() == diagonal;
                    });
                    if (diagonal) {
                        // Half the mean sample covariance at the parameter's points. For example,
                        // points with values 2.0 and 4.0 give 0.5 * 3.0 = 1.5.
                        startValues[i] = 0.5 * matrixPoints.stream()
                                .mapToDouble(bookingModel.getSampleCovariance()::valueAt)
                                .average()
                                .orElse(1);
                    } else {
                        startValues[i] = 0;
                    }
                    break;
                }
                case NU:
                    // Averages the transposed means matrix at the parameter's points. For example,
                    // values 3.0 and 5.0 give 4.0, and an empty list gives 1.
                    startValues[i] = parameter.getPoints().stream()
                            .mapToDouble(bookingModel.getMeans().transpose()::valueAt)
                            .average()
                            .orElse(1);
                    break;
                case ALPHA:
                    startValues[i] = EPSILON;
                    break;
                // Any other type keeps the 0.0 from array creation.
                default:
                    break;
            }
            // A found setting replaces the type-based value; with no setting, the value computed
            // above stays. findConstrainedValue throws for types outside the six handled.
            if (constrained) {
                Optional<Double> value = findConstrainedValue(parameter, bookingModel);
                if (value.isPresent()) {
                    startValues[i] = value.get();
                }
            }
        }
        return startValues;
    }

    /**
     * Loadings and diagonal PSI/THETA entries start at 1; all other handled types start at 0. A
     * type not listed keeps the array's 0.0.
     */
    private static double[] getOneZeroValues(CalculationInput bookingModel, boolean constrained) {
        List<CalculationInput.FreeParameter> parameters = bookingModel.getFreeParameters();
        double[] startValues = new double[parameters.size()];
        for (int i = 0; i < parameters.size(); ++i) {
            CalculationInput.FreeParameter parameter = parameters.get(i);
            switch (parameter.getType()) {
                case LAMBDA:
                    startValues[i] = 1.0;
                    break;
                case BETA:
                    startValues[i] = 0.0;
                    break;
                case PSI: {
                    List<MatrixPoint> matrixPoints = parameter.getPoints();
                    // As in the default filler, the first point's diagonal flag stands for all
                    // points, and an empty list throws.
                    boolean diagonal = matrixPoints.get(0).isDiagonal();
                    matrixPoints.forEach(m -> {
                        assert m.isDiagonal() == diagonal;
                    });
                    startValues[i] = diagonal ? 1 : 0;
                    break;
                }
                case THETA: {
                    List<MatrixPoint> matrixPoints = parameter.getPoints();
                    boolean diagonal = matrixPoints.get(0).isDiagonal();
                    matrixPoints.forEach(m -> {
                        assert m.isDiagonal() == diagonal;
                    });
                    startValues[i] = diagonal ? 1 : 0;
                    break;
                }
                case NU:
                    startValues[i] = 0;
                    break;
                case ALPHA:
                    startValues[i] = 0;
                    break;
            }
        }
        return startValues;
    }

    /**
     * Looks up a user start value for the parameter through the row and column labels of its
     * matrix. Returns empty when either element has no id or no setting exists; unknown types
     * throw. A mean (nu, alpha) is a start value of the element's node setting.
     */
    private static final Optional<Double> findConstrainedValue(CalculationInput.FreeParameter parameter, CalculationInput bookingModel) {
        ParameterSettings parameterSettings = bookingModel.getParameterSettings();
        Matrix<?, ?> elementMap;
        switch (parameter.getType()) {
            case LAMBDA:
                elementMap = bookingModel.getLambda().getMatrix();
                break;
            case BETA:
                elementMap = bookingModel.getBeta().getMatrix();
                break;
            case PSI:
                elementMap = bookingModel.getPsi().getMatrix();
                break;
            case THETA:
                elementMap = bookingModel.getTheta().getMatrix();
                break;
            case NU:
                elementMap = bookingModel.getNu().getMatrix();
                break;
            case ALPHA:
                elementMap = bookingModel.getAlpha().getMatrix();
                break;
            default:
                throw new LicenseArgumentException();
        }
        // Only the first point is used to pick the labels. The row key is cast to Model and later
        // to Construct3 or Construct2 by idOf.
        Model from = (Model) elementMap.getRowKey(parameter.getPoints().get(0).getX());
        // For means, only the row element identifies the setting, the column key is not read, and
        // the mean start value is returned instead of the plain one.
        if (parameter.getType() == CalculationInput.MatrixType.NU || parameter.getType() == CalculationInput.MatrixType.ALPHA) {
            return parameterSettings.findNodeSetting(idOf(from)).map(ParameterSettings.Setting::getMeanStartValue);
        }
        Model to = (Model) elementMap.getColumnKey(parameter.getPoints().get(0).getY());
        // If either element has no id, the method skips both lookups and returns empty.
        if (idOf(from) != null && idOf(to) != null) {
            // The same element on both sides marks a variance, so the node setting's start value
            // applies.
            if (idOf(from).equals(idOf(to))) {
                return parameterSettings.findNodeSetting(idOf(from)).map(ParameterSettings.Setting::getStartValue);
            } else {
                // Different elements mark a path or covariance. The connection setting for the
                // ordered pair is searched across the six listed element types.
                return parameterSettings
                        .findConnectionSetting(
                                idOf(from),
                                idOf(to),
                                ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV,
                                ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV,
                                ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV,
                                ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV,
                                ModelElementType.CBSEM_CONNECTION_BETWEEN_MV_AND_MV,
                                ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV)
                        .map(ParameterSettings.Setting::getStartValue);
            }
        }
        return Optional.empty();
    }

    /** The id of a construct or an indicator. */
    private static UUID idOf(Model element) {
        // An element that is not a Construct3 is cast to Construct2, so any other type throws
        // ClassCastException. A null element passes the cast and throws NullPointerException at
        // getId.
        return element instanceof Construct3 ? ((Construct3) element).getId() : ((Construct2) element).getId();
    }

    private static double[] createUnitValues(CalculationInput bookingModel) {
        int latentCount = (int) bookingModel.getFreeParameters().stream().filter(p -> p.getType() == CalculationInput.MatrixType.LAMBDA).count();
        int size = (int) bookingModel.getFreeParameters().stream()
                .filter(p -> p.getType() == CalculationInput.MatrixType.LAMBDA)
                .flatMap(p -> p.getPoints().stream())
                .count();
        // Every entry is 1.0 and the length equals the free-parameter count, so any LAMBDA index
        // reads 1.0.
        double[] values = new double[bookingModel.getFreeParameters().size()];
        Arrays.fill(values, 1.0);
        return values;
    }

    /**
     * Returns columns - 1 values, one for each column 1..columns-1 measured against column 0. A
     * single column gives an empty array, and zero columns throw NegativeArraySizeException.
     */
    private static double[] computeBoundaryValues(Matrix<Construct2, Construct2> psi) {
        assert psi.isSymmetric();
        int columns = psi.columns();
        double[] result = new double[columns - 1];
        Arrays.fill(result, 1.0);
        if (columns == 1) {
            return result;
        }
        if (columns == 2) {
            // The correlation of columns 0 and 1. For example, psi(0,1) = 1, psi(0,0) = 1 and
            // psi(1,1) = 4 give 1 / 2 = 0.5.
            result[0] = psi.get(0, 1) / Math.sqrt(psi.get(0, 0) * psi.get(1, 1));
            return result;
        } else if (columns == 3) {
            double nu00 = psi.get(0, 0);
            double nu11 = psi.get(1, 1);
            double nu22 = psi.get(2, 2);
            double nu10 = psi.get(1, 0);
            double nu20 = psi.get(2, 0);
            double nu21 = psi.get(2, 1);
            double beta10Lower = nu10 * nu20 / nu21;
            // The raw ratios for result[0] and result[1] are nu21 / nu20 and nu21 / nu10. A zero
            // denominator yields an infinity, which the clamps below then cap.
            double beta20Lower = nu21 / nu20;
            double beta21Lower = nu21 / nu10;
            // minDiag is one tenth of nu00, giving limits sqrt(nu11 / minDiag) and sqrt(nu22 /
            // minDiag). For example, nu00 = 1 and nu11 = 0.4 give a limit of 2, so a ratio of 3
            // becomes 2.
            double minDiag = nu00 - 0.9 * nu00;
            Math.min(Math.max(beta10Lower, minDiag), nu00);
            double betaLimit = Math.sqrt(nu11 / minDiag);
            result[0] = Math.min(Math.max(-betaLimit, beta20Lower), betaLimit);
            betaLimit = Math.sqrt(nu22 / minDiag);
            result[1] = Math.min(Math.max(-betaLimit, beta21Lower), betaLimit);
            return result;
        }
        // For each column i, indices holds the other non-zero columns; with four columns and i =
        // 2, indices is {1, 3}. bi is row i over those columns, psi21 is their column-0 block, and
        // a solves psi22 * a = psi21.
        for (int i = 1; i < columns; i++) {
            final int fi = i;
            // all indices from 1 to columns - 1 except i
            int[] indices = IntStream.rangeClosed(1, columns - 1)
                    .filter(x -> x != fi)
                    .toArray();
            Matrix bi = psi.selectRows(new int[] {i}).selectColumns(indices);
            Matrix psi21 = psi.selectRows(indices).selectColumns(new int[] {0});
            Matrix psi22 = psi.selectRows(indices).selectColumns(indices);
            Matrix a = psi22.solve(psi21);
            // When solve yields null, the ratio is taken with psi21 itself in place of a, which
            // avoids the inverse.
            if (a == null) {
                result[i - 1] = bi.multiply(psi21).get(0, 0) / psi21.transpose().multiply(psi21).get(0, 0);
            } else {
                result[i - 1] = bi.multiply(a).get(0, 0) / psi21.transpose().multiply(a).get(0, 0);
            }
        }
        // Now apply limits
        double psi00 = psi.get(0,0);
        // A tenth of psi00 sets every bound. For example, psi00 = 2 gives 0.2, and psi11 = 0.8
        // then gives a bound of 2, so a value of -5 is clamped to -2.
        double bound00 = psi00 - 0.9 * psi00;
        for (int i = 1; i < columns; i++) {
            double psiii = psi.get(i,i);
            double bound = Math.sqrt(psiii / bound00);
            double minB = Math.max(-bound, result[i - 1]);
            result[i - 1] = Math.min(minB, bound);
        }
        return result;
    }

}
