/*
 * Holds a list of Matrix<JobLabelType, String> entries for the IndicatorModel contract; the list
 * reference is stored and returned as given, and is null until set.
 */
package com.solrirel.floatinglicense2;

import java.util.List;

import com.solrirel.license6.IndicatorModel;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

public class JobLabelList  implements IndicatorModel {
    private List<Matrix<JobLabelType, String>> items;

    public List<Matrix<JobLabelType, String>> getItems() {  return items;  }

    public void setItems(List<Matrix<JobLabelType, String>> items) {  this.items = items;  }
}
