/*
 * Catalogues every analysis the application offers as one enum constant. Each constant bundles
 * fixed capability flags, a model editor type, an icon, a settings UI class and a factory for a
 * fresh algorithm object. Callers read the flags through getters and create a runnable instance
 * with prepareAlgorithm. Per-type metadata such as the license feature, names, abstract and
 * documentation link comes from switches over the constant. Three static methods group the
 * PLS-editor types for menus, and the transportable-string pair turns a type into its constant
 * name and back. All state is set once in the constructor, and no method here changes it.
 */
package com.solrirel.license6;

import com.solrirel.licensing.icons.Icon;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.Settings;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.MissingValueAlgorithm;
import com.solrirel.integrity5.Algorithm;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.cbsem.algorithm.CbsemBasicAlgorithm;
import com.solrirel.license6.cbsem.algorithms.basic.CbsemBasicSettingsPane;
import com.solrirel.license6.cbsem.algorithms.bootstrapping.BootstrappingSettingsPane;
import com.solrirel.cbsem.bootstrap.CbsemBootstrapTask;
import com.solrirel.integrity12.CbsemPcaAlgorithm;
import com.solrirel.integrity12.CbsemPcaDialog;
import com.solrirel.license6.gsca.algorithms.basic.GscaBasicAlgorithm;
import com.solrirel.license6.gsca.algorithms.basic.GscaBasicSettingsPane;
import com.solrirel.api.client.GscaBootstrappingSettingsPane;
import com.solrirel.jarverify.ModelFitAlgorithm;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.jarverify.PlsAlgorithmSettingsPane;
import com.solrirel.jarverify.PlscAlgorithmSettingsHandler;
import com.solrirel.bootstrap.interval.BootstrappingAlgorithm;
import com.solrirel.bootstrap.interval.BootstrappingPane;
import com.solrirel.licensing.ui.ComparisonModelFileSettingsPane;
import com.solrirel.licensing.ui.ModelComparisonAlgorithm;
import com.solrirel.license6.pls.algorithms.consistentbootstrapping.ConsistentBootstrappingSettingsPane;
import com.solrirel.app.license.impl.offline.TTestcAlgorithm;
import com.solrirel.license6.pls.algorithms.consistentpermutation.ConsistentPermutationSettingsPane;
import com.solrirel.license6.pls.algorithms.cta.CtaAlgorithm;
import com.solrirel.license6.pls.algorithms.cta.CtaSettingsPane;
import com.solrirel.account.session.FimixAlgorithm;
import com.solrirel.account.session.FimixSettingsPanel;
import com.solrirel.integrity7.IpaAlgorithm;
import com.solrirel.integrity7.IpaSettingsPane;
import com.solrirel.account.session2.GroupComparisonAlgorithm;
import com.solrirel.account.session2.TTestSettingsPane;
import com.solrirel.licensing10.OrdPlsSettingsValidator;
import com.solrirel.licensing10.StandardSession;
import com.solrirel.license6.pls.algorithms.ordinalbootstrapping.OrdBootstrappingAlgorithm;
import com.solrirel.ordbootstrapping.ui.OrdBootstrappingSettingsHandler;
import com.solrirel.license6.pls.algorithms.pca.PcaAlgorithm;
import com.solrirel.license6.pls.algorithms.pca.PcaSettingsPane;
import com.solrirel.jarintegrity2.PermutationAlgorithm;
import com.solrirel.catalog.item.PermutationSettingsPane;
import com.solrirel.licensing.verify.PosSegmentationAlgorithm;
import com.solrirel.licensing.verify.PosSettingsPane;
import com.solrirel.floatinglicense3.PlsCrossValidation;
import com.solrirel.license6.pls.algorithms.predict.PredictSettingsPane;
import com.solrirel.license6.process.algorithms.basic.ProcessAlgorithm;
import com.solrirel.license6.process.algorithms.basic.ProcessSettingsPane;
import com.solrirel.algorithm.bootstrapping.BootstrappingProcess;
import com.solrirel.license6.process.algorithms.bootstrapping.ProcessBootstrappingSettingsPane;
import com.solrirel.license.floating4.LogisticRegressionRunner;
import com.solrirel.license.floating4.LogisticRegressionSettingsPane;
import com.solrirel.integrity8.MultipleRegressionAlgorithm;
import com.solrirel.integrity8.MultipleRegressionBootstrapping;
import com.solrirel.license6.regression.algorithms.multiple.MultipleRegressionBootstrappingSettingsPane;
import com.solrirel.integrity8.MultipleRegressionSettingsPane;
import com.solrirel.integrity.guard.NcaAlgorithmDialog;
import com.solrirel.integrity.guard.NcaAnalysis;
import com.solrirel.integrity9.NcaPermutationAnalysis;
import com.solrirel.integrity9.NcaPermutationSettingsPane;
import com.solrirel.license.floating3.AlgorithmBase;

/**
 * List of all supported algorithms.
 */
public enum AlgorithmType implements Settings {
   /**
    * Arguments follow the constructor's order: covariance-input flag, segmentation, multigroup,
    * datagroup requirement, weighting, highlighting, consistency, missing-value treatment, editor
    * type, icon, settings UI class and algorithm factory. A constant with no case in the switches
    * below makes getCorrespondingLicenseFeature, getShortName, getTranslationKey and
    * getWebsiteLink throw IllegalAccessError, makes getMarkdownFileForAbstract return null, and
    * gets an empty list from getDependentAlgorithms.
    */
   PLS(true, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.STANDARD, PlsAlgorithmSettingsPane.class, PlsAlgorithm::new),
   /**
    * PLS_PCA and CBSEM_PCA differ in editor type, UI class and factory, but they share the short
    * name "PCA" and the same translation key.
    */
   PLS_PCA(true, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.STANDARD, PcaSettingsPane.class, PcaAlgorithm::new),
   CBSEM_PCA(true, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.CBSEM, Icon.STANDARD, CbsemPcaDialog.class, CbsemPcaAlgorithm::new),
   MODELCOMPARISON(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.STANDARD, ComparisonModelFileSettingsPane.class, ModelComparisonAlgorithm::new),
   /**
    * PLSC is one of four constants passing CONSISTENT, together with BOOTSTRAPPINGC, MGAC and
    * PERMUTATIONC. These are exactly the four returned by plsConsistentAlgorithmsInMenuOrder.
    */
   PLSC(true, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.CONSISTENT, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.STANDARD, PlscAlgorithmSettingsHandler.class, ModelFitAlgorithm::new),
   ORDPLS(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.STANDARD, OrdPlsSettingsValidator.class, StandardSession::new),
   /**
    * BOOTSTRAPPING and BOOTSTRAPPINGC build the same class and differ only by the constructor
    * flag: false here and true there, matching their NORMAL and CONSISTENT modes. MGA/MGAC and
    * PERMUTATION/PERMUTATIONC follow the same pattern.
    */
   BOOTSTRAPPING(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.RESAMPLING, BootstrappingPane.class, () -> new BootstrappingAlgorithm(false)),
   ORDBOOTSTRAPPING(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.RESAMPLING, OrdBootstrappingSettingsHandler.class, OrdBootstrappingAlgorithm::new),
   BOOTSTRAPPINGC(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.CONSISTENT, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.RESAMPLING, ConsistentBootstrappingSettingsPane.class, () -> new BootstrappingAlgorithm(true)),
   CTAPLS(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.RESAMPLING, CtaSettingsPane.class, CtaAlgorithm::new),
   IPA(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.STANDARD, IpaSettingsPane.class, IpaAlgorithm::new),
   /**
    * PREDICT is the only constant passing NO_HIGHLIGHTING, so isPathHighlightingPossible is false
    * for it alone.
    */
   PREDICT(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.NO_HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.RESAMPLING, PredictSettingsPane.class, PlsCrossValidation::new),
   /**
    * FIMIX and POS are the only SEGMENTING constants, and they are also the two that
    * getSegmentDecorationLabel lists by name. Both also pass NO_PAIRWISE_DELETION, so isSupported
    * rejects that missing-value setting for them.
    */
   FIMIX(false, SegmentationMode.SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.NO_PAIRWISE_DELETION,
         SemModelType.PLS, Icon.GROUPS, FimixSettingsPanel.class, FimixAlgorithm::new),
   POS(false, SegmentationMode.SEGMENTING, MultigroupSupport.NO_MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING,
         HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.NO_PAIRWISE_DELETION, SemModelType.PLS, Icon.GROUPS, PosSettingsPane.class,
         PosSegmentationAlgorithm::new),
   /**
    * MGA, MGAC, PERMUTATION and PERMUTATIONC are the only constants with DATAGROUPS_MANDATORY, and
    * all four also pass NO_MULTIGROUP.
    */
   MGA(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.NO_MULTIGROUP, DatagroupRequirement.DATAGROUPS_MANDATORY, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.GROUPS, TTestSettingsPane.class, () -> new GroupComparisonAlgorithm(false)),
   MGAC(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.NO_MULTIGROUP, DatagroupRequirement.DATAGROUPS_MANDATORY, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.CONSISTENT, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.GROUPS, TTestcAlgorithm.class, () -> new GroupComparisonAlgorithm(true)),
   PERMUTATION(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.NO_MULTIGROUP, DatagroupRequirement.DATAGROUPS_MANDATORY, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.GROUPS, PermutationSettingsPane.class, () -> new PermutationAlgorithm(false)),
   PERMUTATIONC(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.NO_MULTIGROUP, DatagroupRequirement.DATAGROUPS_MANDATORY, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.CONSISTENT, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PLS, Icon.GROUPS, ConsistentPermutationSettingsPane.class, () -> new PermutationAlgorithm(true)),
   /**
    * PROCESS passes NO_MULTIGROUP while PROCESS_BOOTSTRAPPING passes MULTIGROUP, so
    * isMultigroupPossible differs between the two.
    */
   PROCESS(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.NO_MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PROCESS, Icon.STANDARD, ProcessSettingsPane.class, ProcessAlgorithm::new),
   PROCESS_BOOTSTRAPPING(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.PROCESS, Icon.RESAMPLING, ProcessBootstrappingSettingsPane.class, BootstrappingProcess::new),
   /**
    * MULTIPLE_REGRESSION, MULTIPLE_REGRESSION_BOOTSTRAPPING and LOGISTIC_REGRESSION pass
    * NO_PAIRWISE_DELETION, as FIMIX and POS do. The two NCA constants use the same editor type but
    * accept every missing-value treatment.
    */
   MULTIPLE_REGRESSION(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.NO_PAIRWISE_DELETION,
         SemModelType.MULTIPLE_REGRESSION, Icon.STANDARD, MultipleRegressionSettingsPane.class,() -> new MultipleRegressionAlgorithm(false)),
   MULTIPLE_REGRESSION_BOOTSTRAPPING(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.NO_PAIRWISE_DELETION,
         SemModelType.MULTIPLE_REGRESSION, Icon.RESAMPLING, MultipleRegressionBootstrappingSettingsPane.class, MultipleRegressionBootstrapping::new),
   NECESSARY_CONDITION_ANALYSIS(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.MULTIPLE_REGRESSION, Icon.STANDARD, NcaAlgorithmDialog.class, NcaAnalysis::new),
   NECESSARY_CONDITION_ANALYSIS_PERMUTATION(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.MULTIPLE_REGRESSION, Icon.RESAMPLING, NcaPermutationSettingsPane.class, NcaPermutationAnalysis::new),
   LOGISTIC_REGRESSION(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.NO_PAIRWISE_DELETION,
         SemModelType.MULTIPLE_REGRESSION, Icon.STANDARD, LogisticRegressionSettingsPane.class, LogisticRegressionRunner::new),
   /**
    * CBSEM_BASIC and CBSEM_BOOTSTRAPPING both open the CBSEM editor, and getDependentAlgorithms
    * lists CBSEM_BASIC for the bootstrapping variant.
    */
   CBSEM_BASIC(true, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.CBSEM, Icon.STANDARD, CbsemBasicSettingsPane.class, CbsemBasicAlgorithm::new),
   CBSEM_BOOTSTRAPPING(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
	   SemModelType.CBSEM, Icon.RESAMPLING, BootstrappingSettingsPane.class, CbsemBootstrapTask::new),
   GSCA_BASIC(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.GSCA, Icon.RESAMPLING, GscaBasicSettingsPane.class, GscaBasicAlgorithm::new),
   /**
    * The factory is written fully qualified because the simple name BootstrappingAlgorithm is
    * already imported from another package for BOOTSTRAPPING and BOOTSTRAPPINGC.
    */
   GSCA_BOOTSTRAPPING(false, SegmentationMode.NOT_SEGMENTING, MultigroupSupport.MULTIGROUP, DatagroupRequirement.DATAGROUPS_OPTIONAL, WeightingSupport.NO_WEIGHTING, HighlightingSupport.HIGHLIGHTING, ConsistencyMode.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
         SemModelType.GSCA, Icon.RESAMPLING, GscaBootstrappingSettingsPane.class, com.solrirel.api.client.BootstrappingAlgorithm::new);

   /**
    * Only used as a constructor argument, where it is reduced to usesConsistentPls; only
    * CONSISTENT yields true.
    */
   public static enum ConsistencyMode {
      /** Uses the consistent PLS algorithm. */
      CONSISTENT,
      /** Uses the traditional PLS algorithm. */
      NORMAL;
   }

   /**
    * Stored as an enum field and read by isDatagroupsAreMandatory.
    */
   public static enum DatagroupRequirement {
      DATAGROUPS_MANDATORY,
      DATAGROUPS_OPTIONAL;
   }

   /**
    * Stored as an enum field; isSupported reads it when a missing-value algorithm is checked
    * against this type.
    */
   public static enum MissingValueTreatment {
      /** This algorithm supports all possible settings for handling missing values. */
      ALL_MISSING_VALUE_TREATMENTS,
      /**
       * This algorithm doesn't support {@link MissingValueAlgorithm#PAIRWISE_DELETION}.
       */
      NO_PAIRWISE_DELETION;
   }

   /**
    * Stored as an enum field and read by isMultigroupPossible. Six constants pass NO_MULTIGROUP:
    * POS, MGA, MGAC, PERMUTATION, PERMUTATIONC and PROCESS.
    */
   public static enum MultigroupSupport {
      /** Multiple groups are supported. */
      MULTIGROUP,
      /** Multiple groups are not supported. */
      NO_MULTIGROUP;
   }

   /**
    * Only used as a constructor argument, reduced to pathHighlightingPossible.
    */
   public static enum HighlightingSupport {
      /** Path highlighting is possible. */
      HIGHLIGHTING,
      /** Path highlighting is not possible. */
      NO_HIGHLIGHTING;
   }

   /**
    * Only used as a constructor argument, reduced to segmentationAlgorithm.
    */
   public static enum SegmentationMode {
      /**
       * A segmentation algorithm.
       */
      SEGMENTING,
      /**
       * Not a segmentation algorithm.
       */
      NOT_SEGMENTING;
   }

   /**
    * Only used as a constructor argument, reduced to supportsWeightingVector.
    */
   public static enum WeightingSupport {
      /**
       * The algorithm supports weighting vectors.
       */
      WEIGHTING,
      /**
       * The algorithm does not support weighting vectors.
       */
      NO_WEIGHTING;
   }

   /**
    * Builds a new array on each call, so a caller may change it without affecting other callers.
    * The order of the Stream.of arguments is the menu order.
    */
   public static AlgorithmType[] plsConsistentAlgorithmsInMenuOrder() {
      return Stream.of(PLSC, BOOTSTRAPPINGC, MGAC, PERMUTATIONC).toArray(AlgorithmType[]::new);
   }

   /**
    * Returns the two ordinal PLS types as a new array, in menu order.
    */
   public static AlgorithmType[] plsOrdinalAlgorithmsInMenuOrder() {
      return Stream.of(ORDPLS, ORDBOOTSTRAPPING).toArray(AlgorithmType[]::new);
   }

   /**
    * Together with the consistent and ordinal lists, this covers each of the 17 constants with the
    * PLS editor type exactly once. A new PLS-editor type appears in no menu unless it is added to
    * one of the three.
    */
   public static AlgorithmType[] plsStandardAlgorithmsInMenuOrder() {
      return Stream.of(PLS, BOOTSTRAPPING, CTAPLS, IPA, PREDICT, FIMIX, POS, MODELCOMPARISON, MGA, PERMUTATION, PLS_PCA).toArray(AlgorithmType[]::new);
   }

   /**
    * The four derived booleans are computed once from their enum arguments in the constructor, and
    * their getters return them unchanged.
    */
   private final boolean segmentationAlgorithm;
   private final boolean supportsWeightingVector;
   /**
    * Unlike the other flags, this one is passed to the constructor as a plain boolean.
    */
   private final boolean supportsCovariancesAsInputFile;
   private final Icon icon;
   /**
    * Holds one of the five editor types in use (PLS, CBSEM, PROCESS, MULTIPLE_REGRESSION, GSCA);
    * getEditorType returns it.
    */
   private final SemModelType editorType;
   private final boolean pathHighlightingPossible;
   private final boolean usesConsistentPls;
   /**
    * Together with datagroups and missingValueTreatment, kept as an enum value and compared in its
    * getter rather than reduced to a boolean.
    */
   private MultigroupSupport multigroup;
   /**
    * Holds a class object, not an instance; getUiClass hands it out as given.
    */
   private final Class<? extends AlgorithmBase> uiClass;
   /**
    * Called on every prepareAlgorithm call. Each constant's supplier is a constructor reference or
    * a lambda calling new.
    */
   private final Supplier<? extends AbstractAlgorithm<? extends DataModel, ? extends IndicatorModel>> algorithmSupplier;
   private DatagroupRequirement datagroups;
   private MissingValueTreatment missingValueTreatment;

   private AlgorithmType(boolean supportsCovariancesAsInputFile, SegmentationMode segmentation, MultigroupSupport multigroup, DatagroupRequirement datagroups, WeightingSupport weighting,
         HighlightingSupport highlighting, ConsistencyMode consistency, MissingValueTreatment missingValueTreatment, SemModelType editorType, Icon icon,
         Class<? extends AlgorithmBase> uiClass, Supplier<? extends AbstractAlgorithm<? extends DataModel, ? extends IndicatorModel>> algorithmSupplier) {
      // Each comparison maps a two-valued enum to a boolean. For example, FIMIX passes SEGMENTING,
      // so segmentationAlgorithm is true; PLS passes NOT_SEGMENTING, so it is false.
      this.segmentationAlgorithm = segmentation == SegmentationMode.SEGMENTING;
      this.supportsCovariancesAsInputFile = supportsCovariancesAsInputFile;
      this.multigroup = multigroup;
      this.datagroups = datagroups;
      this.supportsWeightingVector = weighting == WeightingSupport.WEIGHTING;
      this.pathHighlightingPossible = highlighting == HighlightingSupport.HIGHLIGHTING;
      this.usesConsistentPls = consistency == ConsistencyMode.CONSISTENT;
      this.missingValueTreatment = missingValueTreatment;
      this.editorType = editorType;
      this.icon = icon;
      this.uiClass = uiClass;
      this.algorithmSupplier = algorithmSupplier;
   }

   /**
    * Creates a new, fresh instance of the associated algorithm.
    * 
    * @return A new algorithm instance.
    */
   public AbstractAlgorithm<? extends DataModel, ? extends IndicatorModel> prepareAlgorithm() {
      // Every supplier constructs with new, so two calls return two separate instances and nothing
      // is cached on the constant.
      return algorithmSupplier.get();
   }

   /**
    * Returns the {@link LicenseFeature} corresponding to this algorithm.
    * 
    * @return The license feature of this algorithm.
    */
   public LicenseFeature getCorrespondingLicenseFeature() {
      // Each of the 29 constants has its own case and feature.
      switch (this) {
      case PLS:
         return LicenseFeature.PLS;
      case PLS_PCA:
         return LicenseFeature.PLPCA;
      case CBSEM_PCA:
         return LicenseFeature.CBPCA;
      case MODELCOMPARISON:
         return LicenseFeature.MCOMP;
      case PLSC:
         return LicenseFeature.PLSC;
      case ORDPLS:
         return LicenseFeature.ORDPL;
      case BOOTSTRAPPING:
         return LicenseFeature.BT;
      case ORDBOOTSTRAPPING:
         return LicenseFeature.ORDBT;
      case BOOTSTRAPPINGC:
         return LicenseFeature.BTC;
      case CTAPLS:
         return LicenseFeature.CTA;
      case IPA:
         return LicenseFeature.IPA;
      case PREDICT:
         return LicenseFeature.PRED;
      case FIMIX:
         return LicenseFeature.FIMIX;
      case POS:
         return LicenseFeature.POS;
      case MGA:
         return LicenseFeature.MGA;
      case MGAC:
         return LicenseFeature.MGAC;
      case PERMUTATION:
         return LicenseFeature.PERM;
      case PERMUTATIONC:
         return LicenseFeature.PERMC;
      case PROCESS:
         return LicenseFeature.PRC;
      case PROCESS_BOOTSTRAPPING:
         return LicenseFeature.PRCBT;
      case MULTIPLE_REGRESSION:
         return LicenseFeature.MR;
      case MULTIPLE_REGRESSION_BOOTSTRAPPING:
         return LicenseFeature.MRBT;
      case NECESSARY_CONDITION_ANALYSIS:
         return LicenseFeature.NCA;
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
         return LicenseFeature.NCAPE;
      case LOGISTIC_REGRESSION:
         return LicenseFeature.LR;
      case CBSEM_BASIC:
         return LicenseFeature.CB;
      case CBSEM_BOOTSTRAPPING:
         return LicenseFeature.CBBT;
      case GSCA_BASIC:
         return LicenseFeature.GSCA;
      case GSCA_BOOTSTRAPPING:
         return LicenseFeature.GSCAB;
      // Reached only by a constant with no case. IllegalAccessError is an Error, so a catch of
      // Exception does not stop it.
      default:
         throw new IllegalAccessError();
      }
   }

   /**
    * Returns a fixed list of related types from List.of or Collections.emptyList, both of which
    * reject modification. Lists are written out in full rather than expanded recursively; for
    * example, BOOTSTRAPPINGC names BOOTSTRAPPING, PLSC and PLS itself.
    */
   public List<AlgorithmType> getDependentAlgorithms() {
      switch (this) {
      case PLS:
         return Collections.emptyList();
      case PLS_PCA:
         return Collections.emptyList();
      case CBSEM_PCA:
         return Collections.emptyList();
      case MODELCOMPARISON:
         // MODELCOMPARISON lists PLS and PREDICT, and it is the only type whose list includes
         // PREDICT.
         return List.of(PLS, PREDICT);
      case PLSC:
         return List.of(PLS);
      case BOOTSTRAPPING:
         return List.of(PLS);
      case BOOTSTRAPPINGC:
         return List.of(AlgorithmType.BOOTSTRAPPING, AlgorithmType.PLSC, AlgorithmType.PLS);
      case CTAPLS:
         return Collections.emptyList();
      case IPA:
         return List.of(PLS);
      case PREDICT:
         return List.of(PLS);
      case FIMIX:
         return List.of(PLS);
      case POS:
         return List.of(PLS, AlgorithmType.FIMIX);
      case MGA:
         return List.of(PLS, AlgorithmType.BOOTSTRAPPING);
      case MGAC:
         // MGAC has the longest list here, five types: MGA, PLSC, PLS, BOOTSTRAPPING and
         // BOOTSTRAPPINGC.
         return List.of(AlgorithmType.MGA, PLSC, PLS, AlgorithmType.BOOTSTRAPPING, AlgorithmType.BOOTSTRAPPINGC);
      case PERMUTATION:
         return List.of(PLS);
      case PERMUTATIONC:
         return List.of(AlgorithmType.PERMUTATION, PLS, PLSC);
      case PROCESS:
         return Collections.emptyList();
      case PROCESS_BOOTSTRAPPING:
         return List.of(PROCESS);
      case MULTIPLE_REGRESSION:
         return Collections.emptyList();
      case MULTIPLE_REGRESSION_BOOTSTRAPPING:
         return List.of(AlgorithmType.MULTIPLE_REGRESSION);
      case NECESSARY_CONDITION_ANALYSIS:
         return Collections.emptyList();
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
         return List.of(AlgorithmType.NECESSARY_CONDITION_ANALYSIS);
      case LOGISTIC_REGRESSION:
         return Collections.emptyList();
      case CBSEM_BASIC:
         return Collections.emptyList();
      case CBSEM_BOOTSTRAPPING:
          return List.of(CBSEM_BASIC);
      case GSCA_BOOTSTRAPPING:
           return List.of(GSCA_BASIC);
      // ORDPLS, ORDBOOTSTRAPPING and GSCA_BASIC have no case and get an empty list here instead of
      // an error.
      default:
         return Collections.emptyList();
      }
   }

   /**
    * Returns the editor type for this algorithm.
    * 
    * @return The {@link SemModelType} corresponding to this algorithm.
    */
   public SemModelType getEditorType() {
      return editorType;
   }

   /**
    * Returns the icon of this algorithm.
    * 
    * @return An icon of this algorithm.
    */
   public Icon getIcon() {
      return icon;
   }

   /**
    * Returns the markdown file holding the abstract of this algorithm.
    * 
    * @return The markdown file of this algorithm, or {@code null} if there is none.
    */
   @SuppressWarnings("incomplete-switch")
   public Algorithm getMarkdownFileForAbstract() {
      // Every constant has a case, so the trailing null is reached only by a constant added
      // without one. The suppressed warning is the one for a switch that omits constants and has
      // no default.
      switch (this) {
      case PLS:
         return Algorithm.PLS;
      case PLS_PCA:
         return Algorithm.PLS_PCA;
      case CBSEM_PCA:
         return Algorithm.CBSEM_PCA;
      case MODELCOMPARISON:
         return Algorithm.MODEL_COMPARISON;
      case PLSC:
         return Algorithm.PLSC;
      case ORDPLS:
         return Algorithm.ORDPLS;
      case BOOTSTRAPPING:
         return Algorithm.BOOTSTRAPPING;
      case ORDBOOTSTRAPPING:
         return Algorithm.ORDBOOTSTRAPPING;
      case BOOTSTRAPPINGC:
         return Algorithm.BOOTSTRAPPINGC;
      case CTAPLS:
         return Algorithm.CTAPLS;
      case IPA:
         return Algorithm.IPA;
      case PREDICT:
         return Algorithm.PREDICT;
      case FIMIX:
         return Algorithm.FIMIX;
      case POS:
         return Algorithm.POS;
      case MGA:
         return Algorithm.MGA;
      // MGAC shares the MGA abstract, PERMUTATIONC shares PERMUTATION, and PROCESS_BOOTSTRAPPING
      // shares BOOTSTRAPPING, so different types can show the same text.
      case MGAC:
         return Algorithm.MGA;
      case PERMUTATION:
         return Algorithm.PERMUTATION;
      case PERMUTATIONC:
         return Algorithm.PERMUTATION;
      case PROCESS:
         return Algorithm.PROCESS;
      case PROCESS_BOOTSTRAPPING:
         return Algorithm.BOOTSTRAPPING;
      case MULTIPLE_REGRESSION:
         return Algorithm.MULTIPLE_REGRESSION;
      case MULTIPLE_REGRESSION_BOOTSTRAPPING:
         return Algorithm.MULTIPLE_REGRESSION_BOOTSTRAPPING;
      case NECESSARY_CONDITION_ANALYSIS:
         return Algorithm.NECESSARY_CONDITION_ANALYSIS;
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
         return Algorithm.NECESSARY_CONDITION_ANALYSIS_PERMUTATION;
      case LOGISTIC_REGRESSION:
         return Algorithm.LOGISTIC_REGRESSION;
      case CBSEM_BASIC:
    	  return Algorithm.CBSEM_BASIC;
      case CBSEM_BOOTSTRAPPING:
    	  return Algorithm.CBSEM_BOOTSTRAPPING;
      case GSCA_BASIC:
    	  return Algorithm.GSCA_BASIC;
      case GSCA_BOOTSTRAPPING:
    	  return Algorithm.GSCA_BOOTSTRAPPING;
      }
      // Unlike the other lookups, a constant without a case gets null here rather than an Error,
      // so callers must handle null.
      return null;
   }

   /**
    * Returns the short algorithm name.
    * 
    * @return A short algorithm name.
    */
   public LocalizedMessage getShortName() {
      // Short names are not unique: PLS_PCA and CBSEM_PCA both give "PCA", and BOOTSTRAPPING,
      // CBSEM_BOOTSTRAPPING and GSCA_BOOTSTRAPPING all give "BT". Only name() or
      // toTransportableString tells types apart. Six types (PREDICT, PROCESS,
      // PROCESS_BOOTSTRAPPING and the three regression types) return a translated message, the
      // same one getTranslationKey gives.
      switch (this) {
      case PLS:
         return Translation.UNTRANSLATED("PLS");
      case PLS_PCA:
         return Translation.UNTRANSLATED("PCA");
      case CBSEM_PCA:
         return Translation.UNTRANSLATED("PCA");
      case MODELCOMPARISON:
         return Translation.UNTRANSLATED("MODCOMP");
      case PLSC:
         return Translation.UNTRANSLATED("PLSc");
      case ORDPLS:
         return Translation.UNTRANSLATED("ORDPLS");
      case BOOTSTRAPPING:
         return Translation.UNTRANSLATED("BT");
      case ORDBOOTSTRAPPING:
         return Translation.UNTRANSLATED("ORDBT");
      case BOOTSTRAPPINGC:
         return Translation.UNTRANSLATED("BTc");
      case CTAPLS:
         return Translation.UNTRANSLATED("CTA");
      case IPA:
         return Translation.UNTRANSLATED("IPMA");
      case PREDICT:
         return Translation.Algorithms_pls_predict;
      case FIMIX:
         return Translation.UNTRANSLATED("FIMIX");
      case POS:
         return Translation.UNTRANSLATED("POS");
      case MGA:
         return Translation.UNTRANSLATED("MGA");
      case MGAC:
         return Translation.UNTRANSLATED("MGAc");
      case PERMUTATION:
         return Translation.UNTRANSLATED("PERM");
      case PERMUTATIONC:
         return Translation.UNTRANSLATED("PERMc");
      case PROCESS:
         return Translation.Algorithms_simple_path_analysis;
      case PROCESS_BOOTSTRAPPING:
         return Translation.Algorithms_simple_path_analysis_bootstrapping;
      case MULTIPLE_REGRESSION:
         return Translation.Algorithms_multiple_regression;
      case MULTIPLE_REGRESSION_BOOTSTRAPPING:
         return Translation.Algorithms_multiple_regression_bootstrapping;
      case NECESSARY_CONDITION_ANALYSIS:
         return Translation.UNTRANSLATED("NCA");
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
         return Translation.UNTRANSLATED("NCAPERM");
      case LOGISTIC_REGRESSION:
         return Translation.Algorithms_logistic_regression;
      case CBSEM_BASIC:
    	  return Translation.UNTRANSLATED("CB-SEM");
      case CBSEM_BOOTSTRAPPING:
    	  return Translation.UNTRANSLATED("BT");
      case GSCA_BASIC:
 		  return Translation.UNTRANSLATED("GSCA");
      case GSCA_BOOTSTRAPPING:
    	  return Translation.UNTRANSLATED("BT");
      default:
         // Reached only by a constant with no case; it throws an Error, not an exception.
         throw new IllegalAccessError();
      }

   }

   /**
    * Returns the label put in front of every segment or group decoration key.
    * 
    * @return The segment label for segmentation algorithms, the group label otherwise.
    */
   public LocalizedMessage getSegmentDecorationLabel() {
      // Matches by name instead of reading isSegmentationAlgorithm. FIMIX and POS are exactly the
      // constants built with SEGMENTING, so a new segmenting type must also be added here to get
      // the segment label.
      switch (this) {
      case FIMIX:
      case POS:
         return Translation.ResultNavigationView_segment;

      // Every other type gets the group label, including those that require datagroups, such as
      // MGA.
      default:
         return Translation.ResultNavigationView_group;
      }

   }

   /**
    * Returns unique key to find translations for this algorithm.
    * 
    * @return Unique key to find translations.
    */
   public LocalizedMessage getTranslationKey() {
      // PLS_PCA and CBSEM_PCA return the same message, so this value does not separate those two;
      // every other constant maps to its own message.
      switch (this) {
      case PLS:
         return Translation.Algorithms_pls_algorithm;
      case PLS_PCA:
         return Translation.Algorithms_pca;
      case CBSEM_PCA:
         return Translation.Algorithms_pca;
      case MODELCOMPARISON:
         return Translation.Algorithms_model_comparison;
      case PLSC:
         return Translation.Algorithms_consistent_pls_algorithm;
      case ORDPLS:
         return Translation.Algorithms_ord_pls_algorithm;
      case BOOTSTRAPPING:
         return Translation.Algorithms_bootstrapping;
      case ORDBOOTSTRAPPING:
         return Translation.Algorithms_ord_bootstrapping_algorithm;
      case BOOTSTRAPPINGC:
         return Translation.Algorithms_consistent_pls_bootstrapping;
      case CTAPLS:
         return Translation.Algorithms_confirmatory_tetrad_analysis_cta;
      case IPA:
         return Translation.Algorithms_importance_performance_map_analysis_ipma;
      case PREDICT:
         return Translation.Algorithms_pls_predict;
      case FIMIX:
         return Translation.Algorithms_finite_mixture_segmentation_fimix;
      case POS:
         return Translation.Algorithms_prediction_oriented_segmentations_pos;
      case MGA:
         return Translation.Algorithms_multi_group_anaylsis_mga;
      case MGAC:
         return Translation.Algorithms_consistent_multi_group_anaylsis_mga;
      case PERMUTATION:
         return Translation.Algorithms_permutation;
      case PERMUTATIONC:
         return Translation.Algorithms_consistent_permutation;
      case PROCESS:
         return Translation.Algorithms_simple_path_analysis;
      case PROCESS_BOOTSTRAPPING:
         return Translation.Algorithms_simple_path_analysis_bootstrapping;
      case MULTIPLE_REGRESSION:
         return Translation.Algorithms_multiple_regression;
      case MULTIPLE_REGRESSION_BOOTSTRAPPING:
         return Translation.Algorithms_multiple_regression_bootstrapping;
      case NECESSARY_CONDITION_ANALYSIS:
          return Translation.Algorithms_necessary_condition_analysis_nca;
       case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
          return Translation.Algorithms_nca_permutation;
      case LOGISTIC_REGRESSION:
         return Translation.Algorithms_logistic_regression;
      case CBSEM_BASIC:
    	  return Translation.Algorithms_cbsem_basic;
      case CBSEM_BOOTSTRAPPING:
    	  return Translation.Algorithms_cbsem_bootstrapping;
      case GSCA_BASIC:
    	  return Translation.Algorithms_gsca_basic;
      case GSCA_BOOTSTRAPPING:
    	  return Translation.Algorithms_gsca_bootstrapping;
      // Reached only by a constant with no case; it throws an Error.
      default:
         throw new IllegalAccessError();
      }
   }

   /**
    * Returns the settings UI class given at construction. Its bound is AlgorithmBase, so each
    * constant's UI class must be a subtype of it for the enum to compile.
    */
   public Class<? extends AlgorithmBase> getUiClass() {
      return uiClass;
   }

   /**
    * Returns a URL linking to the online documentation.
    *
    * @return Link to online documentation.
    */
   public String getWebsiteLink() {
      // Each case appends a slug to this base with no separator, relying on the base's trailing
      // slash; for example, FIMIX yields the base followed by "fimix-pls".
      String baseLink = "https://www.algorithm-docs.example/documentation/algorithms-and-techniques/";
      switch (this) {
      case PLS:
         return baseLink + "pls";
      case PLS_PCA:
         return baseLink + "pls-pca";
      case CBSEM_PCA:
         return baseLink + "cbsem-pca";
      case MODELCOMPARISON:
         return baseLink + "model-comparison";
      case PLSC:
         return baseLink + "consistent-pls";
      case ORDPLS:
         return baseLink + "ord-pls";
      case BOOTSTRAPPING:
         return baseLink + "bootstrapping";
      case ORDBOOTSTRAPPING:
         return baseLink + "ord-bootstrapping";
      case BOOTSTRAPPINGC:
         return baseLink + "consistent-bootstrapping";
      case CTAPLS:
         return baseLink + "cta-pls";
      case IPA:
         return baseLink + "ipma";
      case PREDICT:
         return baseLink + "predict";
      case FIMIX:
         return baseLink + "fimix-pls";
      case POS:
         return baseLink + "pos";
      case MGA:
         return baseLink + "multigroup-analysis";
      case MGAC:
         return baseLink + "consistent-multigroup-analysis";
      case PERMUTATION:
         return baseLink + "permutation";
      case PERMUTATIONC:
         return baseLink + "consistent-permutation";
      case PROCESS:
         return baseLink + "path-analysis-and-process";
      case PROCESS_BOOTSTRAPPING:
         return baseLink + "path-analysis-and-process-bootstrapping/";
      case MULTIPLE_REGRESSION:
         return baseLink + "regression";
      case MULTIPLE_REGRESSION_BOOTSTRAPPING:
         return baseLink + "regression-bootstrapping";
      case NECESSARY_CONDITION_ANALYSIS:
         return baseLink + "nca";
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
         return baseLink + "nca-permutation";
      case LOGISTIC_REGRESSION:
         return baseLink + "logistic-regression";
      case CBSEM_BASIC:
    	  return baseLink + "cbsem";
      case CBSEM_BOOTSTRAPPING:
    	  return baseLink + "cbsem-bootstrapping";
      case GSCA_BASIC:
    	  return baseLink + "gsca";
      case GSCA_BOOTSTRAPPING:
    	  return baseLink + "gsca-bootstrapping";
      // Reached only by a constant with no case; it throws an Error.
      default:
         throw new IllegalAccessError();
      }

   }

   /**
    * Returns if datagroups have to be defined for this algorithm.
    * 
    * @return Information if datagroups need to be defined for this algorithm.
    */
   public boolean isDatagroupsAreMandatory() {
      // True only for MGA, MGAC, PERMUTATION and PERMUTATIONC.
      return datagroups == DatagroupRequirement.DATAGROUPS_MANDATORY;
   }

   /**
    * Returns if this algorithm supports multigroup analysis.
    * 
    * @return Information if this algorithm supports multigroup analysis.
    */
   public boolean isMultigroupPossible() {
      // True for every constant except POS, MGA, MGAC, PERMUTATION, PERMUTATIONC and PROCESS.
      return multigroup == MultigroupSupport.MULTIGROUP;
   }

   /**
    * Returns information whether path highlighting is possible for this algorithm.
    * 
    * @return Information if path highlighting is possible.
    */
   public boolean isPathHighlightingPossible() {
      // False only for PREDICT.
      return pathHighlightingPossible;
   }

   /**
    * Returns whether this {@link AlgorithmType} is a segmentation algorithm.
    * 
    * @return {@code true} for a segmentation algorithm.
    */
   public boolean isSegmentationAlgorithm() {
      // True only for FIMIX and POS.
      return segmentationAlgorithm;
   }

   public boolean isSupported(MissingValueAlgorithm missingValueAlgorithm) {
      // Rejects only the pairing of a NO_PAIRWISE_DELETION type with PAIRWISE_DELETION. For FIMIX
      // with PAIRWISE_DELETION, false || false gives false; FIMIX with any other value, or PLS
      // with any value, gives true. A null argument is not PAIRWISE_DELETION and so yields true.
      return missingValueTreatment == MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS || missingValueAlgorithm != MissingValueAlgorithm.PAIRWISE_DELETION;
   }

   public boolean isUsesConsistentPls() {
      // True only for PLSC, BOOTSTRAPPINGC, MGAC and PERMUTATIONC.
      return usesConsistentPls;
   }

   public boolean supportsWeightingVector() {
      // False for the twelve constants passing NO_WEIGHTING, among them PREDICT, FIMIX, POS, both
      // process types, both NCA types, logistic regression and all CBSEM_BASIC,
      // CBSEM_BOOTSTRAPPING and GSCA types.
      return supportsWeightingVector;
   }

   public boolean supportsCovariancesAsInputFile() {
      // True only for PLS, PLS_PCA, CBSEM_PCA, PLSC and CBSEM_BASIC, the five constants whose
      // first argument is true.
      return supportsCovariancesAsInputFile;
   }

   /**
    * Creates a transportable version of this algorithm type.
    * 
    * @return The transportable version of this algorithm type.
    */
   public String toTransportableString() {
      // Returns the constant name, which fromTransportableString matches against. Renaming a
      // constant therefore changes this string, and strings stored under the old name stop
      // resolving.
      return name();
   }

   /**
    * Reverts a transportable version of an algorithm type to the algorithm type itself.
    * 
    * @return The algorithm type corresponding to the transportable version, or {@code null} if there is none.
    */
   public static AlgorithmType fromTransportableString(String s) {
      // isBlank treats null, empty and whitespace-only input alike, so all three return null
      // without scanning.
      if (StringUtils.isBlank(s)) {
         return null;
      }

      // Scans the constants in declaration order and returns the first name that matches.
      for (AlgorithmType at : AlgorithmType.values()) {
         // Case is ignored but surrounding whitespace is not: "plsc" yields PLSC, while " PLSC"
         // matches nothing and ends in null.
         if (at.name().equalsIgnoreCase(s)) {
            return at;
         }
      }

      // An unknown name yields null instead of the exception valueOf would throw, so callers must
      // check for null.
      return null;
   }
}
