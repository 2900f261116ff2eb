/*
 * Collects key-value lines for one algorithm's settings and renders them as a single-column table
 * named after the algorithm. Boolean values become translated yes/no text, and other values use
 * toString.
 */
package com.solrirel.api.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrirel.Settings;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.ReportTable;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

public class ReportTableBuilder implements Settings {
  /**
   * Each key holds one value, so adding a line with an existing key replaces the earlier value.
   */
  private Map<String, String> lines;
  private String algorithmName;

  public ReportTableBuilder(String algorithmName) {
    this.algorithmName = algorithmName;
    this.lines = new HashMap<>();
  }

  public ReportTableBuilder addLine(String key, boolean value) {
    lines.put(key, value ? Translation.Report_yes.translation() : Translation.Report_no.translation());
    return this;
  }

  public Triple<String, String, String> create() {
    var keys = new ArrayList<>(lines.keySet());
    // HashMap iteration order is unspecified, so the keys are sorted to fix the row order; for
    // example, keys "b" and "a" become row 0 "a" and row 1 "b".
    Collections.sort(keys);
    ReportTable report = new ReportTable<>(
        keys,
        List.of(Translation.Report_settings.translation()));
    report.setName(algorithmName);
    var row = 0;
    for (var key : keys) {
      report.setValue(row++, 0, lines.get(key));
    }

    return report;
  }

  public ReportTableBuilder addLine(String text, Object type) {
    // A null value throws NullPointerException here.
    lines.put(text, type.toString());
    return this;
  }
}
