package com.solrirel.client;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.concurrent.Task;

import com.solrirel.licensing9.Translation;

public abstract class ProgressTask<E> extends Task<E> implements ProgressListener {
    private LongProperty currentProgress = new SimpleLongProperty();
    private LongProperty totalProgress = new SimpleLongProperty();

    @Override
    public void onProgress(long currentValue, long totalCount) {
        Platform.runLater(() -> {
            currentProgress.set(currentValue);
            totalProgress.set(totalCount);
        });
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
    public void onFinished() {

    }

    public LongProperty currentProgressProperty() {
        return currentProgress;
    }

    public LongProperty totalProgressProperty() {
        return totalProgress;
    }

}
