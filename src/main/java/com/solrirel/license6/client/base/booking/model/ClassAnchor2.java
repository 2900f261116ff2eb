/*
 * Sorts the rows (points) and columns (constructs) of a loading matrix once, in the constructor,
 * and then builds pattern, constraint and label results for several blocks of a structural model.
 * The constructor fills six collections from the given matrices. The build methods only read these
 * collections and the stored matrices, so they can be called in any order and more than once. Each
 * build method starts from a constraint matrix filled with positive infinity and marks free cells
 * in a model pattern. It writes fixed numbers from the parameter settings, records text
 * constraints as labels, and returns only the labels that cover two or more cells.
 */
package com.solrirel.license6.client.base.booking.model;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.cbsembasic.MeanStructureStrategy;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.license6.ParameterSettings.Setting;
import com.solrirel.booking.model.ApplicationEntry;
import com.solrirel.booking.model.BetaMatrix;
import com.solrirel.booking.model.Canvas;
import com.solrirel.booking.model.InfoProvider;
import com.solrirel.booking.model.SeriesSplitter;
import com.solrirel.booking.model.ValueSplitter;
import com.solrirel.license.client.Model;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.certcheck.RangeContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Splits the loading rows (points) into related points, which form at least one construct (causal
 * indicators), and unrelated points. It splits the loading columns (constructs) into isolated
 * constructs, which have no indicators and no neighbours, and linked constructs. Each build method returns a model
 * pattern, a constraint matrix and the labels that tie two or more cells together.
 */
public class ClassAnchor2 {
    /**
     * Column keys of the loading matrix, in the matrix's order. Every merged list puts them first,
     * so a construct's index there equals its index in this list.
     */
    private List<Construct3> constructs;
    /**
     * Constructs with no loading predecessors and no neighbours in the construct adjacency.
     * Together with linkedConstructs it splits constructs with no overlap.
     */
    private Set<Construct3> isolatedConstructs;
    private Set<Construct3> linkedConstructs;
    /**
     * Row keys of the loading matrix; the point-block matrices use this order for their indices.
     */
    private List<Construct2> points;
    /**
     * Points listed as successors of at least one construct column. The set is sorted by caption
     * and kept in a LinkedHashSet, so every merge and loop sees the same order.
     */
    private Set<Construct2> relatedPoints;
    /**
     * The points not in relatedPoints; a plain hash set, so its iteration order is not fixed.
     */
    private Set<Construct2> unrelatedPoints;

    private ParameterSettings parameterSettings;

    /**
     * Edges between constructs; used for the construct block, for isolation and for the roots
     * whose variances are read.
     */
    private AdjacencyMatrix<Construct3> adjacency;
    private LoadingMatrix<Construct2, Construct3> loadings;
    /**
     * Direct and covariance paths between constructs; buildCorrelationMatrices turns either kind
     * into a symmetric pair of edges.
     */
    private AdjacencyMatrix<Construct3> directPaths;
    /**
     * Point-to-point direct paths; read only for related points in buildCorrelationMatrices.
     */
    private AdjacencyMatrix<Construct2> pointDirectPaths;
    private AdjacencyMatrix<Construct3> covariancePaths;
    /**
     * Point covariances; read only between unrelated points in buildPointMatrices.
     */
    private AdjacencyMatrix<Construct2> pointCovariancePaths;

    public ClassAnchor2(AdjacencyMatrix<Construct3> adjacency, LoadingMatrix<Construct2, Construct3> loadings, AdjacencyMatrix<Construct3> directPaths, AdjacencyMatrix<Construct2> pointDirectPaths, AdjacencyMatrix<Construct3> covariancePaths, AdjacencyMatrix<Construct2> pointCovariancePaths, ParameterSettings parameterSettings) {
        this.adjacency = adjacency;
        this.loadings = loadings;
        this.directPaths = directPaths;
        this.pointDirectPaths = pointDirectPaths;
        this.covariancePaths = covariancePaths;
        this.pointCovariancePaths = pointCovariancePaths;
        this.parameterSettings = parameterSettings;

        // Both key lists are read before any set is built, because every set below is taken from
        // them.
        constructs = loadings.getColumnKeys();
        points = loadings.getRowKeys();

        Set<Construct2> related = new HashSet<>();
        for (Construct3 lv: constructs) {
            // getSuccessors returns row indices for the column, and each index is mapped back to
            // its point key.
            int[] poIdxs = loadings.getSuccessors(loadings.columnIndex(lv));
            if (poIdxs.length > 0) {
                IntStream.of(poIdxs).mapToObj(loadings::getRowKey).forEach(related::add);
            }
        }
        // Sorting by caption gives related points a fixed order: captions "b" and "a" give the
        // order a, b, whatever order the hash set had.
        relatedPoints = related.stream().sorted(Comparator.comparing(Model::getCaption)).collect(Collectors.toCollection(LinkedHashSet::new));

        isolatedConstructs = new HashSet<>();

        for (Construct3 c : constructs) {
            // A construct counts as isolated only if both tests hold. A construct with no
            // indicators that is still adjacent to another construct stays linked.
            if (loadings.getPredecessors(loadings.columnIndex(c)).length == 0 && adjacency.getNeighbors(c).isEmpty()) {
                isolatedConstructs.add(c);
            }
        }


        // Membership is tested against the sorted set, so each point lands in exactly one of the
        // two point sets.
        unrelatedPoints = points
                .stream()
                .filter(t -> !relatedPoints.contains(t))
                .collect(Collectors.toSet());
        // linkedConstructs is the complement of isolatedConstructs within constructs.
        linkedConstructs = constructs.stream().filter(t -> !isolatedConstructs.contains(t)).collect(Collectors.toSet());
    }

    /**
     * Creates covariances (in the lv block) model and matrices for constraints for lv block
     */
    public BetaMatrix buildConstructMatrices() {
        // Rows and columns are the constructs followed by the related points. With 3 constructs,
        // the second related point sits at index 4, and labels store these indices.
        List<Model> all = merge(constructs, relatedPoints);

        AdjacencyMatrix model = new AdjacencyMatrix<>(all);
        Matrix constraints = new Matrix<>(all, all);
        // Positive infinity marks a cell that no setting has given a number; only settings found
        // below replace it.
        constraints.fill(Double.POSITIVE_INFINITY);

        LabelIndex labels = new LabelIndex();

        for(Construct3 v1 : constructs) {
            for (Construct3 v2 : constructs) {
                // Each construct edge is copied as it stands, in one direction only, and its LV-LV
                // setting is looked up with the same order of ids.
                if(adjacency.hasEdge(v1, v2)) {
                    model.addEdge(v1, v2);

                    parameterSettings.findConnectionSetting(v1.getId(), v2.getId(), new ModelElementType[]{ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV})
                            .map(Setting::getConstraint)
                            .ifPresent(e -> {
                                // A numeric constraint fixes the cell. A text constraint only
                                // records the cell under its name, and the cell stays infinite.
                                if (e.hasNumber()) {
                                    constraints.setValue(v1, v2, e.getNumber());
                                } else if (e.hasText()) {
                                    labels.add(e.getName(), all.indexOf(v1), all.indexOf(v2));
                                }
                            });
                }
            }
        }

        for(Construct2 p : relatedPoints) {
            for(Construct3 v : constructs) {
                // Only negative loadings add an edge here, from the point to the construct.
                // Positive loadings are handled in buildLoadingMatrices.
                if(loadings.valueAt(p, v) < 0) {
                    model.addEdge(p, v);

                    parameterSettings.findConnectionSetting(p.getId(), v.getId(), new ModelElementType[]{ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV})
                            .map(Setting::getConstraint)
                            .ifPresent(e -> {
                                if (e.hasNumber()) {
                                    constraints.setValue(p, v, e.getNumber());
                                } else if (e.hasText()) {
                                    labels.add(e.getName(), all.indexOf(p), all.indexOf(v));
                                }
                            });
                }
            }
        }

        // A label that names one cell is dropped, so only labels tying two or more cells together
        // are returned.
        return new BetaMatrix(model, constraints, labels.duplicatesOnly());
    }

    /**
     * Creates covariances, also error term covariances (in the point block) model and matrices for constraints for point block
     */
    public ApplicationEntry buildPointMatrices() {
        // The matrices span all points, but only unrelated points get edges. Related points keep
        // no edge and get a fixed zero variance below.
        AdjacencyMatrix model = new AdjacencyMatrix<>(points);
        Matrix constraints = new Matrix<>(points, points);
        constraints.fill(Double.POSITIVE_INFINITY);
        LabelIndex labels = new LabelIndex();

        for(Construct2 p1 : unrelatedPoints) {
            for(Construct2 p2 : unrelatedPoints) {
                // Each unrelated point gets a free variance. A listed covariance adds both
                // directions, so (p1,p2) also yields (p2,p1).
                if(p1.equals(p2)) {
                    model.addEdge(p1, p1);
                } else if(pointCovariancePaths.hasEdge(p1, p2)) {
                    model.addEdge(p1, p2);
                    model.addEdge(p2, p1);
                }
            }
        }

        // variances of unrelated points

        for (Construct2 p : unrelatedPoints) {
            // The error-term variance setting of an unrelated point fixes or labels its diagonal
            // cell.
            parameterSettings.findNodeSetting(p.getId())
                    .map(Setting::getErrorTermVariance)
                    .ifPresent(e -> {
                        if (e.hasNumber()) {
                            constraints.setValue(p, p, e.getNumber());
                        } else if (e.hasText()) {
                            labels.add(e.getName(), points.indexOf(p), points.indexOf(p));
                        }
                    });

        }

        // variances of related points
        for (Construct2 p : relatedPoints) {
            // Unrelated and related points are disjoint, so these zeros never overwrite a variance
            // set above.
            constraints.setValue(p, p, 0.0d);
        }

        for (Construct2 p1 : unrelatedPoints) {
            for (Construct2 p2 : unrelatedPoints) {

                // Each ordered pair, the diagonal included, looks up its own error-term setting.
                // The lookup calls getErrorTerm on every unrelated point without a null check, and
                // a numeric result fills only the (p1,p2) cell.
                parameterSettings.findConnectionSetting(p1.getErrorTerm().getId(), p2.getErrorTerm().getId(), new ModelElementType[]{ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM})
                        .map(Setting::getConstraint)
                        .ifPresent(e -> {
                            if (e.hasNumber()) {
                                constraints.setValue(p1, p2, e.getNumber());
                            } else if (e.hasText()) {
                                labels.add(e.getName(), points.indexOf(p1), points.indexOf(p2));
                            }

                        });

            }
        }

        return new ApplicationEntry(model, constraints, labels.duplicatesOnly());
    }

    /**
     * Creates model and matrices for constraints for loadings in point block
     */
    public InfoProvider buildLoadingMatrices() {
        // Rows are all points, and columns are the constructs followed by the related points, so a
        // related point's own column comes after every construct.
        List<Construct2> P = points;
        List<Model> V = merge(constructs, relatedPoints);

        LoadingMatrix<Construct2, Model> pattern = new LoadingMatrix<>(P, V);
        Matrix<Construct2, Model> constraints = new Matrix<>(P, V);
        constraints.fill(Double.POSITIVE_INFINITY);
        LabelIndex labels = new LabelIndex();

        for(Construct3 v : constructs) {
            for(Construct2 p : points) {
                if(loadings.valueAt(p, v) > 0) {
                    pattern.selectByMask(p, v);
                    parameterSettings.findConnectionSetting(v.getId(), p.getId(), new ModelElementType[]{ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV})
                        .map(Setting::getConstraint)
                            .ifPresent(e -> {
                                if (e.hasNumber()) {
                                    constraints.setValue(p, v, e.getNumber());
                                } else if (e.hasText()) {
                                    // Because constructs come first in V, constructs.indexOf(v)
                                    // equals V.indexOf(v), so the range marks the same cell as the
                                    // label.
                                    constraints.setRange(
                                            points.indexOf(p),
                                            constructs.indexOf(v),
                                            new RangeContext(e.getName(), RangeContext.Style.BLACK_FAT)
                                    );
                                    labels.add(e.getName(), P.indexOf(p), V.indexOf(v));
                                }
                            });

                }
            }
        }

        // related points load on themselves with a fixed 1
        for (Construct2 p : relatedPoints) {
            // Related point k gets its free cell in column constructs.size()+k with value 1; with
            // 2 constructs, the first related point uses column 2.
            pattern.selectByMask(p, p);
            constraints.setValue(p, p, 1.0d);
        }
        return new InfoProvider(pattern, constraints, labels.duplicatesOnly());
    }

    /**
     * Creates correlations and covariances model and matrices for constraints
     */
    public SeriesSplitter buildCorrelationMatrices(boolean linkEveryLvsIndicatorAndEveryMvsIndicator, boolean linkIsolatedLvsInZeta, boolean linkMvsIndicatorsToConstructIndicators) {
        // Same merged order as the construct block: constructs first, then related points.
        List<Model> all = merge(constructs, relatedPoints);

        AdjacencyMatrix<Model> model = new AdjacencyMatrix<>(all);
        Matrix<Model, Model> constraints = new Matrix<>(all, all);
        constraints.fill(Double.POSITIVE_INFINITY);
        LabelIndex labels = new LabelIndex();

        for(Model m1 : all) {
            for(Model m2 : all) {
                // The diagonal is added here only for linked constructs. An isolated construct on
                // the diagonal falls through to the path tests below, and related points get their
                // diagonal later.
                if(m1.equals(m2) && linkedConstructs.contains(m1)) {
                    model.addEdge(m1, m1);
                } else if(m1 instanceof Construct3 && m2 instanceof Construct3) {
                    boolean direct = directPaths.hasEdge((Construct3)m1, (Construct3)m2);
                    boolean covariance = covariancePaths.hasEdge((Construct3)m1, (Construct3)m2);
                    if(covariance || direct) {
                        // The assert runs only when assertions are enabled, and it requires that a
                        // pair is never both a direct and a covariance path.
                        assert direct != covariance;
                        model.addEdge(m1, m2);
                        model.addEdge(m2, m1);
                    }
                } else if (m1 instanceof Construct2 && m2 instanceof Construct2) {
                    // Both keys here are related points, since only those are in all.
                    if (pointDirectPaths.hasEdge((Construct2) m1, (Construct2) m2)) {
                        model.addEdge(m1, m2);
                        model.addEdge(m2, m1);
                    }
                }
            }
        }

        if(linkEveryLvsIndicatorAndEveryMvsIndicator) {
            // Raw source indices from adjacency are written straight into model. Every ordered
            // pair of distinct indices is set to 1, so the result is symmetric.
            int[] centeredIdxs = adjacency.getSourceIndices();
            for(int i : centeredIdxs) {
                for(int j : centeredIdxs) {
                    if(i != j) {
                        model.set(i, j, 1);
                    }
                }
            }
        }

        // link related points that are indicators of the same construct
        for (Construct2 p1 : relatedPoints) {
            for (Construct2 p2 : relatedPoints) {
                // Each related point gets a free diagonal, whatever the flags.
                if (p1.equals(p2)) {
                    model.addEdge(p1, p1);
                } else {
                    if (linkMvsIndicatorsToConstructIndicators) {
                        for (Construct3 c : constructs) {
                            // An edge needs both points to load negatively on one shared
                            // construct. Because both orders of the pair are visited, the link
                            // comes out symmetric.
                            if (loadings.valueAt(p1, c) < 0 && loadings.valueAt(p2, c) < 0) {
                                model.addEdge(p1, p2);
                            }
                        }
                    }
                }
            }
        }

        // variances of related points
        for (Construct2 p : relatedPoints) {
            // The 1 is written before the settings lookup, so a numeric variance setting replaces
            // it.
            if (linkIsolatedLvsInZeta) {
                // assign 1
                constraints.setValue(p, p, 1d);
            }

            // A text variance leaves the diagonal at 1 when the flag is set, and at infinity
            // otherwise.
            parameterSettings.findNodeSetting(p.getId())
                    .map(Setting::getVariance)
                    .ifPresent(e -> {
                        if (e.hasNumber()) {
                            constraints.setValue(p, p, e.getNumber());
                        } else if (e.hasText())  {
                            labels.add(e.getName(), all.indexOf(p), all.indexOf(p));
                        }
                    });
        }

        // variances of constructs that no path points into (isolated ones included)

        for (Construct3 c : constructs.stream().filter(t -> adjacency.getPredecessors(t).isEmpty()).toList()) {
            parameterSettings.findNodeSetting(c.getId())
                    .map(Setting::getVariance)
                    .ifPresent(e -> {
                        if (e.hasNumber()) {
                            constraints.setValue(c, c, e.getNumber());
                        } else if (e.hasText())  {
                            labels.add(e.getName(), all.indexOf(c), all.indexOf(c));
                        }
                    });
        }

        // error term variances of linked constructs

        for (Construct3 c : linkedConstructs) {
            // This runs after the root variances and writes to the same diagonal cell. A linked
            // root with both settings numeric ends with its error-term variance.
            parameterSettings.findNodeSetting(c.getId())
                    .map(Setting::getErrorTermVariance)
                    .ifPresent(e -> {
                        if (e.hasNumber()) {
                            constraints.setValue(c, c, e.getNumber());
                        } else if (e.hasText())  {
                            labels.add(e.getName(), all.indexOf(c), all.indexOf(c));
                        }
                    });
        }

        // correlations between constructs
        for(Construct3 c1 : constructs) {
            for (Construct3 c2 : constructs) {
                // The test is by reference. Each ordered pair looks up its own LV-LV correlation,
                // and a number fills only the (c1,c2) cell.
                if (c1 == c2) {
                    continue;
                }

                parameterSettings.findConnectionSetting(c1.getId(), c2.getId(), new ModelElementType[]{ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV})
                        .map(Setting::getConstraint)
                        .ifPresent(e -> {
                            if (e.hasNumber()) {
                                constraints.setValue(c1, c2, e.getNumber());
                            } else if (e.hasText())  {
                                labels.add(e.getName(), all.indexOf(c1), all.indexOf(c2));
                            }
                        });
            }
        }

        // error term correlations of linked constructs
        for (Construct3 c1: linkedConstructs) {
            for (Construct3 c2: linkedConstructs) {

                // Constructs without an error term are skipped, so the id lookup below never sees
                // null.
                if (c1 == c2 || c1.getErrorTerm() == null || c2.getErrorTerm() == null)
                    continue;

                parameterSettings.findConnectionSetting(c1.getErrorTerm().getId(),
                        c2.getErrorTerm().getId(), new ModelElementType[]{ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM})
                        .map(Setting::getConstraint)
                        .ifPresent(e -> {
                            // Unlike the construct correlations above, a numeric error-term
                            // correlation is mirrored into both cells. A label still records only
                            // the (c1,c2) cell.
                            if (e.hasNumber()) {
                                constraints.setValue(c1, c2, e.getNumber());
                                constraints.setValue(c2, c1, e.getNumber());
                            } else if (e.hasText()) {
                                labels.add(e.getName(), all.indexOf(c1), all.indexOf(c2));
                            }

                        });

            }

        }

        // correlations between related points

        for (Construct2 p1: relatedPoints) {
            for (Construct2 p2: relatedPoints) {

                if (p1 == p2)
                    continue;

                parameterSettings.findConnectionSetting(p1.getId(), p2.getId(), new ModelElementType[]{ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV})
                        .map(Setting::getConstraint)
                        .ifPresent(e -> {
                            if (e.hasNumber()) {
                                // A numeric MV-MV correlation is mirrored too. When both orders
                                // have numbers, the pair visited later wins.
                                constraints.setValue(p1, p2, e.getNumber());
                                constraints.setValue(p2, p1, e.getNumber());
                            } else if (e.hasText()) {
                                labels.add(e.getName(), all.indexOf(p1), all.indexOf(p2));
                            }

                        });
            }
        }

        return new SeriesSplitter(model, constraints, labels.duplicatesOnly());
    }

    /**
     * Creates mean model and matrix for points. Constraints are taken from the parameter settings.
     */
    public Canvas buildPointMeanMatrices(MeanStructureStrategy meanStructureStrategy) {
        List<Construct2> V = points;

        // A single column keyed 0 holds one mean per point, in the order of points.
        LoadingMatrix<Construct2, Integer> modelPattern = new LoadingMatrix<>(V, List.of(0));
        Matrix<Construct2, Integer> model = new Matrix<>(V, List.of(0));
        model.fill(Double.POSITIVE_INFINITY);
        LabelIndex labels = new LabelIndex();

        for(Construct2 p : unrelatedPoints) {
            // Only unrelated points get a free mean. Related points have a zero pattern cell, so
            // freePoints skips them.
            modelPattern.setValue(p, 0, 1);
        }
        for(Construct2 v : relatedPoints) {
            // Related point means start fixed at 0, and the settings loop below can replace them.
            model.setValue(v, 0, 0.0d);
        }
        for(Construct2 p : V) {
            // Every point is looked up, and a numeric mean overrides the 0 or the infinity written
            // above.
            parameterSettings.findNodeSetting(p.getId())
                    .map(Setting::getMean)
                    .ifPresent(e -> {
                        if(e.hasNumber()) {
                            model.setValue(p, 0, e.getNumber().doubleValue());
                        } else if(e.hasText()) {
                            labels.add(e.getName(), V.indexOf(p), 0);
                        }
                    });
        }

        // Only pattern rows with a non-zero cell become free points. The mean values are passed on
        // as a one-column matrix.
        return new Canvas(freePoints(modelPattern), meanColumn(model), labels.duplicatesOnly());
    }

    /**
     * Creates mean model and matrix for constructs and related points
     */
    public ValueSplitter buildMeanMatrices(MeanStructureStrategy meanStructureStrategy) {
        List<Model> V = merge(constructs, relatedPoints);

        LoadingMatrix<Model, Integer> modelPattern = new LoadingMatrix<>(V, List.of(0));
        Matrix<Model, Integer> model = new Matrix<>(V, List.of(0));
        model.fill(Double.POSITIVE_INFINITY);
        LabelIndex labels = new LabelIndex();
        // Every construct and related point starts with a free mean.
        for(Model v : V)
            modelPattern.setValue(v, 0, 1);
        // This strategy fixes every construct mean at 0 before the settings are read, so a numeric
        // mean setting still overrides it.
        if(meanStructureStrategy == MeanStructureStrategy.AUTO_CONSTRAINT_LVS) {
            for(Construct3 v : constructs)
                model.setValue(v, 0, 0.0d);
        }
        for(Model v : V) {
            // The list mixes two element types, so idOf picks the right id getter.
            parameterSettings.findNodeSetting(idOf(v))
                .map(Setting::getMean)
                    .ifPresent(e -> {
                        if(e.hasNumber()) {
                            model.setValue(v, 0, e.getNumber().doubleValue());
                        } else if(e.hasText()) {
                            labels.add(e.getName(), V.indexOf(v), 0);
                        }
                    });
        }

        return new ValueSplitter(freePoints(modelPattern), meanColumn(model), labels.duplicatesOnly());
    }

    public Set<Construct2> getRelatedPoints() {
        return relatedPoints;
    }

    public Set<Construct2> getUnrelatedPoints() {
        return unrelatedPoints;
    }

    /**
     * The result is the list's elements followed by the set's elements in its iteration order. For
     * relatedPoints that is caption order.
     */
    private List<Model> merge(List<? extends Model> l1, Set<? extends Model> l2) {
        return Stream.concat(l1.stream(), l2.stream())
                .collect(Collectors.toList());
    }

    /** The cells of a one-column pattern that mark a free mean. */
    private static List<MatrixPoint> freePoints(LoadingMatrix<?, Integer> pattern) {
        // Rows are scanned from top to bottom, so the points follow the row order of the pattern.
        List<MatrixPoint> points = new ArrayList<>();
        for (int i = 0; i < pattern.rows(); i++) {
            if (pattern.get(i, 0) != 0) {
                points.add(new MatrixPoint(i, 0));
            }
        }
        return points;
    }

    /** A one-column matrix of means under the column label the mean vectors use. */
    private static <R> Matrix<R, String> meanColumn(Matrix<R, Integer> means) {
        // The row keys are kept and the values array is cloned. The column key is changed to the
        // one the mean vectors take.
        return new Matrix<>(means.getRowKeys(), List.of(""), means.values().clone());
    }

    /** The id of a construct or an indicator. */
    private static UUID idOf(Model element) {
        // Any element that is not a Construct3 is cast to Construct2, so another Model subtype
        // throws ClassCastException.
        return element instanceof Construct3 ? ((Construct3) element).getId() : ((Construct2) element).getId();
    }

    /**
     * Groups matrix cells by constraint name, so the cells that share a text constraint can be
     * returned together.
     */
    private static class LabelIndex {
        private Map<String, List<MatrixPoint>> labelsByName = new HashMap<>();

        public void add(String label, int pi, int pj) {
            // The first use of a name creates its list, and later cells are appended in call
            // order. Adding one cell twice stores it twice.
            labelsByName.putIfAbsent(label, new ArrayList<>());
            List<MatrixPoint> mp = labelsByName.get(label);
            mp.add(new MatrixPoint(pi, pj));
        }

        /**
         * Keeps each name with two or more cells, and puts the stored lists into the result rather
         * than copies. An empty index gives an empty map.
         */
        public Map<String, List<MatrixPoint>> duplicatesOnly() {
            Map<String, List<MatrixPoint>> result = new HashMap<>();
            for (Map.Entry<String, List<MatrixPoint>> entry : labelsByName.entrySet()) {
                if (entry.getValue().size() > 1) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }

    }

}
