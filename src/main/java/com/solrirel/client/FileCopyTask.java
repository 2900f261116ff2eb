package com.solrirel.client;

import java.io.File;
import java.util.List;

import javafx.concurrent.Task;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;

import com.solrirel.integrity3.NumberFormats;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.licensing9.Translation;

@RequiredArgsConstructor
public final class FileCopyTask extends Task<File> implements ProgressListener {
    private final AppSettingsProvider source;
    private final File destination;

    protected File copyData() throws Exception {
        List rows = CsvTableSource.create(source).read(this);
        updateMessage(Translation.Progress_writing_data.translation());
        FileUtils.copyFile(new CsvExporter(NumberFormats::formatNumber).exportCsv(rows, (c, t) -> updateProgress((long) c, (long) t)), destination);
        return destination;
    }

    @Override
    public void onProgress(long currentValue, long totalCount) {
        updateMessage(String.format("%s (%s %s / %s %s)",
                Translation.Progress_reading_data.translation(),
                totalCount,
                Translation.common_indicators.translation(),
                currentValue,
                Translation.common_cases.translation()));
    }

    @Override
    public void onStep(long current, long total) {
        long X = Math.max(1L, total / 200);
        if (current % X == 0) {
            updateMessage(String.format("%s (%s of %s)", Translation.Progress_reading_data.translation(), current, total));
            updateProgress(current, total);
        }
    }


    @Override
    protected File call() throws Exception {
        return copyData();
    }


    @Override
    public void onFinished() {

    }

}
