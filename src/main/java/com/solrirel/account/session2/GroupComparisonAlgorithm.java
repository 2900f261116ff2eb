/*
 * Runs a multigroup comparison. init pairs the groups from the t-test settings' A and B lists,
 * estimates the model once per group on that group's own tables and bootstraps each group.
 * buildResult then feeds the per-group estimates, bootstrap samples, spreads and intervals into
 * five comparison calculators per statistic and stores their outputs in an AppEntry. The fields
 * carry state between these calls, so init must run before createAlgorithmStep, which reads
 * groupPairs and the per-group maps. Each long step checks shouldContinue, so a cancellation
 * leaves the later results unset.
 */
package com.solrirel.account.session2;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.ModelFitAlgorithm;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class GroupComparisonAlgorithm extends AbstractAlgorithm {

   /**
    * Per-group model estimates from calculateOriginalSamples. The field is null until init reaches
    * that step, and a group is missing from it if a cancellation stopped the loop before that
    * group.
    */
   private Map<CaseGroup, ConstructResult> groupAlgorithms;
   private com.solrirel.api.settings.ttest.TTestSettings tTestSettings;
   /**
    * Read from the settings in init. COMPLETE_BOOTSTRAPPING adds the R², adjusted R², reliability,
    * alpha, AVE, rho_A and f² comparisons in buildResult, and the value is also handed to
    * BootstrapReport.
    */
   private com.solrirel.api.settings.BootstrappingMethod bootstrappingComplexity;
   /**
    * Chosen at construction. It selects MGAC or MGA, ModelFitAlgorithm or PlsAlgorithm for the
    * per-group estimates, and the flag given to each BootstrappingAlgorithm.
    */
   private boolean fastMode;
   private ModelFileSettings settings;
   private WeightingModelReport algorithmData;
   /**
    * Sorted set holding every group that occurs in at least one kept pair. buildResult iterates it
    * in sorted order and uses its first element to decide whether indirect effects are compared.
    */
   private TreeSet<CaseGroup> groups;
   /**
    * Each entry is a two-element list of [group from A, group from B], and a pair never appears
    * together with its reverse. Its size is passed to BootstrapReport as the number of
    * comparisons.
    */
   private List<ArrayList<CaseGroup>> groupPairs;
   /**
    * Mapa los grupos a los resultados de bootstrapping calculados para ellos.
    */
   private Map<CaseGroup, com.solrirel.bootstrap.interval.BootstrapStatistics> groupResults;

   /**
    * Crea un algoritmo de comparación de grupos.
    */
   public GroupComparisonAlgorithm(boolean pFastMode) {
      // The same flag picks the algorithm type reported to the base class and, through the
      // fastMode field, the estimators used later.
      super(pFastMode ? AlgorithmType.MGAC : AlgorithmType.MGA);
      this.fastMode = pFastMode;
   }

 

   /**
    * Must be called after init. Before that, groupPairs is null and size() throws
    * NullPointerException. The other arguments are passed by reference, so the report sees the
    * same maps this object filled.
    */
   protected AbstractReport<WeightingModelReport, AppEntry> createAlgorithmStep(WeightingModelReport prevStep, AppEntry pResults, ModelFileSettings pSettings) {
      return new BootstrapReport(context, prevStep, pResults, pSettings, fastMode, groupAlgorithms, bootstrappingComplexity, groupPairs.size(), groupResults);
   }

   /**
    * Builds the pairs, estimates and bootstraps every paired group, then assembles the result. It
    * returns null if shouldContinue is false at the final step.
    */
   public AppEntry init(WeightingModelReport pAlgorithmData, ModelFileSettings pSettings) {
      assert pAlgorithmData != null : "algorithmData!=null";
      assert pSettings != null : "settings!=null";
      algorithmData = pAlgorithmData;
      this.settings = pSettings;
      // Both the group lists and the bootstrapping complexity come from the settings, so a
      // settings object lacking the t-test part fails the assertion below when assertions are
      // enabled.
      tTestSettings = pSettings.getTTestAlgorithmSettings()   ;
      bootstrappingComplexity = pSettings.getBootstrappingAlgorithmSettings().getBootstrappingComplexity();
      assert tTestSettings != null;
      // These collections are recreated on each call, so a second init does not mix pairs or
      // groups from an earlier run.
      groups = new TreeSet<CaseGroup>();
      groupPairs = new ArrayList<>();

      // The progress total is |A|×|B| over the raw lists. The loop below counts only unequal
      // combinations over de-duplicated sets, so with overlapping lists the counter ends below the
      // total before finishProgress is called.
      int tGroupsASize = tTestSettings.getGroupsA().size();
      int tGroupsBSize = tTestSettings.getGroupsB().size();
      final UniqueIdHolder tProgress = startProgress(tGroupsASize * tGroupsBSize, Translation.MgaAlgorithm_combining_x_with_y_groups.withParameters(tGroupsASize, tGroupsBSize));
      int i = 0;
      // Copying into TreeSets drops duplicates by CaseGroup ordering and fixes the iteration
      // order, which makes the pair order and the first pair repeatable between runs.
      Set<CaseGroup> tGroupsA = new TreeSet<>(tTestSettings.getGroupsA());
      Set<CaseGroup> tGroupsB = new TreeSet<>(tTestSettings.getGroupsB());
      for (CaseGroup group1 : tGroupsA) {
          for (CaseGroup group2 : tGroupsB) {
              // A group is never compared with itself. With A={X,Y} and B={X,Y}, X–X and Y–Y are
              // skipped here.
              if (!group1.equals(group2)) {
                  ArrayList pair = new ArrayList();
                  pair.add(group1);
                  pair.add(group2);

                  // Un par ya incluido en orden inverso no se vuelve a añadir
                  ArrayList pairB = new ArrayList();
                  pairB.add(group2);
                  pairB.add(group1);
                  // ArrayList equality compares elements in order, so [Y,X] is rejected when [X,Y]
                  // is already present. In the example, X–Y is kept and Y–X is dropped, which
                  // leaves one pair and groups={X,Y}.
                  if (!groupPairs.contains(pairB)) {
                      groupPairs.add(pair);
                      groups.add(group1);
                      groups.add(group2);
                  }
                  // The counter advances for every unequal combination, including those rejected
                  // as duplicates, so each inner comparison moves the bar once.
                  updateProgress(tProgress, ++i);

              }
          }
      }

      finishProgress(tProgress);

      // The map is created before bootstrapGroups fills it, so it is empty rather than null even
      // if cancellation skips every group.
      groupResults = new HashMap<>();
      if (shouldContinue()) {
         // Only groups in some kept pair are estimated, and groups listed in A or B but never
         // paired cost nothing.
         groupAlgorithms = calculateOriginalSamples(groups);
      }




      // Not guarded by shouldContinue here, because bootstrapGroups checks it before each group
      // and still completes its progress entry.
      bootstrapGroups(groups);


      final UniqueIdHolder tScaleProgress;
      AppEntry tScaleResults = null;
      if (shouldContinue()) {
         tScaleProgress = startProgress(1, Translation.MgaAlgorithm_assembling_output);
         // buildResult reads the first pair, so it needs at least one kept pair. If every
         // combination was equal, groupPairs.get(0) throws IndexOutOfBoundsException.
         tScaleResults = buildResult();
         finishProgress(tScaleProgress);
      }
      return tScaleResults;
   }

   /**
    * Each statistic block gathers four per-group maps: bootstrap samples for Chart and
    * PermutationSampler, a spread or mean for LicenseStateHolder and FimixResults, the original
    * estimates for FimixResults, and confidence intervals for SignificanceCalculator. Each block
    * writes five matching setters on the result.
    */
   private AppEntry buildResult() {
      final AppEntry tResult = new AppEntry();
      tResult.setAlgorithmData(algorithmData);
      tResult.setCaseGroups(groups);
     // The row labels come from the first group of the first pair and are reused for every group
     // and block. groupA labels effects, paths labels inner weights, and q20 labels outer
     // loadings.
     List groupA = groupResults.get(groupPairs.get(0).get(0)).getTotalEffectsSamples().getLabels();
     List paths =  groupResults.get(groupPairs.get(0).get(0)).getInnerWeightsSamples().getLabels();
      List q20 = groupResults.get(groupPairs.get(0).get(0)).getOuterLoadingsSamples().getLabels();
      tResult.setEffectIds(groupA);
	   tResult.setPathIds(paths);
	   tResult.setLoadingIds(q20);
      
      
      
      // The calculators are built once and reused by every block. SignificanceCalculator gets the
      // significance level and test type, and the other three get the test type's number.
      LicenseStateHolder tLicenseHolder = new LicenseStateHolder(groups);
      SignificanceCalculator tSignificance = new SignificanceCalculator(groups, groupPairs, this.settings.getBootstrappingAlgorithmSettings().getSignificanceLevel(), this.settings.getBootstrappingAlgorithmSettings().getTestType());
      Chart tChart = new Chart(groupPairs, algorithmData, this.settings.getBootstrappingAlgorithmSettings().getTestType().getNumber());
      PermutationSampler tPairedSamples = new PermutationSampler(groupPairs, algorithmData, this.settings.getBootstrappingAlgorithmSettings().getTestType().getNumber());
      FimixResults tFimixResults = new FimixResults(groupPairs, this.settings.getBootstrappingAlgorithmSettings().getTestType().getNumber());


      // Each block rechecks shouldContinue, so a cancellation part way through leaves the
      // remaining statistics unset on the returned AppEntry.
      if (shouldContinue()) {
          // The maps are raw HashMaps keyed by CaseGroup, so the compiler does not check what each
          // calculator receives. Swapping two puts fails only at run time, inside the calculator.
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tOriginalEstimates = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          // groupResults.get(group) is null for a group that bootstrapGroups skipped, which would
          // throw here. groupAlgorithms is null if the estimation step never ran.
          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getInnerWeightsSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getInnerWeightsStdDev());
              tOriginalEstimates.put(group, groupAlgorithms.get(group).getPathCoefficients());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getInnerWeightsConfidenceIntervals());
          }
          tResult.setPathCoefficientsBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
          tResult.setPathCoefficientsChin(tChart.calculate(tInnerModelSamples));
          tResult.setPathCoefficientsSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setPathCoefficientsCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // The lambda lets FimixResults poll for cancellation during its own long computation.
          // paths labels its output rows.
          tResult.setPathCoefficientsHenseler(tFimixResults.calculate(tOriginalEstimates, tStringInnerModelSamples, paths, () -> shouldContinue()));
      }

      if (shouldContinue()) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tOriginalEstimates = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getOuterWeightsSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getOuterWeightsStdDev());
              tOriginalEstimates.put(group, groupAlgorithms.get(group).getOuterWeights());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getOuterWeightsConfidenceIntervals());
          }
          tResult.setOuterWeightsBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
          tResult.setOuterWeightsChin(tChart.calculate(tInnerModelSamples));
          tResult.setOuterWeightsSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setOuterWeightsCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // Outer weights are labelled with q20, the labels taken from the outer loadings samples.
          tResult.setOuterWeightsHenseler(tFimixResults.calculate(tOriginalEstimates, tStringInnerModelSamples, q20, () -> shouldContinue()));
      }

      if (shouldContinue()) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tOriginalEstimates = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) 
		   {
			  tInnerModelSamples.put(group, groupResults.get(group).getOuterLoadingsSamples());
			  tStringInnerModelSamples.put(group, groupResults.get(group).getOuterLoadingsStdDev());
			  // With STANDARDIZED, the original estimates are the standardized loadings, and
			  // otherwise the raw loadings. The bootstrap maps are the same in both cases.
			  if (this.settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.STANDARDIZED) {  
				     tOriginalEstimates.put(group, groupAlgorithms.get(group).getStandardizedOuterLoadings());
			  }
			  else {
				     tOriginalEstimates.put(group, groupAlgorithms.get(group).getOuterLoadings());
			  }
			  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getOuterLoadingsConfidenceIntervals());

		   }
          tResult.setOuterLoadingsBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
          tResult.setOuterLoadingsChin(tChart.calculate(tInnerModelSamples));
          tResult.setOuterLoadingsSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setOuterLoadingsCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
          tResult.setOuterLoadingsHenseler(tFimixResults.calculate(tOriginalEstimates, tStringInnerModelSamples, q20, () -> shouldContinue()));

      }

      if (shouldContinue()) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tOriginalEstimates = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getTotalEffectsSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getTotalEffectsStdDev());
              tOriginalEstimates.put(group, groupAlgorithms.get(group).getTotalEffects());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getTotalEffectsConfidenceIntervals());
          }
          tResult.setTotalEffectsBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
          tResult.setTotalEffectsChin(tChart.calculate(tInnerModelSamples));
          tResult.setTotalEffectsSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setTotalEffectsCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // Total effects are labelled with groupA, the labels read from the total effects
          // samples.
          tResult.setTotalEffectsHenseler(tFimixResults.calculate(tOriginalEstimates, tStringInnerModelSamples, groupA, () -> shouldContinue()));
      }

      // Only the first group in sorted order is checked. If its specific indirect effects matrix
      // has no rows, both indirect-effect blocks are skipped for every group.
      if (shouldContinue() && groupAlgorithms.get(groups.first()).getSpecificIndirectEffects().rows() > 0) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tOriginalEstimates = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getIndirectEffectsSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getIndirectEffectsStdDev());
              tOriginalEstimates.put(group, groupAlgorithms.get(group).getIndirectEffects());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getIndirectEffectsConfidenceIntervals());
          }
          // Total indirect effects reuse the groupA labels, as total effects do.
          tResult.setTotalIndirectBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
          tResult.setTotalIndirectChin(tChart.calculate(tInnerModelSamples));
          tResult.setTotalIndirectSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setTotalIndirectCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
          tResult.setTotalIndirectHenseler(tFimixResults.calculate(tOriginalEstimates, tStringInnerModelSamples, groupA, () -> shouldContinue()));
      }

      if (shouldContinue() && groupAlgorithms.get(groups.first()).getSpecificIndirectEffects().rows() > 0) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tOriginalEstimates = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getSpecificIndirectEffectsSamples());
              // In this block the interval and spread getters fill the opposite maps from those in
              // the other blocks, so the calculators receive them in that order.
              tStringInnerModelSamples.put(group, groupResults.get(group).getSpecificIndirectEffectsConfidenceIntervals());
              tOriginalEstimates.put(group, groupAlgorithms.get(group).getSpecificIndirectEffects());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getSpecificIndirectEffectsStdDev());
          }
          tResult.setSpecificIndirectBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
          tResult.setSpecificIndirectChin(tChart.calculate(tInnerModelSamples));
          tResult.setSpecificIndirectSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setSpecificIndirectCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // No label list is passed here, unlike the labelled blocks above.
          tResult.setSpecificIndirectHenseler(tFimixResults.calculateWithoutLabels(tOriginalEstimates, tStringInnerModelSamples, () -> shouldContinue()));
      }
 
     // The quality criteria below are compared only with COMPLETE_BOOTSTRAPPING. With any other
     // complexity, their setters are never called.
     if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
          if (shouldContinue()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tOriginalEstimates = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getRSquareSamples());
                  // In the R², reliability, alpha, AVE and rho_A blocks, the second map gets the
                  // bootstrap mean instead of the standard deviation. That map goes to both
                  // LicenseStateHolder and FimixResults.
                  tStringInnerModelSamples.put(group, groupResults.get(group).getRSquareMean());
                  tOriginalEstimates.put(group, groupAlgorithms.get(group).getRSquare());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getRSquareConfidenceIntervals());
              }
              tResult.setRSquareBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
              tResult.setRSquareChin(tChart.calculate(tInnerModelSamples));
              tResult.setRSquareSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setRSquareCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setRSquareHenseler(tFimixResults.calculateWithoutLabels(tOriginalEstimates, tStringInnerModelSamples, () -> shouldContinue()));
          }
          if (shouldContinue()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tOriginalEstimates = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getRSquareAdjustedSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getRSquareAdjustedMean());
                  tOriginalEstimates.put(group, groupAlgorithms.get(group).getRSquareAdjusted());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getRSquareAdjustedConfidenceIntervals());
              }
              tResult.setRSquareAdjustedBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
              tResult.setRSquareAdjustedChin(tChart.calculate(tInnerModelSamples));
              tResult.setRSquareAdjustedSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setRSquareAdjustedCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setRSquareAdjustedHenseler(tFimixResults.calculateWithoutLabels(tOriginalEstimates, tStringInnerModelSamples, () -> shouldContinue()));
          }
          if (shouldContinue()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tOriginalEstimates = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getCompositeReliabilityRhoCSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getCompositeReliabilityRhoCMean());
                  tOriginalEstimates.put(group, groupAlgorithms.get(group).getCompositeReliabilityRhoC());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getCompositeReliabilityRhoCConfidenceIntervals());
              }
              tResult.setCompositeReliabilityBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
              tResult.setCompositeReliabilityChin(tChart.calculate(tInnerModelSamples));
              tResult.setCompositeReliabilitySatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setCompositeReliabilityCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setCompositeReliabilityHenseler(tFimixResults.calculateWithoutLabels(tOriginalEstimates, tStringInnerModelSamples, () -> shouldContinue()));
          }
          if (shouldContinue()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tOriginalEstimates = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getCronbachsAlphaSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getCronbachsAlphaMean());
                  tOriginalEstimates.put(group, groupAlgorithms.get(group).getCronbachsAlpha());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getCronbachsAlphaConfidenceIntervals());
              }
              tResult.setCronbachsAlphaBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
              tResult.setCronbachsAlphaChin(tChart.calculate(tInnerModelSamples));
              tResult.setCronbachsAlphaSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setCronbachsAlphaCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setCronbachsAlphaHenseler(tFimixResults.calculateWithoutLabels(tOriginalEstimates, tStringInnerModelSamples, () -> shouldContinue()));
          }
          if (shouldContinue()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tOriginalEstimates = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getAverageVarianceExtractedSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getAverageVarianceExtractedMean());
                  tOriginalEstimates.put(group, groupAlgorithms.get(group).getAverageVariance());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getAverageVarianceExtractedConfidenceIntervals());
              }
              tResult.setAveBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
              tResult.setAveChin(tChart.calculate(tInnerModelSamples));
              tResult.setAveSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setAveCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setAveHenseler(tFimixResults.calculateWithoutLabels(tOriginalEstimates, tStringInnerModelSamples, () -> shouldContinue()));
          }
          if (shouldContinue()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tOriginalEstimates = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getCompositeReliabilityRhoASamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getCompositeReliabilityRhoAMean());
                  tOriginalEstimates.put(group, groupAlgorithms.get(group).getCompositeReliabilityRhoA());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getCompositeReliabilityRhoAConfidenceIntervals());
              }
              tResult.setRhoaBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
              tResult.setRhoaChin(tChart.calculate(tInnerModelSamples));
              tResult.setRhoaSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setRhoaCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setRhoaHenseler(tFimixResults.calculateWithoutLabels(tOriginalEstimates, tStringInnerModelSamples, () -> shouldContinue()));
          }
          if (shouldContinue()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tOriginalEstimates = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getFSquareSamples());
                  // f² goes back to the standard deviation and, unlike the other criteria, is
                  // labelled with the paths labels.
                  tStringInnerModelSamples.put(group, groupResults.get(group).getFSquareStdDev());
                  tOriginalEstimates.put(group, groupAlgorithms.get(group).getFSquare());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getFSquareConfidenceIntervals());
              }
              tResult.setFSquareBootstrap(tLicenseHolder.calculate(tStringInnerModelSamples));
              tResult.setFSquareChin(tChart.calculate(tInnerModelSamples));
              tResult.setFSquareSatterthwaite(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setFSquareCiBiasCorrected(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setFSquareHenseler(tFimixResults.calculate(tOriginalEstimates, tStringInnerModelSamples, paths, () -> shouldContinue()));
          }
      }

      return tResult;
   }

   /**
    * Estimates the model once per group on that group's data. The result map lacks any group
    * reached after cancellation, and such groups also do not advance the progress counter.
    */
   private Map<CaseGroup, ConstructResult> calculateOriginalSamples(Set<CaseGroup> groups) {
      Map<CaseGroup, ConstructResult> results = new HashMap<>();
      final UniqueIdHolder tProgress = startProgress(groups.size(), Translation.MgaAlgorithm_calculating_original_samples_for_x_groups.withParameters(groups.size()));
      int i = 0;
      for (CaseGroup group : groups) {
         if (shouldContinue()) {
            // withTables builds a report from the group's entries in the two per-group table maps,
            // so each estimate sees only that group's cases.
            WeightingModelReport groupData = algorithmData.withTables(algorithmData.getTablesByType().get(group), algorithmData.getStringTablesByType().get(group));
            // fastMode selects ModelFitAlgorithm, otherwise PlsAlgorithm, and the result is cast
            // to ConstructResult. Any other return type throws ClassCastException.
            // ProgressReporter.noOp keeps the inner estimation from reporting its own progress.
            final ConstructResult groupResult = (ConstructResult) (fastMode ? new ModelFitAlgorithm() : new PlsAlgorithm()).createStageEstimator(groupData, settings, ProgressReporter.noOp());
            results.put(group, groupResult);
            updateProgress(tProgress, ++i);
         }
      }
      finishProgress(tProgress);
      return results;
   }

   /**
    * Fills groupResults with one bootstrap result per group, in the set's sorted order.
    */
   private void bootstrapGroups(Set<CaseGroup> groups) {
      final UniqueIdHolder tProgress = startProgress(groups.size(), Translation.MgaAlgorithm_bootstrapping_x_groups.withParameters(groups.size()));
      int i = 0;
      for (CaseGroup group : groups) {
         if (shouldContinue()) {
            // A group is skipped if shouldContinue is false, which leaves it absent from
            // groupResults.
            groupResults.put(group, buildGroupStatistics(group));
         }
         // Progress advances for skipped groups as well, so the bar reaches groups.size() even
         // after a cancellation.
         updateProgress(tProgress, ++i);
      }
      finishProgress(tProgress);
   }

   /**
    * Builds a fresh BootstrappingAlgorithm for each group. It shares this algorithm's progress
    * monitor, both as its task and as the reporter for createStageEstimator.
    */
   private com.solrirel.bootstrap.interval.BootstrapStatistics buildGroupStatistics(CaseGroup group) {
      // Unlike calculateOriginalSamples, this passes copy() of the group's data table while
      // reusing the second table as it is.
      WeightingModelReport groupData = algorithmData.withTables(algorithmData.getTablesByType().get(group).copy(), algorithmData.getStringTablesByType().get(group));
      final com.solrirel.bootstrap.interval.BootstrappingAlgorithm bootstrapper = new com.solrirel.bootstrap.interval.BootstrappingAlgorithm(fastMode);
      bootstrapper.setTask(getProgressMonitor());
      // The result is cast to BootstrapStatistics. Another return type throws ClassCastException.
      return (com.solrirel.bootstrap.interval.BootstrapStatistics) bootstrapper.createStageEstimator(groupData, settings, getProgressMonitor());
   }
	 
   /**
    * Starts BlocklistScanner and ClockSkewChecker, then runs IntegrityChecker's checks, in that
    * order. It touches none of this class's fields.
    */
   @Override
   protected void releaseResources()
   		{
       BlocklistScanner.start();
	   ClockSkewChecker.start();
       IntegrityChecker.getInstance().runChecks();
		}

	@Override
    protected AbstractReport createReport(DataModel prevStep, IndicatorModel pResults, ModelFileSettings pSettings) {
        // Casts assume the previous step is a WeightingModelReport and the results an AppEntry.
        // Anything else throws ClassCastException.
        return createAlgorithmStep((WeightingModelReport) prevStep, (AppEntry) pResults, pSettings);
    }

	/**
	 * Base-class entry point for estimation. It casts the data to WeightingModelReport, where any
	 * other type throws ClassCastException, and returns whatever init returns, including null
	 * after a cancellation.
	 */
	@Override
    protected IndicatorModel estimate(DataModel pAlgorithmData, ModelFileSettings pSettings) {
        return init((WeightingModelReport) pAlgorithmData, pSettings);
    }

}
