package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct3;

public class ListOps {

    /**
     * Enumerates all simple paths in the given {@link AdjacencyMatrix}.
     * A path consists of nodes with at least 3 nodes.
     *
     * @param matrix adjacency matrix
     * @return list of paths
     */
    public static final List<Path2<Construct3>> 
    enumeratePaths(AdjacencyMatrix<Construct3> matrix)
    {
        LicenseStateHolder helper = new LicenseStateHolder(matrix);
        return helper.buildPaths();
    }

    /**
     * Builds a list of sparse entries from {@link AdjacencyMatrix}.
     * If there is a link between two nodes it is used.
     *
     * @param matrix input adjacency matrix
     * @param <T> type of nodes
     * @return sorted list of sparse entries
     */
    public static final <T> List<Link<T, T>> edgePairs(AdjacencyMatrix<T> matrix) {
        List<Link<T, T>> entries = new ArrayList<>();
        
        for (T rowKey : matrix.getRowKeys()) {
            for (T colKey : matrix.getColumnKeys()) {
                boolean isLink = matrix.hasEdge(rowKey, colKey);
                if (isLink) {
                    final Link<T, T> record = new Link<>(rowKey, colKey, isLink);
                    entries.add(record);
                }
            }
        }

        Collections.sort(entries);

        return entries;
    }

    /**
     * Builds a list of sparse entries from {@link LoadingMatrix}.
     * If there exists an existing entry, its value is included.
     *
     * @param matrix input loading matrix
     * @param <R> type of nodes in rows
     * @param <C> type of nodes in columns
     * @return sorted list of sparse entries
     */
    public static final <R, C> List<Link<R, C>> weightedPairs(LoadingMatrix<R, C> matrix) {
        List<Link<R, C>> entries = new ArrayList<>();
        
        for (R rowKey : matrix.getRowKeys()) {
            for (C colKey : matrix.getColumnKeys()) {

                if (matrix.valueAt(rowKey, colKey) != 0) {
                    double value = matrix.valueAt(rowKey, colKey);
                    // an indicator forming its construct points to it; a reflective one is pointed at
                    final Link<R, C> record = new Link<>(rowKey, colKey, value < 0);
                    entries.add(record);
                }
            }
        }

        Collections.sort(entries);

        return entries;
    }

    /**
     * Builds a list of sparse entries from {@link AdjacencyMatrix}.
     * If there is a similarity between two constructs it is used.
     * Pairs of the same construct instance are skipped.
     *
     * @param adj input adjacency matrix
     * @return sorted list of sparse entries
     */
    public static final List<Link<Construct3, Construct3>>
    similarPairs(AdjacencyMatrix<Construct3> adj) {
        Matrix<Construct3, Construct3> similarityMatrix = adj.getSimilarityMatrix();
        List<Link<Construct3, Construct3>> entries = new ArrayList<>();
        List<Construct3> constructs = adj.getRowKeys();
        for (Construct3 rowKey : constructs) {
            for (Construct3 colKey : constructs) {
                if (rowKey == colKey) {
                    continue;
                }

                double value = similarityMatrix.valueAt(rowKey, colKey);
                if (value > 0) {
                    final Link<Construct3, Construct3> record = new Link<>(rowKey, colKey, true);
                    entries.add(record);
                }
            }
        }

        Collections.sort(entries);

        return entries;
    }


    private static class LicenseStateHolder {
        private AdjacencyMatrix<Construct3> graph;

        public LicenseStateHolder(AdjacencyMatrix<Construct3> graph) {
            this.graph = graph;
        }

        public List<Path2<Construct3>> buildPaths() {
            List<List<Integer>> cycles = findCycles();

            Set<List<Integer>> sublists = new HashSet<>();
            for (List<Integer> path : cycles) {
                if (path.size() < 3) {
                    continue;
                }

                sublists.add(path);
                if (path.size() > 3) {
                    for (int i = 1; i <= path.size() - 3; ++i) {
                        sublists.add(path.stream()
                            .limit(path.size() - i)
                            .collect(Collectors.toList()));
                    }
                }
            }

            final List<Path2<Construct3>> res = new ArrayList<>();
            sublists
                .forEach(path -> {
                    final Path2<Construct3> p = new Path2<>();
                    path.stream()
                        .map(i -> graph.getRowKey(i))
                        .forEach(p::add);

                    res.add(p);
                });

            return res;
        }

        // Collects every path from each start node that cannot be extended further.
        public List<List<Integer>> findCycles() {
            List<List<Integer>> cycles = new ArrayList<>();
            List<Integer> currentPath = new ArrayList<>();
            boolean[] visited = new boolean[graph.columns()];

            for (int i = 0; i < graph.columns(); i++) {
                dfs(i, visited, currentPath, cycles);
            }

            return cycles;
        }

        private void dfs(int node, boolean[] visited, List<Integer> path, List<List<Integer>> cycles) {
            visited[node] = true;
            path.add(node);

            boolean isTerminal = true;

            for (int neighbor = 0; neighbor < graph.columns(); neighbor++) {
                if (graph.get(node, neighbor) == 1) {
                    if (!visited[neighbor]) {
                        isTerminal = isTerminal && false;
                        dfs(neighbor, visited, path, cycles);
                    }
                }
            }

            if (isTerminal) {
                cycles.add(new ArrayList<>(path));
            }

            visited[node] = false;
            path.remove(path.size() - 1);
        }
    }
}
