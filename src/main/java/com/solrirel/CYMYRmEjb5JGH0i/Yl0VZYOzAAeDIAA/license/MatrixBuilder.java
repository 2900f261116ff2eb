/*
 * Turns the cell values of named data tables into Matrix objects with one row per case index and
 * one column per series, writing -999 for any non-numeric cell. Series are found by name in the
 * tables list given at construction, through findTable. The filtered variants first ask
 * RuleEvaluator which case indexes match a GroupDefinition, then keep only those rows, labelled
 * with their original indexes.
 */
package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.client.CellValue;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class MatrixBuilder {

  private List<ZentitleProvider> tables;

  public Matrix<String, Construct2> buildMatrix(List<Construct2> entries) {

    // The row count comes from the first table alone, so tables must be non-empty or get(0)
    // throws, and every named table is read at indexes up to this size.
    int size = tables.get(0).getValues().size();

    List<String> labels = IntStream.range(0, size)
      .mapToObj(String::valueOf)
      .collect(Collectors.toList());

    Matrix<String, Construct2> matrix = new Matrix<>(labels, entries);

    matrix.setTitle(Translation.common_case_index);

    for (int j = 0; j < entries.size(); j++) {

      // Restarted for each column; here it always equals h, but it keeps the row position separate
      // from the case index, as the filtered variant needs.
      AtomicInteger rowIndex = new AtomicInteger(0);

      for (int h = 0; h < size; h++) {

        // Entries without a manifest name are skipped for every row, leaving their whole column as
        // Matrix initialises it.
        String seriesName = entries.get(j).getManifestName();
        if (seriesName == null) {
          continue;
        }

        ZentitleProvider series = findTable(seriesName);
        CellValue cell = series.getValues().get(h);

        // -999.0 marks a missing value
        matrix.set(
            rowIndex.getAndIncrement(),
            j,
            (cell.isNumeric() ? cell.getNumber() : -999.0)
          );
      }
    }

    return matrix;
  }

  public Matrix<String, Construct2> buildFilteredMatrix(
      GroupDefinition queryItem,
      List<Construct2> entries
    ) {

    int[] indexes = RuleEvaluator.evaluate(tables, queryItem).toArray();

    List<String> labels = Arrays
      .stream(indexes)
      .mapToObj(String::valueOf)
      .collect(Collectors.toList());

    Matrix<String, Construct2> matrix = new Matrix<>(labels, entries);

    matrix.setTitle(Translation.common_case_index);

    for (int j = 0; j < entries.size(); j++) {

      AtomicInteger rowIndex = new AtomicInteger(0);

      // rowIndex packs the matching cases into consecutive rows: for indexes [2, 5, 9] the value
      // at case 5 lands in row 1, whose label is "5".
      for (int h : indexes) {

        String seriesName = entries.get(j).getManifestName();
        if (seriesName == null) {
          continue;
        }

        ZentitleProvider series = findTable(seriesName);
        CellValue cell = series.getValues().get(h);

        matrix.set(
            rowIndex.getAndIncrement(),
            j,
            (cell.isNumeric() ? cell.getNumber() : -999.0)
          );
      }
    }

    return matrix;
  }

  public Matrix<String, String> buildSeriesMatrix(String key) {
    ZentitleProvider series = findTable(key);

    if (series != null) {
      List<CellValue> cells = series.getValues();
      // Rows are labelled by case index, as in buildMatrix, so weights can be found by a score row's label.
      Matrix<String, String> matrix = new Matrix<>(IntStream.range(0, cells.size())
        .mapToObj(String::valueOf)
        .collect(Collectors.toList()), List.of(key));
      // Unlike buildMatrix, this reads every value of this one table and sets no title.
      for (int i = 0; i < cells.size(); i++) {
        CellValue cell = cells.get(i);
        matrix.set(
          i,
          0,
          cell.isNumeric() ? cell.getNumber() : -999
        );
      }
      return matrix;
    }

    // Null when no table has this name, since findTable returns null when nothing matches.
    return null;
  }

  public Matrix<String, String> buildFilteredSeriesMatrix(
    GroupDefinition queryItem,
    String key
  ) {
    ZentitleProvider series = findTable(key);

    if (series != null) {
      List<CellValue> cells = series.getValues();

      int[] indexes = RuleEvaluator.evaluate(tables, queryItem).toArray();

      // Rows are labelled by case index, as in buildFilteredMatrix.
      Matrix<String, String> matrix = new Matrix<>(Arrays.stream(indexes)
        .mapToObj(String::valueOf)
        .collect(Collectors.toList()), List.of(key));

      AtomicInteger row = new AtomicInteger(0);
      for (int i : indexes) {
        CellValue cell = cells.get(i);
        matrix.set(
          row.getAndIncrement(),
          0,
          cell.isNumeric() ? cell.getNumber() : -999
        );
      }
      return matrix;
    }

    return null;
  }

  private ZentitleProvider findTable(String tableName) {
    // When names repeat, the first table with an equal name wins; null means no table matched.
    return tables.stream().filter(t -> tableName.equals(t.getName())).findFirst().orElse(null);
  }
}
