/*
 * Writes a model's indicator covariance matrix to a temporary semicolon-separated text file and
 * returns that file. A header row holds "cov", each indicator name and three summary column
 * titles. Then each indicator gets one row: its name, its covariance with every indicator in index
 * order, its mean, its standard deviation and the model's case count. Numbers go through the
 * injected formatter, and a callback receives progress about once per hundredth of the rows.
 */
package com.solrirel.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.Separator2;
import com.solrirel.logging.ErrorReporter;

@AllArgsConstructor
public class CovarianceExporter {

    /**
     * Turns each double into its cell text; it is applied to covariances, means and standard
     * deviations, but not to the case count.
     */
    private Function<Double, String> formatter;

    public File writeCovarianceFile(AppSettings model, BiConsumer<Long, Long> onProgress) {
        var indicators = model.getIndicators();
        long bp = indicators.length;
        String sep = Separator2.SEMICOLON.getSeparator();

        File output;
        try {
            // The file is removed when the JVM exits, so a caller must read or copy it before
            // then.
            output = File.createTempFile("modelkit", null);
            output.deleteOnExit();
        } catch (IOException ex) {
            ErrorReporter.report(ex);
            // Both creation and write failures are reported first and then rethrown unchecked, so
            // callers never receive a partial file.
            throw new IllegalArgumentException(ex);
        }
        try (var fw = new FileWriter(output, StandardCharsets.UTF_8); var writer = new BufferedWriter(fw)) {
            List<String> headerData = new ArrayList();
            headerData.add("cov");
            Arrays.stream(indicators).map(IndicatorDetails::getName).forEach(headerData::add);
            headerData.add("#mean");
            headerData.add("#stddev");
            headerData.add("#cases");
            writer.write(headerData.stream().collect(Collectors.joining(sep)));
            writer.newLine();
            for (int i = 0; i < indicators.length; i++) {
                List<String> data = new ArrayList();
                data.add(indicators[i].getName());
                for (int j = 0; j < indicators.length; j++) {
                    var d = model.getIndicatorCovariances().get(i, j);
                    data.add(formatter.apply(d));
                }
                data.add(formatter.apply(indicators[i].getMean()));
                data.add(formatter.apply(indicators[i].getStandardDeviation()));
                // Every row repeats the same model-wide case count as plain text.
                data.add(model.getNumberOfCases() + "");
                writer.write(data.stream().collect(Collectors.joining(sep)));
                writer.newLine();
                // bp / 100 is integer division, so 250 indicators report on every second row (i =
                // 0, 2, 4, ...). Below 100 indicators, Math.max makes every row report. Because i
                // stays below bp, the callback is never called with i equal to bp.
                if (i % Math.max(1, bp / 100) == 0) {
                    onProgress.accept(Long.valueOf(i), bp);
                }
            }
        } catch (IOException ex) {
            ErrorReporter.report(ex);
            throw new IllegalArgumentException(ex);
        }
        return output;
    }
}
