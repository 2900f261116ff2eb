package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.data.table.model.DataColumn;
import com.solrirel.data.table.model.DataValue;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.model.Variable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

/**
 * Builds case-by-variable matrices from the columns in tables. Row counts and case indexes taken
 * from one column are used to read the others, so every column is expected to hold the same number
 * of values.
 */
@AllArgsConstructor
public final class MatrixBuilder {

  private List<DataColumn> tables;

  public Matrix<String, Variable> buildMatrix(List<Variable> entries) {

    // The first column sets the row count, so tables must hold at least one column.
    int size = tables.get(0).getValues().size();

    List<String> labels = IntStream.range(0, size)
      .mapToObj(String::valueOf)
      .collect(Collectors.toList());

    Matrix<String, Variable> matrix = new Matrix<>(labels, entries);

    matrix.setTitle(Translation.common_case_index.translation());

    for (int j = 0; j < entries.size(); j++) {

      AtomicInteger rowIndex = new AtomicInteger(0);

      for (int h = 0; h < size; h++) {

        String seriesName = entries.get(j).getColumnName();
        // A variable without a column name leaves its whole matrix column unset, because every row
        // of that column is skipped.
        if (seriesName == null) {
          continue;
        }

        DataColumn series = findTable(seriesName);
        DataValue cell = series.getValues().get(h);

        // -999.0 marks a missing value
        matrix.set(
            rowIndex.getAndIncrement(),
            j,
            (cell.hasValue() ? cell.getValue().doubleValue() : -999.0)
          );
      }
    }

    return matrix;
  }

  public Matrix<String, Variable> buildFilteredMatrix(
      GroupDefinition queryItem,
      List<Variable> entries
    ) {

    // Selected case positions such as [2, 5, 7] fill rows 0, 1 and 2 labelled "2", "5" and "7", so
    // the labels keep each case's original index.
    int[] indexes = RuleEvaluator.selectCases(tables, queryItem).toArray();

    List<String> labels = Arrays
      .stream(indexes)
      .mapToObj(String::valueOf)
      .collect(Collectors.toList());

    Matrix<String, Variable> matrix = new Matrix<>(labels, entries);

    matrix.setTitle(Translation.common_case_index.translation());

    for (int j = 0; j < entries.size(); j++) {

      // Restarts for each variable so that every column is filled from row 0.
      AtomicInteger rowIndex = new AtomicInteger(0);

      for (int h : indexes) {

        String seriesName = entries.get(j).getColumnName();
        if (seriesName == null) {
          continue;
        }

        DataColumn series = findTable(seriesName);
        DataValue cell = series.getValues().get(h);

        matrix.set(
            rowIndex.getAndIncrement(),
            j,
            (cell.hasValue() ? cell.getValue().doubleValue() : -999.0)
          );
      }
    }

    return matrix;
  }

  /**
   * Returns null when no column has this name. Otherwise it returns a single-column matrix with
   * one row per value, with missing values stored as -999.
   */
  public Matrix<String, String> buildSeriesMatrix(String key) {
    DataColumn series = findTable(key);

    if (series != null) {
      List<DataValue> cells = series.getValues();
      Matrix<String, String> matrix = new Matrix<>(cells.size(), List.of(key));
      for (int i = 0; i < cells.size(); i++) {
        DataValue cell = cells.get(i);
        matrix.set(
          i,
          0,
          cell.hasValue() ? cell.getValue().doubleValue() : -999
        );
      }
      return matrix;
    }

    return null;
  }

  public Matrix<String, String> buildFilteredSeriesMatrix(
    GroupDefinition queryItem,
    String key
  ) {
    DataColumn series = findTable(key);

    if (series != null) {
      List<DataValue> cells = series.getValues();

      // The selection is evaluated over all tables. Its indexes are then used as positions into
      // this one column.
      int[] indexes = RuleEvaluator.selectCases(tables, queryItem).toArray();

      Matrix<String, String> matrix = new Matrix<>(indexes.length, List.of(key));

      AtomicInteger row = new AtomicInteger(0);
      for (int i : indexes) {
        DataValue cell = cells.get(i);
        matrix.set(
          row.getAndIncrement(),
          0,
          cell.hasValue() ? cell.getValue().doubleValue() : -999
        );
      }
      return matrix;
    }

    return null;
  }

  /**
   * Returns the first column whose name matches, or null if none does. tableName must not be null,
   * since equals is called on it.
   */
  private DataColumn findTable(String tableName) {
    return tables.stream().filter(t -> tableName.equals(t.getName())).findFirst().orElse(null);
  }
}
