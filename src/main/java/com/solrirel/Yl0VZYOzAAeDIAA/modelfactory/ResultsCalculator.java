/*
 * Builds the models to estimate for one model as a list of ModelCombination objects, one for the
 * complete data set and optionally one per case group. When the project holds covariance data, it
 * builds a correlation matrix and mean vector and returns a single model. Otherwise it reads the
 * indicator rows and applies each indicator's scale settings. It then recodes two-valued binary
 * columns, builds score matrices for the whole sample and for each selected group, and reads an
 * optional weighting vector. It applies the chosen missing-value treatment before handing
 * everything to the factory chosen in the constructor. Every reading and processing step is
 * registered, started and finished on the shared ProgressReporter.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import com.solrirel.Assertions;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.matrix.CorrelationMatrix;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.GroupModel;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.MissingValueAlgorithm;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.permutation.PermutationAlgorithmSettings;
import com.solrirel.api.settings.ttest.TTestSettings;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.MatrixBuilder;
import com.solrirel.client.CellValue;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.client.ProgressListener;
import com.solrirel.client.TableReadException;
import com.solrirel.integrity5.ImportError;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.license.LicenseFeature;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.NumberChecks;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.common.ProgressReporter;
import com.solrirel.model.modelfactory.ModelCombination;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a model's settings and data into ModelCombination objects, reporting each reading and
 * processing step to the ProgressReporter.
 */
public final class ResultsCalculator {
    /**
     * Built from the session and passed to every listItems and createModel call, so all matrices
     * use the same item list.
     */
    private   ModelGraph dataMatrix;
    private   ProjectDocument settingsHolder;
    private   String modelName;
    /**
     * Decides whether groups are collected, whether per-group models are produced and whether a
     * weighting vector is read.
     */
    private   AlgorithmType modelType;
    /**
     * Supplies the data settings, missing-value algorithm and MGA and permutation settings; the
     * weighting vector name is read from settingsHolder instead.
     */
    private   ModelFileSettings settings;
    /**
     * Receives every task registered here, including those from the row-reading listener.
     */
    private   ProgressReporter progressMonitor;
    private   AppSettingsProvider project;
    /**
     * Fixed at construction; all item lists and DataModel objects come from this factory.
     */
    private   ScaleModelFactory algorithm;
    private   ModelInfo modelContext;

    /**
     * Copies the context's parts into fields and picks the factory, so an unsupported editor type
     * fails here rather than in calculate.
     */
    public ResultsCalculator(ModelInfo modelContext, ProgressReporter progressMonitor) {
        dataMatrix = new ModelGraph(modelContext.getSession());
        this.modelContext = modelContext;
        project = modelContext.getParent();
        settingsHolder = modelContext.getOptions();
        modelName = modelContext.getModelName();
        modelType = modelContext.getContext();
        settings = modelContext.getSettings();
        this.progressMonitor = progressMonitor;
        algorithm = createAlgorithm(modelContext.getContext().getEditorType());
    }

    /**
     * Maps each supported editor type to its factory; any other value throws
     * LicenseArgumentException.
     */
    private ScaleModelFactory createAlgorithm(SemModelType modelType) {
        switch (modelType) {
            case PLS:     return new AlternateModelFactory();
        case CBSEM: return new StandardModelFactory();
            case GSCA:
                return new GscaModelFactory();
            case PROCESS:
                return new ApplicationEntry();
            case MULTIPLE_REGRESSION:
                return new ClassAnchor();
            default:
                throw new LicenseArgumentException();
        }
    }

    /**
     * Same as calculateResults(true), so the license checks always run on this path.
     */
    public final List<ModelCombination> calculate() {
        return calculateResults(true);
    }

    /**
     * When checkStrict is false, the license checks are skipped and only the data processing runs.
     * The model name is written into the data settings first, so both branches see it.
     */
    public final List<ModelCombination> calculateResults(  boolean checkStrict) {
        settings.getDataSettings().setModelName(modelName);
        AppSettings modelSettings = project.getSettings();

        // Covariance input has no case rows, so groups, weighting and missing values do not apply
        // and exactly one complete-data model is returned.
        if (modelSettings.isCovarianceData()) {
            if (checkStrict) {
                // One feature must be allowed; when the case count exceeds 100, a second feature
                // must also be allowed. If either fails, the import error NOT_LICENSED is thrown
                // under the project name.
                boolean hasLicense = RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.DFCOV);
                if (modelSettings.getNumberOfCases() > 100) {
                    hasLicense &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.UNLDF);
                }
                if (!hasLicense) {
                    TableReadException exception = new TableReadException(project.getName(),
                            ImportError.NOT_LICENSED, null);
                    throw exception;
                }
            }

            List<Construct2> constructList = algorithm.listItems(dataMatrix);
            // Ordered by the factory's item list, so rows and columns line up with the constructs
            // the model expects.
            Matrix correlationMatrix = buildMatrixFromPairs(modelSettings.getIndicatorCovariances(), constructList);
            Matrix meanVector = buildMeanVector(modelSettings.getIndicators(), constructList);

            DataModel dataModel = algorithm.createModel(dataMatrix,
                    settings, correlationMatrix, meanVector, modelSettings.getNumberOfCases(), modelContext.getEstimates());

            return List.of(new ModelCombination(
                    Translation.common_complete,
                    dataModel,
                    Translation.AlgorithmDialog_calculating_full_data_set));
        }

        // Read indicator data
        List<ZentitleProvider> indicatorDataItems = CsvTableSource.create(project)
                .readRows(new ProgressListener() {
                    // Set by onProgress and read by onStep and onFinished, so the reader must call
                    // onProgress first.
                    private   UniqueIdHolder taskId;

                    @Override
                    public boolean isCancelled() {
                        return progressMonitor.isCancelled();
                    }

                    @Override
                    public void onProgress(long startProgress, long totalItems) {
                        // The item's size is the reader's start value cast to int; totalItems is
                        // ignored.
                        taskId = progressMonitor.addItem(Translation.AlgorithmDialog_reading_score_matrix_of_complete_data_set,
                                (int) startProgress
                        );
                        progressMonitor.startItem(taskId);
                    }

                    @Override
                    public void onStep(long currentStep, long totalSteps) {
                        // Passes the step as an int and no new message, keeping the text given in
                        // onProgress.
                        progressMonitor.updateItem(taskId, null, (int) currentStep);
                    }

                    @Override
                    public void onFinished() {
                        progressMonitor.finishItem(taskId);
                    }
                });

        if (checkStrict) {
            boolean hasRawData = RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.DFRAW);
            // The row count is taken from the first indicator's value list, so at least one
            // indicator must have been read.
            if (indicatorDataItems.get(0).getValues().size() > 100) {
                hasRawData &= RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.UNLDF);
            }
            if (!hasRawData) {
                TableReadException exception = new TableReadException(project.getName(),
                        ImportError.NOT_LICENSED, null);
                throw exception;
            }
        }

        // Every read indicator must be known to the project settings. Scale type and bounds are
        // copied onto the item only when scale information exists, and mapBinaryValues relies on
        // that type.
        indicatorDataItems.forEach((Consumer<ZentitleProvider>) item -> {
            IndicatorDetails indicatorEntry = modelSettings.getIndicator(item.getName());
            if (indicatorEntry == null) {
                ModelError.UNEXPECTED_ERROR.throwError();
            }

            ScaleInformation scaleInfo = indicatorEntry.getScaleInformation();
            if (scaleInfo != null) {
                item.setType(scaleInfo.getType());
                item.setMinValue(scaleInfo.getMinValue());
                item.setMaxValue(scaleInfo.getMaxValue());
            }
        });

        // Get items from algorithm and build replacement table
        List<Construct2> rawItems = algorithm.listItems(dataMatrix);
        // Null when no binary column needs recoding; copyValues then does nothing.
        Matrix replacementTable = buildReplacementTable(rawItems, indicatorDataItems);

        // Build scores matrix
        MatrixBuilder matrixBuilder = new MatrixBuilder(indicatorDataItems);
        Matrix scoreMatrix = matrixBuilder.buildMatrix(rawItems);
        // The recoding is applied before groups are split and before missing values are handled,
        // so every later step sees 0/1 codes.
        copyValues(scoreMatrix, replacementTable);

        // Groups come from the multigroup, MGA and permutation settings; an empty set skips all
        // group work below.
        Set<CaseGroup> caseGroups = collectSelectedGroups();
        Map<CaseGroup, Matrix> groupScoresMap = new LinkedHashMap<>();
        if (!caseGroups.isEmpty()) {
            // Each group matrix gets the same binary recoding as the full score matrix.
            groupScoresMap = (Map<CaseGroup, Matrix>) computeGroupScores(matrixBuilder, project, dataMatrix, caseGroups);
            for (Matrix groupScores : groupScoresMap.values()) {
                copyValues(groupScores, replacementTable);
            }
        }

        // Process weighting vector if needed
        Matrix weightVector = null;
        String activeWeighting = null;
        // The vector is read only when the model type supports weighting and the project settings
        // name a non-blank series. Otherwise weightVector and activeWeighting both stay null.
        if (modelType.supportsWeightingVector()) {
            ModelFileSettings projectSettings = settingsHolder.getSettings();
            if (projectSettings != null &&
                    StringUtils.isNotBlank(projectSettings.getDataSettings().getWeightingVector())) {
                activeWeighting = projectSettings.getDataSettings().getWeightingVector();
                UniqueIdHolder taskId = startTask(Translation.AlgorithmDialog_reading_weighting_vector_x_of_complete_data_set
                        .withParameters(activeWeighting));
                weightVector = matrixBuilder.buildSeriesMatrix(activeWeighting);
                finishTask(taskId);
            }
        }

        Map<CaseGroup, Matrix> groupWeights = new LinkedHashMap<>();
        // Per-group weights exist only when both groups and a weighting series exist, so
        // groupWeights.get(group) can return null below.
        if (!caseGroups.isEmpty() && StringUtils.isNotBlank(activeWeighting)) {
            groupWeights = (Map<CaseGroup, Matrix>) computeGroupWeightings(matrixBuilder,
                    project, caseGroups, activeWeighting);
        }

        // Missing values handling
        MissingValueAlgorithm missingAlgo = getMissingValuesAlgorithm();
        // Null when the project reports no missing values, which skips all missing-value handling.
        if (missingAlgo != null) {
            UniqueIdHolder taskId = startTask(Translation.AlgorithmDialog_processing_missing_values_for_scores_of_complete_data_set);
            // The weights are passed so mean replacement can use them, and the result replaces
            // scoreMatrix. Its corner label is set again afterwards.
            scoreMatrix = applyMissingValues(scoreMatrix, missingAlgo, weightVector);
            scoreMatrix.setLeftCornerDescription(Translation.common_case_index.translation());
            finishTask(taskId);

            for (CaseGroup group : groupScoresMap.keySet()) {
                UniqueIdHolder groupTaskId = startTask(Translation.AlgorithmDialog_processing_missing_values_for_scores_of_group_x
                        .withParameters(group.getName()));
                Matrix groupScores = groupScoresMap.get(group);
                // Each group is treated on its own with its own weights, which may be null.
                groupScoresMap.put(group, applyMissingValues(groupScores, missingAlgo,
                        groupWeights.get(group)));
                finishTask(groupTaskId);
            }

            if (StringUtils.isNotBlank(activeWeighting)) {
                UniqueIdHolder weightTaskId = startTask(Translation.AlgorithmDialog_processing_missing_values_for_weighting_vector_x_of_complete_data_set
                        .withParameters(activeWeighting));
                // Runs after the scores are treated, so under casewise deletion the weights are
                // cut to the case rows that remain.
                weightVector = applyCasewiseDeletion(weightVector, scoreMatrix, missingAlgo);
                finishTask(weightTaskId);

                for (CaseGroup group : groupScoresMap.keySet()) {
                    UniqueIdHolder groupWeightTaskId = startTask(Translation.AlgorithmDialog_processing_missing_values_for_weighting_vector_x_of_group_y
                            .withParameters(activeWeighting, group.getName()));
                    groupWeights.put(group, applyCasewiseDeletion(groupWeights.get(group),
                            groupScoresMap.get(group), missingAlgo));
                    finishTask(groupWeightTaskId);
                }
            }
        }

        // Group matrices are always passed along, but per-group models are requested only for
        // multigroup-capable types. Groups collected only for MGA or permutation therefore yield
        // no separate model.
        return createResults(dataMatrix, scoreMatrix, replacementTable,
                weightVector, groupScoresMap, groupWeights, settings,
                (modelType.isMultigroupPossible()) ? groupScoresMap.keySet() : new HashSet<CaseGroup>(),
                indicatorDataItems);
    }


    /**
     * NONE and PAIRWISE_DELETION return the matrix unchanged. CASEWISE_DELETION and
     * MEAN_REPLACEMENT delegate to MatrixOps with the constant -999.0. Mean replacement gets the
     * weights as a map, or null when there are none.
     */
    private static <E> Matrix<String, E> applyMissingValues
            (  Matrix<String, E> scores,   MissingValueAlgorithm algorithm,     Matrix<String, String> weightVector) {
        switch (algorithm) {
            case NONE:
                return scores;
            case CASEWISE_DELETION:
                return MatrixOps.casewiseDelete(scores, -999.0);
            case MEAN_REPLACEMENT:
                return MatrixOps.replaceMissingWithMean
                        (scores, -999.0, weightVector != null ? weightVector.toMap() : null);
            case PAIRWISE_DELETION:
                return scores;
            default:
                throw new LicenseArgumentException();
        }
    }

    /**
     * Only CASEWISE_DELETION changes the weights; every other algorithm returns them as given.
     */
    private static <E> Matrix<String, String> applyCasewiseDeletion
            (  Matrix<String, String> weightVector,   Matrix<String, E> scores,  MissingValueAlgorithm algorithm) {
        switch (algorithm) {
            case NONE:
                return weightVector;
            case PAIRWISE_DELETION:
                return weightVector;
            case CASEWISE_DELETION:
                // the scores are already trimmed: keep the weights of the cases (row labels) left
                Map<String, Integer> rowOf = new LinkedHashMap<>();
                // Maps each weight row label to its position, in row order.
                weightVector.getRowKeys().forEach(label -> rowOf.put(label, rowOf.size()));
                // Picks weight rows in the order of the remaining score rows. Example: weight rows
                // a,b,c and score rows a,c give indices [0,2]. Every remaining score label must be
                // a weight row label.
                return weightVector.selectRows(scores.getRowKeys().stream().mapToInt(rowOf::get).toArray());
            case MEAN_REPLACEMENT:
                return weightVector;
        }

        throw new LicenseArgumentException();
    }

    /**
     * Builds a square matrix keyed by the constructs and fills each cell from the pair table by
     * the two captions.
     */
    private   Matrix buildMatrixFromPairs(  CorrelationMatrix pairs,
                                            List<Construct2> keys) {
        Matrix result = new Matrix(keys, keys);
        for (Construct2 key1 : (List<Construct2>) result.getRowKeys()) {
            for (Construct2 key2 : (List<Construct2>) result.getColumnKeys()) {
                result.setValue(key1, key2, pairs.get(key1.getCaption(), key2.getCaption()));
            }
        }
        return result;
    }

    /**
     * One-row matrix with a column per construct. Each cell holds the mean of the first indicator
     * whose name equals the caption, or 0.0 when none matches.
     */
    private   Matrix buildMeanVector(  IndicatorDetails[] details, List<Construct2> names) {
        Matrix result = new Matrix(List.of(StringUtils.EMPTY), names);
        for (Construct2 name : (List<Construct2>) result.getColumnKeys()) {
            result.set(0, result.columnIndex(name), Arrays.stream(details)
                    .filter(detail -> name.getCaption().equals(detail.getName()))
                    .map(IndicatorDetails::getMean)
                    .findFirst()
                    .orElse(0.0d));

        }
        return result;
    }

    /**
     * Each source row names a target column by its row key. replaceInColumn is called there with
     * the row's column 0 value (original) and column 1 value (replacement).
     */
    private   void copyValues(  Matrix target,   Matrix source) {
        if (source != null) {
            for (int i = 0; i < source.rows(); i++) {
                target.replaceInColumn(target.columnIndex(source.getRowKey(i)), source.get(i, 0), source.get(i, 1));
            }
        }
    }

    /**
     * Only columns typed BINARY whose read data has exactly two distinct values, not already 0 and
     * 1, get recoding entries.
     */
    private   Matrix buildReplacementTable
            (  List<Construct2> list,   List<ZentitleProvider> data) {
        Map<Construct2, Map<Double, Double>> replacementMap = new LinkedHashMap<>();

        for (Construct2 column : list) {
            if (column.getScaleType() != null) {
                if (column.getScaleType() == ScaleType.BINARY) {
                    Map<Double, Double> replacement = data.stream()
                            .filter(item -> item.getName().equals(column.getCaption()))
                            .findFirst()
                            .map(ZentitleProvider::getValues)
                            .map(this::mapBinaryValues)
                            .orElse(null);

                    if (replacement != null) {
                        replacementMap.put(column, replacement);
                    }
                }
            } // column type check
        }

        // Produces one row per recoded value, labelled with its construct. The value array holds
        // every original first, then every replacement in the same order. Example: X {1→0, 2→1}
        // and Y {2→1} give rows X,X,Y with originals 1,2,2 and replacements 0,1,1.
        if (!replacementMap.isEmpty()) {
            // Convert to table format
            List<Construct2> rowLabels = new ArrayList<>();
            List<Double> values = new ArrayList<>();

            for (Construct2 column : replacementMap.keySet()) {
                replacementMap.get(column).entrySet().forEach(entry -> {
                    rowLabels.add(column);
                    values.add(entry.getKey());
                });
            }
            for (Construct2 column : replacementMap.keySet()) {
                replacementMap.get(column).entrySet().forEach(entry -> {
                    values.add(entry.getValue());
                });
            }
            return new Matrix(rowLabels,
                    List.of(Translation.common_original.translation(), Translation.common_replacedBy.translation()),
                    values.stream().mapToDouble(Double::doubleValue).toArray());
        }

        return null;
    }

    /**
     * Uses the numeric cells only, rounded down to 12 decimals, deduplicated and sorted. The
     * setScale call also gives equal numbers the same scale, which BigDecimal equality requires.
     */
    private   Map<Double, Double> mapBinaryValues(  List<CellValue> data) {

        Double[] values = data.parallelStream()
                .filter(CellValue::isNumeric)
                .map(CellValue::getNumber)
                .map(BigDecimal::valueOf)
                .map(v -> v.setScale(12, RoundingMode.FLOOR))
                .distinct()
                .map(BigDecimal::doubleValue)
                .sorted()
                .toArray(Double[]::new);
        Map<Double, Double> replacements = new LinkedHashMap<>();
        // Exactly two distinct values map the lower one to 0 and the higher one to 1, skipping any
        // already equal. Example: {1,2} gives {1→0, 2→1}, {0,2} gives {2→1}, and {0,1} gives
        // nothing, so null is returned.
        if (values.length == 2) {
            Double zero = 0.0;
            Double one = 1.0;
            if (!NumberChecks.isEqualTo(zero, values[0])) {
                replacements.put(values[0], zero);
            }
            if (!NumberChecks.isEqualTo(one, values[1])) {
                replacements.put(values[1], one);
            }
        }
        return replacements.isEmpty() ? null : replacements;
    }

    /**
     * Returns the complete-data model first, then one model per group.
     */
    private   List<ModelCombination> createResults(
            ModelGraph sourceData,
            Matrix scores,
            Matrix binaryReplacements,
            Matrix weightVector,
            Map<CaseGroup, Matrix> groupScores,
            Map<CaseGroup, Matrix> groupWeights,
            ModelFileSettings settings,
            Collection<CaseGroup> groups,
            List<ZentitleProvider> indicators) {

        List<ModelCombination> models = new ArrayList();

        // The complete model is built unless groups exist and the settings ask to skip the
        // complete data set, so at least one model is always produced.
        boolean calculateComplete = groups.isEmpty() || !settings.getDataSettings().isSkipCompleteDataset();
        if (calculateComplete) {
            DataModel model = algorithm.createModel(
                    sourceData,
                    scores,
                    binaryReplacements,
                    weightVector,
                    (Map) groupScores,
                    (Map) groupWeights,
                    settings,
                    indicators,
                    modelContext.getEstimates());
            models.add(new ModelCombination(
                    Translation.common_complete,
                    model,
                    Translation.AlgorithmDialog_calculating_full_data_set));
        }

        if (!groups.isEmpty()) {
            if (settings.getDataSettings().isSkipCompleteDataset()) {
                int i = 0;
            }

            // The TreeSet sorts groups by CaseGroup's natural order, so the output order does not
            // depend on the order of the incoming set.
            for (CaseGroup group : new TreeSet<>(groups)) {
                // Each group model gets its own scores and weights plus the full group maps,
                // matching what the complete model receives.
                DataModel model = algorithm.createModel(
                        sourceData,
                        groupScores.get(group),
                        binaryReplacements,
                        groupWeights.get(group),
                        (Map) groupScores,
                        (Map) groupWeights, settings,
                        indicators,
                        modelContext.getEstimates());
                models.add(new ModelCombination(
                        Translation.UNTRANSLATED(group.getName()),
                        model,
                        Translation.AlgorithmDialog_calculating_group_x.withParameters(group.getName())));
            }

        }

        return models;
    }

    /**
     * Only groups defined in the project's group model are read, in that model's order. Each gets
     * a matrix filtered to its cases over the factory's items.
     */
    private   LinkedHashMap<CaseGroup, Matrix> computeGroupScores
            (  MatrixBuilder builder,

               AppSettingsProvider settings,

               ModelGraph data,

               Set<CaseGroup> selectedGroups) {
        GroupModel groupModel = settings.getSettings().getGroupModel();

        LinkedHashMap<CaseGroup, Matrix> scores = new LinkedHashMap<>();
        List<GroupDefinition> selected = filterGroups(groupModel, selectedGroups);

        for (GroupDefinition group : selected) {
            UniqueIdHolder taskId = startTask(Translation.AlgorithmDialog_reading_score_matrix_of_group_x
                    .withParameters(group.getName()));

            List<Construct2> items = algorithm.listItems(data);
            Matrix matrix = builder.buildFilteredMatrix(group,
                    items
            );

            // Keys are new CaseGroup objects built from the definition's id and name with 0 as the
            // third argument, not the selected objects passed in.
            scores.put(new CaseGroup(group.getId(), group.getName(), 0), matrix);

            finishTask(taskId);
        }

        return scores;
    }

    /**
     * Mirrors computeGroupScores for the weighting series, using the same group filter and the
     * same key construction.
     */
    private   LinkedHashMap<CaseGroup, Matrix> computeGroupWeightings(MatrixBuilder builder,
                                                                    AppSettingsProvider settings,
                                                                    Set<CaseGroup> allGroups,
                                                                    String seriesName) {
        assert StringUtils.isNotBlank(seriesName);

        AppSettings projectSettings = settings.getSettings();
        LinkedHashMap<CaseGroup, Matrix> result = new LinkedHashMap<>();

        List<GroupDefinition> includedGroups = filterGroups(projectSettings.getGroupModel(), allGroups);
        for (GroupDefinition group : includedGroups) {
            UniqueIdHolder taskId = progressMonitor.addItem(Translation.AlgorithmDialog_reading_weighting_vector_x_of_group_y
                    .withParameters(seriesName, group.getName()), 1);
            progressMonitor.startItem(taskId);
            result.put(new CaseGroup(group.getId(), group.getName(), 0),
                    builder.buildFilteredSeriesMatrix(group, seriesName));
            progressMonitor.finishItem(taskId);
        }

        return result;
    }
    /**
     * Null means no missing values in the project, not an absent setting.
     */
    private   MissingValueAlgorithm getMissingValuesAlgorithm() {
        return project.getSettings().containsMissingValues() ? settings.getDataSettings().getAlgorithm() : null;
    }
    /**
     * Takes the union of the multigroup selection and the MGA and permutation groups. MGA and
     * permutation groups are added only when that algorithm is the model type or a dependent
     * algorithm, and null entries are dropped.
     */
    private   Set<CaseGroup> collectSelectedGroups() {
        Set<CaseGroup> result = new HashSet<>();

        if (modelType.isMultigroupPossible()) {
            DataSettings dataSettings = settings.getDataSettings();
            Assertions.assertNotNull(dataSettings);
            addGroups(result, dataSettings.getSelectedGroups());
        }

        // The MGA settings may be null; the group lists are then skipped.
        TTestSettings mgaSettings = settings.getTTestAlgorithmSettings();
        if ((AlgorithmType.MGA == modelType ||
                modelType.getDependentAlgorithms().contains(AlgorithmType.MGA)) &&
                mgaSettings != null) {
            addGroups(result, mgaSettings.getGroupsA());
            addGroups(result, mgaSettings.getGroupsB());
        }

        PermutationAlgorithmSettings permutationSettings = settings.getPermutationAlgorithmSettings();
        if ((AlgorithmType.PERMUTATION == modelType ||
                modelType.getDependentAlgorithms().contains(AlgorithmType.PERMUTATION)) &&
                permutationSettings != null) {
            addGroup(result, permutationSettings.getGroupA());
            addGroup(result, permutationSettings.getGroupB());
        }

        return result;
    }

    private   void finishTask(UniqueIdHolder taskId) {
        progressMonitor.finishItem(taskId);
    }

    /**
     * Keeps the group definitions whose id belongs to a selected group, in group model order. A
     * null or empty group model gives an empty list.
     */
    private   List<GroupDefinition> filterGroups
            (  GroupModel groupModel, Set<CaseGroup> caseGroups) {
        List<GroupDefinition> selectedGroups = new ArrayList<>();
        Set<java.util.UUID> selectedIds = new HashSet<>();
        for (CaseGroup group : caseGroups) {
            selectedIds.add(group.getId());
        }
        if (groupModel != null && groupModel.getGroups() != null && !groupModel.getGroups().isEmpty()) {
            for (GroupDefinition group : groupModel.getGroups()) {
                if (selectedIds.contains(group.getId())) {
                    selectedGroups.add(group);
                }
            }
        }
        return selectedGroups;
    }

    /**
     * A null input set adds nothing.
     */
    private static  void addGroups(Set<CaseGroup> resultSet, Set<CaseGroup> inputSet) {
        if (inputSet != null) {
            for (CaseGroup group : inputSet) {
                addGroup(resultSet, group);
            }
        }
    }

    private static  void addGroup(Set<CaseGroup> resultSet, CaseGroup inputGroup) {
        if (inputGroup != null)
            resultSet.add(inputGroup);
    }

    /**
     * Registers an item of size 1 and starts it; each caller must pass the returned id to
     * finishTask.
     */
    private   UniqueIdHolder startTask(LocalizedMessage message) {
        UniqueIdHolder id = progressMonitor.addItem(message, 1);
        progressMonitor.startItem(id);
        return id;
    }
}
