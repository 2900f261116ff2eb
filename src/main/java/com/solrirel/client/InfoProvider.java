/*
 * A JavaFX Service that loads table columns in the background and carries earlier user choices
 * over to them. Each run creates a LoadTask whose progress counters are bound to this service's
 * two properties, so listeners always follow the current task. The task reads the columns from the
 * TableSource and copies label and selection from a previous column list, plus type and bounds
 * when keepSettings is set. Without such a list, it copies scale data from saved AppSettings
 * instead. Before returning, it deselects all-missing columns when there are no settings, and then
 * hands the list to ScaleGroups.toTextFlow.
 */
package com.solrirel.client;

import java.util.List;
import java.util.Optional;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.licensing9.Translation;

@AllArgsConstructor
public class InfoProvider extends Service<List<ZentitleProvider>> {

    private final TableSource reader;
    /**
     * When true, type and min/max bounds are carried over as well, not only label and selection.
     */
    private boolean keepSettings;
    /**
     * Columns from an earlier load; when this list is non-empty it takes precedence over settings.
     */
    private final List<ZentitleProvider> previous;
    private final AppSettings settings;

    private final LongProperty workDone = new SimpleLongProperty();
    private final LongProperty totalWork = new SimpleLongProperty();

    @Override
    protected Task<List<ZentitleProvider>> createTask() {
        LoadTask task = new LoadTask();
        // Binding again on each run replaces the binding to the previous task, so a restarted
        // service reports the new task's progress.
        workDone.bind(task.currentProgressProperty());
        totalWork.bind(task.totalProgressProperty());
        return task;
    }

    /**
     * Returns the work-done counter bound to the task's current progress.
     */
    public LongProperty caseCountProperty() {
        return workDone;
    }

    public LongProperty totalProperty() {
        return totalWork;
    }

    private final class LoadTask extends ProgressTask<List<ZentitleProvider>> {

        @Override
        protected List<ZentitleProvider> call() throws Exception {
            List<ZentitleProvider> items = loadItems();
            // a malformed covariance matrix fails the load, which the dialog's warning box shows
            ScaleGroups.toTextFlow(items);
            return items;
        }

        protected List<ZentitleProvider> loadItems() throws Exception {
            updateMessage(Translation.Progress_reading_data.translation());

            var data = reader.read(this);

            if (CollectionUtils.isNotEmpty(previous)) {
                data.forEach(p -> {
                    // Names are matched ignoring case, and only the first matching previous column
                    // is used.
                    previous.stream().filter(x -> StringUtils.equalsAnyIgnoreCase(x.getName(), p.getName())).findFirst().ifPresent(prop -> {
                        p.setLabel(prop.getLabel());
                        p.setSelected(prop.isSelected());
                        if (keepSettings) {
                            // The ZentitleProvider setters filter what they receive: an unlisted
                            // type is ignored, and a bound that would cut inside the data range is
                            // ignored, so copied values can be dropped without notice.
                            p.setType(prop.getType());
                            p.setMinValue(prop.getMinValue());
                            p.setMaxValue(prop.getMaxValue());
                        }
                    });
                });
            } else if (settings != null && keepSettings) {
                for (var p : data) {
                    // An unknown column yields null here, and the empty Optional then leaves that
                    // column unchanged.
                    var temporaryOptional = Optional.ofNullable(settings.getScaleInformation(p.getName()));
                    temporaryOptional.map(ScaleInformation::getMinValue).ifPresent(p::setMinValue);
                    temporaryOptional.map(ScaleInformation::getMaxValue).ifPresent(p::setMaxValue);
                    temporaryOptional.map(ScaleInformation::getType).ifPresent(p::setType);
                }
            }
            // Without settings, columns whose every value is missing start deselected. This runs
            // last, so it overrides a selection copied above.
            if (settings == null) {
                // A column with no values and a missing count of zero also matches (0 == 0), so it
                // is deselected as well.
                data.stream().filter(x -> x.getValues().size() == x.getMissingCellCount()).forEach(x -> x.setSelected(false));
            }
            return data;
        }
    }

}
