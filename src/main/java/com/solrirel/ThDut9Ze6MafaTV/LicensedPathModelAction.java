package com.solrirel.ThDut9Ze6MafaTV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;

public class LicensedPathModelAction extends MenuAction {

    static class NameComparator implements Comparator {

        public int compareGroups(final com.solrirel.api.settings.CaseGroup o1, final com.solrirel.api.settings.CaseGroup o2) {
            return o1.getName().compareTo(o2.getName());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareGroups((com.solrirel.api.settings.CaseGroup) o1, (com.solrirel.api.settings.CaseGroup) o2);
        }
    }

    private com.solrirel.license6.AlgorithmType feature;
    private com.solrirel.licensing.actions.ModelEditorPane context = com.solrirel.licensing.actions.ModelEditorPane.getInstance();
    private boolean skipLicenseCheck;

    /**
     * callback which is executed once the calculation dialog is done, whether
     * the calculation was started, failed or was cancelled.
     */
    private Optional<Runnable> onComplete;

    /**
     * flag which suppresses the warning about an invalid path model; it is
     * also passed on to the calculation.
     */
    private boolean skipValidation;
    private boolean autoSelect;
    private BooleanBinding notLicensed;
    private StringBinding notLicensedMessage;

    public LicensedPathModelAction(com.solrirel.license6.AlgorithmType feature, boolean skipLicenseCheck) {
        this(feature, skipLicenseCheck, false, false, null);
    }

    public LicensedPathModelAction(com.solrirel.license6.AlgorithmType feature, boolean skipLicenseCheck, boolean skipValidation, boolean auto, Runnable onComplete) {
        this.feature = feature;
        this.skipLicenseCheck = skipLicenseCheck;
        notLicensed = com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider.pickRandom().getFeatureProperty(feature.getCorrespondingLicenseFeature()).not();
        notLicensedMessage = Bindings.createStringBinding(() -> 
            notLicensed.get() 
                ? com.solrirel.licensing9.Translation.common_not_licensed.translation() 
                : null,
            notLicensed
        );

        this.skipValidation = skipValidation;
        this.autoSelect = auto;
        this.onComplete = Optional.ofNullable(onComplete);
    }

    @Override
    public BooleanExpression disabledProperty() {
        if (feature.isDatagroupsAreMandatory()) {
            return notLicensed.or(
                    context
                        .getReportAvailable()
                        .and(context.getGroupsAvailable())
                        .not()
            );
        } else {
            return notLicensed.or(context.getReportAvailable().not());
        }
    }

    @Override
    public BooleanExpression licenseCondition() {
        return com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider.pickRandom().getFeatureProperty(feature.getCorrespondingLicenseFeature());
    }

    @Override
    public void execute() {
        final var f = feature.getCorrespondingLicenseFeature();

        // check for the license of the corresponding feature
        if (!com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider.pickRandom().isAllowed(f)) {
            new com.solrirel.ui.dialog.LockedFeatureDialog().show();
            return;
        }

        if (context.getModel().isValid()) {
            showGroupSelectionDialog();
        } else {
            if (!skipValidation) {
                com.solrirel.licensing2.Dialogs.showWarningWithHeader(
                    com.solrirel.licensing9.Translation.PathModelEditor_path_model_invalid,
                    com.solrirel.licensing9.Translation.PathModelEditor_your_current_path_model_is_invalid_please_take_a_look_at_the_red_model_elements
                );
            } else {
                showGroupSelectionDialog();
            }
        }
    }

    public com.solrirel.license6.AlgorithmType getFeature() {
        return feature;
    }

    @Override
    public com.solrirel.licensing.icons.Icon getIcon() {
        return feature.getIcon();
    }

    private void showGroupSelectionDialog() {
        final com.solrirel.integrity.verify.AppSettingsProvider matrixProvider = context.getSelectedDataFile();
        final com.solrirel.api.settings.AppSettings settings = matrixProvider.getSettings();

        List<com.solrirel.api.settings.CaseGroup> cgList = new ArrayList<>();

        final com.solrirel.api.settings.GroupModel gm = settings.getGroupModel();
        if (gm != null) {
            for (final com.solrirel.api.settings.GroupDefinition group : gm.getGroups()) {
                // prepare the list of groups to be used
                if (group.getHits() > 0) {
                    cgList.add(
                            new com.solrirel.api.settings.CaseGroup(
                                    group.getId(),
                                    group.getName(),
                                    group.getHits()
                            )
                    );
                }
            }
        }

        Collections.sort(cgList, new NameComparator());

        final com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo info = new com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo(
                feature,
                context.getModel(),
                Arrays.stream(com.solrirel.api.settings.bootstrapping.SeedType.values())
                        .collect(Collectors.toMap(Function.identity(), com.solrirel.core.SeedGenerator::new)),
                (com.solrirel.integrity.verify.ProjectDocument) context.getModel().getOwner(),
                new com.solrirel.api.settings.ModelFileSettings(),
                context.getModel().getOwner().getName(),
                matrixProvider,
                settings,
                cgList
        );
        final com.solrirel.calculation.task.AlgorithmDialog dialog =
                new com.solrirel.calculation.task.AlgorithmDialog(info, feature);

        // start the calculation right away unless the dialog is requested or
        // reports errors which the user needs to solve
        if (!skipLicenseCheck && !dialog.hasErrors()) {
            info.setSettings(dialog.getSettings());
            com.solrirel.licensing2.Dialogs.runTaskWithDialog(
                true,
                new com.solrirel.calculation.task.CalculationTask(info),
                result -> {
                    if (result != null) {
                        com.solrirel.calculation.task.AlgorithmDialog.runCalculation(
                            info,
                            result,
                            skipValidation,
                            autoSelect
                        );
                    }
                    onComplete.ifPresent(Runnable::run);
                },
                (closer, error) -> {
                    if (error != null) {
                        com.solrirel.logging.ErrorReporter.logError(error);
                    }
                    closer.close();

                    com.solrirel.licensing2.Dialogs.showError(
                        com.solrirel.licensing9.Translation.PathModelEditor_an_unexpected_error_occured,
                        com.solrirel.licensing9.Translation.UNTRANSLATED(error != null ? error.getMessage() : "")
                    );
                    onComplete.ifPresent(Runnable::run);
                },
                c -> onComplete.ifPresent(Runnable::run)
            );
        } else {
            dialog.showAndWait();
            onComplete.ifPresent(Runnable::run);
        }
    }

    @Override
    public com.solrirel.licensing9.LocalizedMessage getTranslationKey() {
        return feature.getTranslationKey();
    }

    @Override
    public StringExpression getNotLicensedMessage() {
        return notLicensedMessage;
    }
}
