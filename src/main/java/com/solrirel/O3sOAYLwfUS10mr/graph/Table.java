/*
 * Describes a two-dimensional shape as optional row and column label lists plus their counts,
 * where an axis without labels is known by its count alone. Every operation leaves the receiver
 * untouched and builds a new instance through the private constructor, which stores labels as
 * immutable lists and takes counts from them when present. Helpers that combine, pick or drop
 * labels return null when an axis has none, so the result falls back to the count the caller
 * computed.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Table<R, C> {
    
    private int rowCount;

    private int columnCount;

    /**
     * Null when rows are known only by rowCount; otherwise an immutable list whose size equals
     * rowCount.
     */
    private List<R> rows;

    private List<C> columns;

    /**
     * A non-null list wins and its size overrides the passed count, which is why the public
     * constructors pass -1 for an axis that has labels.
     */
    private Table(List<R> rows, int rowCount, List<C> columns, int columnCount) {
        if (rows != null) {
            setRows(rows);
        } else {
            this.rows = null;
            this.rowCount = rowCount;
        }
        if (columns != null) {
            setColumns(columns);
        } else {
            this.columns = null;
            this.columnCount = columnCount;
        }
    }

    public Table(List<R> rows, List<C> columns) {
        this(rows, -1, columns, -1);
    }

    public Table(int rowCount, int columnCount) {
        this(null, rowCount, null, columnCount);
    }
    
    public Table(int rowCount, List<C> columns) {
        this(null, rowCount, columns, -1);
    }

    public Table(List<R> rows, C column) {
        this(rows, -1, List.of(column), -1);
    }

    public Table(List<R> rows, int columnCount) {
        this(rows, -1, null, columnCount);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public Table<R, C> copy() {
        return new Table<>(rows, rowCount, columns, columnCount);
    }

    public Table<R, C> addColumn(C column) {
        return addColumns(List.of(column));
    }

    public Table<R, C> addRow(R row) {
        return addRows(List.of(row));
    }

    /**
     * Swaps the two axes together with their counts.
     */
    public Table<C, R> transpose() {
        return new Table<>(columns, columnCount, rows, rowCount);
    }

    public Table<R, C> addColumns(List<C> columns) {
        // concat returns null when either side is null or an ImmutableList, and the new table then
        // keeps only the count. For example, 3 columns plus 2 gives columnCount 5, with labels
        // only when both lists were concatenated.
        return new Table<>(rows, rowCount, concat(this.columns, columns), columnCount + columns.size());
    }

    public Table<R, C> addRows(List<R> rows) {
        return new Table<>(concat(this.rows, rows), rowCount + rows.size(), columns, columnCount);
    }

    public Table<R, C> selectColumns(int[] idxs) {
        // Picks labels in the order of idxs, repeats allowed: idxs {2, 0} on a, b, c gives c, a,
        // and the count becomes idxs.length.
        return new Table<>(rows, rowCount, pickElements(columns, idxs), idxs.length);
    }

    public Table<R, C> selectRows(int[] idxs) {
        return new Table<>(pickElements(rows, idxs), idxs.length, columns, columnCount);
    }
    
    public Table<R, C> selectRowsAndColumns(int[] rowIdxs, int[] columnIdxs) {
        return new Table<>(pickElements(rows, rowIdxs), rowIdxs.length, pickElements(columns, columnIdxs), columnIdxs.length);
    }

    public Table<R, C> removeColumn(int idx) {
        // Removes by position through List.remove(int); the count drops by one whether or not
        // labels exist.
        return new Table<>(rows, rowCount, withoutElement(columns, idx), columnCount-1);
    }

    public Table<R, C> removeRow(int idx) {
        return new Table<>(withoutElement(rows, idx), rowCount-1, columns, columnCount);
    }

    public List<C> getColumns() {
        // Without labels, the result comes from ImmutableList.nCopies with columnCount and null
        // rather than null itself.
        return columns != null ? columns : ImmutableList.nCopies(columnCount, null);
    }

    public int indexOfColumn(C column) {
        // Matches with equals and gives -1 when the label is absent.
        return columns.indexOf(column);
    }

    public C getColumnAt(int idx) {
        return columns.get(idx);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<R> getRows() {
        return rows != null ? rows : ImmutableList.nCopies(rowCount, null);
    }

    public R getRowAt(int idx) {
        return rows.get(idx);
    }

    public int indexOfRow(R row) {
        return rows.indexOf(row);
    }

    public int getRowCount() {
        return rowCount;
    }

    public int[] indicesOfColumns(List<C> columns) {
        int[] out = new int[columns.size()];
        int i = 0;
        for(C col : columns) {
            int idx = indexOfColumn(col);
            // The assert runs only with assertions enabled; otherwise a missing label stores -1.
            assert idx >= 0;
            out[i++] = idx;
        }
        return out;
    }

    public int[] indicesOfRows(List<R> rows) {
        int[] out = new int[rows.size()];
        int i = 0;
        for(R row : rows) {
            int idx = indexOfRow(row);
            assert idx >= 0;
            out[i++] = idx;
        }
        return out;
    }

    private void setRows(List<R> rows) {
        this.rows = toImmutable(rows);
        this.rowCount = rows.size();
    }

    private void setColumns(List<C> columns) {
        this.columns = toImmutable(columns);
        this.columnCount = columns.size();
    }

    /**
     * ImmutableList instances are kept as they are; any other list is copied with List.copyOf,
     * which rejects null elements.
     */
    private <X> List<X> toImmutable(List<X> list) {
        if (list instanceof ImmutableList) {
            return list;
        }
        return List.copyOf(list);
    }

    private static <X> List<X> concat(List<X> a, List<X> b) {
        if (a != null && b != null && !(a instanceof ImmutableList) && !(b instanceof ImmutableList)) {
            var out = new ArrayList<X>(a.size() + b.size());
            out.addAll(a);
            out.addAll(b);
            return out;
        }
        return null;
    }

    private static <X> List<X> pickElements(List<X> l, int[] idxs) {
        if (l != null) {
            return Arrays.stream(idxs).mapToObj(l::get).collect(Collectors.toList());
        }
        return null;
    }

    private static <X> List<X> withoutElement(List<X> l, int idx) {
        if (l != null) {
            List<X> out = new ArrayList<>(l);
            out.remove(idx);
            return out;
        }
        return null;
    }
}
