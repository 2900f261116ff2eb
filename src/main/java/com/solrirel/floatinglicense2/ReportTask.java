package com.solrirel.floatinglicense2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct3;
import com.solrirel.integrity6.WeightingModelReport;

public class ReportTask implements Callable {
    private WeightingModelReport context;
    private Map<Construct3, List<Measure>> categoryValues;
    private ModelFileSettings settings;
    private long time;
    public ReportTask(WeightingModelReport context, Map<Construct3, List<Measure>> categoryValues, ModelFileSettings settings, long time) {
        this.context = context;
        this.categoryValues = categoryValues;
        this.settings = settings;
        this.time = time;
    }

    public EntryHolder buildResults() throws Exception {
        Map entries = new HashMap();
        WeightingModelReport newContext = context.withSampledRows(time);
        for (Construct3 category : categoryValues.keySet()) {
            List values = categoryValues.get(category);
            List dataCaptions = new ArrayList();
            dataCaptions.add(category.getCaption());
            Matrix table = new Matrix<>(values, dataCaptions);
            table.setTitle(com.solrirel.licensing9.Translation.UNTRANSLATED(category.toString()));
            for (int i = 0; i < values.size(); i++) {
                table.set(i, 0, ((Measure)values.get(i)).evaluate(newContext, settings));
            }
            entries.put(category, table);
        }
        return new EntryHolder(entries);
    }

    @Override
    public Object call() throws Exception {
        return buildResults();
    }
}
