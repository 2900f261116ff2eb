package com.solrirel.bootstrap.interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.NumberChecks;

class BootstrapTableBuilder {

    public <E> Matrix<E, String> buildBootstrapTable(BootstrapResult<E, String> bootstrapResult, Matrix<E, String> samplingElements)
    {
        Matrix<E, String> bootstrappingMeans = bootstrapResult.getMean();
        List<String> columnNames = columnLabels();
        Matrix<E, String> bootstrapTable = new Matrix<>(samplingElements.getRowKeys(), columnNames);
        int i = 0;
        for (int element = 0; element < bootstrapTable.rows(); element++)
        {
            // Bootstrapping percentile values (95% and 99%), left at zero for invalid values
            double[] percentiles = new double[]{0.0, 0.0};
            if(NumberChecks.isValid(samplingElements.get(element, 0)))
                percentiles = bootstrapPercentiles(element, 0, bootstrapResult);
            // Save original sample's value
            bootstrapTable.set(i, 0, samplingElements.get(element, 0));
            // Save bootstrapping means
            bootstrapTable.set(i, 1, bootstrappingMeans.get(element, 0));
            // Save bootstrapping percentiles (95% and 99%)
            bootstrapTable.set(i,2,percentiles[0]);
            bootstrapTable.set(i,3,percentiles[1]);
            i++;
        }
        return bootstrapTable;
    }

    private List<String> columnLabels()
    {
        List<String> columnNames = new ArrayList<>();
        columnNames.add(Translation.BootstrappingAlgorithm_original_sample.translation());
        columnNames.add(Translation.BootstrappingAlgorithm_sample_mean.translation());
        columnNames.add("95%");
        columnNames.add("99%");
        return columnNames;
    }

    private <R,C> double[] bootstrapPercentiles(int row, int col, BootstrapResult<R, C> bootstrapResult){
        int bootstrapIterations = bootstrapResult.getSamples();
        double[] per = new double[2]; // 2 percentiles (95% and 99%)
        double[] values = bootstrapResult.getSampleValues(row,col);
        Arrays.parallelSort(values);
        /* Calculating index (k) of x-th percentile in values, given bootstrap iterations B:
                                         k = (x/100*B)-1                                          */
        double val95Per = values[Math.max(0, (int) Math.floor(bootstrapIterations * 0.95) - 1)];
        double val99Per = values[Math.max(0, (int) Math.floor(bootstrapIterations * 0.99) - 1)];
        per[0] = val95Per;
        per[1] = val99Per;
        return per;
    }
}
