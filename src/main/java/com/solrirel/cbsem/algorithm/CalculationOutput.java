/*
 * Holds the result of one calculation step (parameter vector, objective value, gradient and the
 * model matrices) and builds tables from several of those matrices that keep only Construct3 keys.
 * Each compute method makes a new Matrix whose keys pass through filterNodes, then copies each
 * remaining cell from the source matrix by key. Rows or columns whose Model key is not a
 * Construct3 are dropped, and the source matrices are not changed.
 */
package com.solrirel.cbsem.algorithm;

import java.util.List;
import java.util.stream.Collectors;

import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;
import com.solrirel.license.client.Model;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CalculationOutput {

    private double[] parameters;
    private double value;
    private double[] gradient;
    private Matrix<Construct2, Model> lambda;
    private Matrix<Model, Model> beta;
    private Matrix<Model, Model> psi;
    private Matrix<Construct2, Construct2> theta;
    private Matrix<Construct2, Construct2> sigmaHat;
    private Matrix<Construct2, Construct2> sigmaHatInv;
    private Matrix<Model, Model> iBetaInv;
    private Matrix<Construct2, String> nu;
    private Matrix<Model, String> alpha;

    public Matrix<Construct2, Construct3> computeLambdaTable() {
        // Only the columns are filtered; all Construct2 rows are kept. For example, lambda columns
        // [A, m, B], where only A and B are Construct3, give a table with columns [A, B].
        final Matrix<Construct2, Construct3> table = new Matrix<>(lambda.getRowKeys(), filterNodes(lambda.getColumnKeys()));
        for (Construct2 row : table.getRowKeys()) {
            for (Construct3 column : table.getColumnKeys()) {
                table.setValue(row, column, lambda.valueAt(row, column));
            }
        }
        return table;
    }

    public Matrix<Construct3, Construct3> computeBetaTable() {
        // Both axes are filtered, so any row or column whose key is not a Construct3 is left out.
        final Matrix<Construct3, Construct3> table = new Matrix<>(filterNodes(beta.getRowKeys()), filterNodes(beta.getColumnKeys()));
        for (Construct3 row : table.getRowKeys()) {
            for (Construct3 column : table.getColumnKeys()) {
                table.setValue(row, column, beta.valueAt(row, column));
            }
        }
        return table;
    }

    public Matrix<Construct3, Construct3> computePsiTable() {
        final Matrix<Construct3, Construct3> table = new Matrix<>(filterNodes(psi.getRowKeys()), filterNodes(psi.getColumnKeys()));
        for (Construct3 row : table.getRowKeys()) {
            for (Construct3 column : table.getColumnKeys()) {
                table.setValue(row, column, psi.valueAt(row, column));
            }
        }
        return table;
    }

    public Matrix<Construct3, Construct3> computeIBetaInvTable() {
        final Matrix<Construct3, Construct3> table = new Matrix<>(filterNodes(iBetaInv.getRowKeys()), filterNodes(iBetaInv.getColumnKeys()));
        for (Construct3 row : table.getRowKeys()) {
            for (Construct3 column : table.getColumnKeys()) {
                table.setValue(row, column, iBetaInv.valueAt(row, column));
            }
        }
        return table;
    }

    // keeps only the nodes that are constructs
    private List<Construct3> filterNodes(List<Model> list) {
        // Keeps the input order, so the table's keys line up with the source's order. An empty
        // list, or one with no Construct3 entries, gives an empty axis.
        return list.stream()
                .filter(Construct3.class::isInstance)
                .map(Construct3.class::cast)
                .collect(Collectors.toList());
    }
}
