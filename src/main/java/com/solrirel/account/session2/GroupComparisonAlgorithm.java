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
import com.solrirel.common.NoOp;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

/**
 * Compares results between case groups. For every group in a pair it runs the model once on that
 * group's own data, then bootstraps it. buildResult then compares the groups result type by result
 * type.
 */
public class GroupComparisonAlgorithm extends AbstractAlgorithm {

   private Map<CaseGroup, ConstructResult> groupAlgorithms;
   private com.solrirel.api.settings.ttest.TTestSettings tTestSettings;
   private com.solrirel.api.settings.BootstrappingMethod bootstrappingComplexity;
   private boolean fastMode;
   private ModelFileSettings settings;
   private WeightingModelReport algorithmData;
   /**
    * Holds only groups that take part in at least one kept pair, in the natural order of
    * CaseGroup. groups.first() in buildResult relies on that order.
    */
   private TreeSet<CaseGroup> groups;
   /**
    * Each entry holds exactly two distinct groups: the first from groups A, the second from groups
    * B. A pair never appears alongside its reverse.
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
      // Fast mode also selects ModelFitAlgorithm over PlsAlgorithm for the per-group run, and it
      // is handed to every bootstrapper.
      super(pFastMode ? AlgorithmType.MGAC : AlgorithmType.MGA);
      this.fastMode = pFastMode;
   }

 

   protected AbstractReport<WeightingModelReport, AppEntry> createAlgorithmStep(WeightingModelReport prevStep, AppEntry pSettings, ModelFileSettings pSettings1) {
      // Needs init to have run first, because groupPairs is dereferenced here. groupAlgorithms
      // stays unset if init was cancelled before the per-group runs.
      return new BootstrapReport(mode, prevStep, pSettings, pSettings1, fastMode, groupAlgorithms, bootstrappingComplexity, groupPairs.size(), groupResults);
   }

   public AppEntry init(WeightingModelReport pAlgorithmData, ModelFileSettings pSettings) {
      // These asserts only act when assertions are enabled. Otherwise a null argument fails
      // further down.
      assert pAlgorithmData != null : "algorithmData!=null";
      assert pSettings != null : "settings!=null";
      algorithmData = pAlgorithmData;
      this.settings = pSettings;
      tTestSettings = pSettings.getTTestAlgorithmSettings()   ;
      bootstrappingComplexity = pSettings.getBootstrappingAlgorithmSettings().getBootstrappingComplexity();
      assert tTestSettings != null;
      groups = new TreeSet<CaseGroup>();
      groupPairs = new ArrayList<>();

      int tGroupsASize = tTestSettings.getGroupsA().size();
      int tGroupsBSize = tTestSettings.getGroupsB().size();
      // The total counts every A×B combination. Combinations of a group with itself never advance
      // the counter, so progress can end below the total before finishProgress.
      final UniqueIdHolder tProgress = startProgress(tGroupsASize * tGroupsBSize, Translation.MgaAlgorithm_combining_x_with_y_groups.withParameters(tGroupsASize, tGroupsBSize));
      int i = 0;
      // Copying into TreeSets sorts both sides, so pair order does not depend on the input order
      // of the settings. For example, A = {g2, g1} and B = {g1, g3} give (g1, g3), (g2, g1), (g2,
      // g3).
      Set<CaseGroup> tSet = new TreeSet<>(tTestSettings.getGroupsA());
      Set<CaseGroup> tSet2 = new TreeSet<>(tTestSettings.getGroupsB());
      for (CaseGroup group1 : tSet) {
          for (CaseGroup group2 : tSet2) {
              if (!group1.equals(group2)) {
                  // The raw ArrayList is compared with List.equals, which checks element by
                  // element in order. That is why the reverse pair is built and checked
                  // separately.
                  ArrayList pair = new ArrayList();
                  pair.add(group1);
                  pair.add(group2);

                  // Un par ya incluido en orden inverso no se vuelve a añadir
                  ArrayList pairB = new ArrayList();
                  pairB.add(group2);
                  pairB.add(group1);
                  // With A = {g1, g2} and B = {g1, g2}, only (g1, g2) is kept. (g2, g1) is dropped
                  // as the reverse, and (g1, g1) and (g2, g2) never get here.
                  if (!groupPairs.contains(pairB)) {
                      groupPairs.add(pair);
                      groups.add(group1);
                      groups.add(group2);
                  }
                  // Progress advances for every pair of distinct groups, whether or not it was
                  // kept.
                  updateProgress(tProgress, ++i);

              }
          }
      }

      finishProgress(tProgress);

      // Must exist before bootstrapGroups, which fills it in.
      groupResults = new HashMap<>();
      if (shouldRun()) {
         // Runs the model on each group's data alone. Every later group comparison draws on these
         // estimates.
         groupAlgorithms = calculateOriginalSamples(groups);
      }




      // Runs even after cancellation. It then only advances progress and leaves groupResults
      // without entries.
      bootstrapGroups(groups);


      final UniqueIdHolder tScaleProgress;
      AppEntry tScaleResults = null;
      if (shouldRun()) {
         tScaleProgress = startProgress(1, Translation.MgaAlgorithm_assembling_output);
         tScaleResults = buildResult();
         finishProgress(tScaleProgress);
      }
      // Null when the run was stopped before the output step.
      return tScaleResults;
   }

   /**
    * Builds one block per result type. Every block fills four maps keyed by group: bootstrap
    * samples, bootstrap statistics, the original estimates from groupAlgorithms and significance
    * data. Each block asks shouldRun again, so a cancel stops the remaining blocks and leaves
    * their results unset.
    */
   private AppEntry buildResult() {
      final AppEntry tResult = new AppEntry();
      tResult.setAlgorithmData(algorithmData);
      tResult.setGroups(groups);
     // Labels come from the first group of the first pair, so every group must share that group's
     // label layout. An empty groupPairs makes get(0) throw IndexOutOfBoundsException.
     List groupA = groupResults.get(groupPairs.get(0).get(0)).getTotalEffectSamples().getLabels();
     List paths =  groupResults.get(groupPairs.get(0).get(0)).getPathCoefficientSamples().getLabels();
      // These outer-model labels serve outer weights as well as outer loadings.
      List q20 = groupResults.get(groupPairs.get(0).get(0)).getOuterLoadingSamples().getLabels();
      tResult.setEffectLabels(groupA);
	   tResult.setPathLabels(paths);
	   tResult.setOuterModelLabels(q20);
      
      
      
      LicenseStateHolder tLicenseHolder = new LicenseStateHolder(groups);
      // Significance level and test type come from the bootstrapping settings, not from the t-test
      // settings.
      SignificanceCalculator tSignificance = new SignificanceCalculator(groups, groupPairs, this.settings.getBootstrappingAlgorithmSettings().getSignificanceLevel(), this.settings.getBootstrappingAlgorithmSettings().getTestType());
      Chart tChart = new Chart(groupPairs, algorithmData, this.settings.getBootstrappingAlgorithmSettings().getTestType().getNumber());
      PermutationSampler tPairedSamples = new PermutationSampler(groupPairs, algorithmData, this.settings.getBootstrappingAlgorithmSettings().getTestType().getNumber());
      FimixResults tFimixResults = new FimixResults(groupPairs, this.settings.getBootstrappingAlgorithmSettings().getTestType().getNumber());


      if (shouldRun()) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tChartBootstapingSamples = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          // Every group in groups must have entries in both groupResults and groupAlgorithms. A
          // missing one makes the chained get throw NullPointerException.
          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getPathCoefficientSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getPathCoefficientStatistics());
              tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getPathCoefficients());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getPathCoefficientSignificanceData());
          }
          tResult.setPathCoefficientBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
          tResult.setPathCoefficientChart(tChart.calculate(tInnerModelSamples));
          tResult.setPathCoefficientPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setPathCoefficientSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // Group differences compare the original estimates with the bootstrap statistics under
          // the matching labels. The shouldRun supplier lets that calculation watch for
          // cancellation itself.
          tResult.setPathCoefficientGroupDifferences(tFimixResults.calculate(tChartBootstapingSamples, tStringInnerModelSamples, paths, () -> shouldRun()));
      }

      if (shouldRun()) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tChartBootstapingSamples = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getOuterWeightSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getOuterWeightStatistics());
              tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getOuterWeights());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getOuterWeightSignificanceData());
          }
          tResult.setOuterWeightBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
          tResult.setOuterWeightChart(tChart.calculate(tInnerModelSamples));
          tResult.setOuterWeightPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setOuterWeightSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // Outer weights use the outer loading labels (q20).
          tResult.setOuterWeightGroupDifferences(tFimixResults.calculate(tChartBootstapingSamples, tStringInnerModelSamples, q20, () -> shouldRun()));
      }

      if (shouldRun()) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tChartBootstapingSamples = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) 
		   {
			  tInnerModelSamples.put(group, groupResults.get(group).getOuterLoadingSamples());
			  tStringInnerModelSamples.put(group, groupResults.get(group).getOuterLoadingStatistics());
			  // The original loadings are taken standardized or unstandardized to match the PLS
			  // standardization setting. The bootstrap samples are the same in both cases.
			  if (this.settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.STANDARDIZED) {  
				     tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getStandardizedOuterLoadings());
			  }
			  else {
				     tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getOuterLoadings());
			  }
			  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getOuterLoadingSignificanceData());

		   }
          tResult.setOuterLoadingBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
          tResult.setOuterLoadingChart(tChart.calculate(tInnerModelSamples));
          tResult.setOuterLoadingPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setOuterLoadingSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
          tResult.setOuterLoadingGroupDifferences(tFimixResults.calculate(tChartBootstapingSamples, tStringInnerModelSamples, q20, () -> shouldRun()));

      }

      if (shouldRun()) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tChartBootstapingSamples = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getTotalEffectSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getTotalEffectStatistics());
              tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getTotalEffects());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getTotalEffectSignificanceData());
          }
          tResult.setTotalEffectBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
          tResult.setTotalEffectChart(tChart.calculate(tInnerModelSamples));
          tResult.setTotalEffectPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setTotalEffectSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // Total effects use the total effect labels also read into groupA.
          tResult.setTotalEffectGroupDifferences(tFimixResults.calculate(tChartBootstapingSamples, tStringInnerModelSamples, groupA, () -> shouldRun()));
      }

      // Only the first group's specific indirect effects decide this. If that group has no rows,
      // the total indirect block and the specific indirect block are both skipped for all groups.
      if (shouldRun() && groupAlgorithms.get(groups.first()).getSpecificIndirectEffects().rows() > 0) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tChartBootstapingSamples = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getTotalIndirectEffectSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getTotalIndirectEffectStatistics());
              tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getTotalIndirectEffects());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getTotalIndirectEffectSignificanceData());
          }
          tResult.setTotalIndirectEffectBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
          tResult.setTotalIndirectEffectChart(tChart.calculate(tInnerModelSamples));
          tResult.setTotalIndirectEffectPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setTotalIndirectEffectSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // Total indirect effects reuse the total effect labels.
          tResult.setTotalIndirectEffectGroupDifferences(tFimixResults.calculate(tChartBootstapingSamples, tStringInnerModelSamples, groupA, () -> shouldRun()));
      }

      if (shouldRun() && groupAlgorithms.get(groups.first()).getSpecificIndirectEffects().rows() > 0) {
          HashMap tInnerModelSamples = new HashMap<>();
          HashMap tStringInnerModelSamples = new HashMap<>();
          HashMap tChartBootstapingSamples = new HashMap<>();
          HashMap tIntegrityBootstrapingSamples = new HashMap<>();

          for (CaseGroup group : groups) {
              tInnerModelSamples.put(group, groupResults.get(group).getSpecificIndirectEffectSamples());
              tStringInnerModelSamples.put(group, groupResults.get(group).getSpecificIndirectEffectStatistics());
              tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getSpecificIndirectEffects());
              tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getSpecificIndirectEffectSignificanceData());
          }
          tResult.setSpecificIndirectEffectBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
          tResult.setSpecificIndirectEffectChart(tChart.calculate(tInnerModelSamples));
          tResult.setSpecificIndirectEffectPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
          tResult.setSpecificIndirectEffectSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
          // No labels are passed here, unlike the path, outer model and effect blocks.
          tResult.setSpecificIndirectEffectGroupDifferences(tFimixResults.calculateWithoutLabels(tChartBootstapingSamples, tStringInnerModelSamples, () -> shouldRun()));
      }
 
     // Quality criteria (R², reliability, AVE, rho A, f²) are compared only under complete
     // bootstrapping. Otherwise their results stay unset.
     if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
          if (shouldRun()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tChartBootstapingSamples = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getRSquareSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getRSquareStatistics());
                  tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getRSquare());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getRSquareSignificanceData());
              }
              tResult.setRSquareBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
              tResult.setRSquareChart(tChart.calculate(tInnerModelSamples));
              tResult.setRSquarePermutationResults(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setRSquareSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setRSquareGroupDifferences(tFimixResults.calculateWithoutLabels(tChartBootstapingSamples, tStringInnerModelSamples, () -> shouldRun()));
          }
          if (shouldRun()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tChartBootstapingSamples = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getRSquareAdjustedSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getRSquareAdjustedStatistics());
                  tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getRSquareAdjusted());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getRSquareAdjustedSignificanceData());
              }
              tResult.setRSquareAdjustedBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
              tResult.setRSquareAdjustedChart(tChart.calculate(tInnerModelSamples));
              tResult.setRSquareAdjustedPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setRSquareAdjustedSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setRSquareAdjustedGroupDifferences(tFimixResults.calculateWithoutLabels(tChartBootstapingSamples, tStringInnerModelSamples, () -> shouldRun()));
          }
          if (shouldRun()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tChartBootstapingSamples = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getCompositeReliabilitySamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getCompositeReliabilityStatistics());
                  tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getCompositeReliability());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getCompositeReliabilitySignificanceData());
              }
              tResult.setCompositeReliabilityBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
              tResult.setCompositeReliabilityChart(tChart.calculate(tInnerModelSamples));
              tResult.setCompositeReliabilityPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setCompositeReliabilitySignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setCompositeReliabilityGroupDifferences(tFimixResults.calculateWithoutLabels(tChartBootstapingSamples, tStringInnerModelSamples, () -> shouldRun()));
          }
          if (shouldRun()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tChartBootstapingSamples = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getCronbachsAlphaSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getCronbachsAlphaStatistics());
                  tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getCronbachsAlpha());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getCronbachsAlphaSignificanceData());
              }
              tResult.setCronbachsAlphaBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
              tResult.setCronbachsAlphaChart(tChart.calculate(tInnerModelSamples));
              tResult.setCronbachsAlphaPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setCronbachsAlphaSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setCronbachsAlphaGroupDifferences(tFimixResults.calculateWithoutLabels(tChartBootstapingSamples, tStringInnerModelSamples, () -> shouldRun()));
          }
          if (shouldRun()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tChartBootstapingSamples = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getAverageVarianceExtractedSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getAverageVarianceExtractedStatistics());
                  tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getAverageVarianceExtracted());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getAverageVarianceExtractedSignificanceData());
              }
              tResult.setAverageVarianceExtractedBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
              tResult.setAverageVarianceExtractedChart(tChart.calculate(tInnerModelSamples));
              tResult.setAverageVarianceExtractedPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setAverageVarianceExtractedSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setAverageVarianceExtractedGroupDifferences(tFimixResults.calculateWithoutLabels(tChartBootstapingSamples, tStringInnerModelSamples, () -> shouldRun()));
          }
          if (shouldRun()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tChartBootstapingSamples = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getRhoASamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getRhoAStatistics());
                  tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getRhoA());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getRhoASignificanceData());
              }
              tResult.setRhoABootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
              tResult.setRhoAChart(tChart.calculate(tInnerModelSamples));
              tResult.setRhoAPermutationResults(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setRhoASignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
              tResult.setRhoAGroupDifferences(tFimixResults.calculateWithoutLabels(tChartBootstapingSamples, tStringInnerModelSamples, () -> shouldRun()));
          }
          if (shouldRun()) {
              HashMap tInnerModelSamples = new HashMap<>();
              HashMap tStringInnerModelSamples = new HashMap<>();
              HashMap tChartBootstapingSamples = new HashMap<>();
              HashMap tIntegrityBootstrapingSamples = new HashMap<>();

              for (CaseGroup group : groups) {
                  tInnerModelSamples.put(group, groupResults.get(group).getFSquareSamples());
                  tStringInnerModelSamples.put(group, groupResults.get(group).getFSquareStatistics());
                  tChartBootstapingSamples.put(group, groupAlgorithms.get(group).getFSquare());
                  tIntegrityBootstrapingSamples.put(group, groupResults.get(group).getFSquareSignificanceData());
              }
              tResult.setFSquareBootstrapResults(tLicenseHolder.calculate(tInnerModelSamples));
              tResult.setFSquareChart(tChart.calculate(tInnerModelSamples));
              tResult.setFSquarePermutationResults(tPairedSamples.calculate(tInnerModelSamples));
              tResult.setFSquareSignificance(tSignificance.calculate(tIntegrityBootstrapingSamples));
              // f² is the only quality criterion given labels, and it uses the path coefficient
              // labels.
              tResult.setFSquareGroupDifferences(tFimixResults.calculate(tChartBootstapingSamples, tStringInnerModelSamples, paths, () -> shouldRun()));
          }
      }

      return tResult;
   }

   /**
    * Returns the results of the groups that ran before a cancel. Groups after it are missing from
    * the map.
    */
   private Map<CaseGroup, ConstructResult> calculateOriginalSamples(Set<CaseGroup> groups) {
      Map<CaseGroup, ConstructResult> results = new HashMap<>();
      final UniqueIdHolder tProgress = startProgress(groups.size(), Translation.MgaAlgorithm_calculating_original_samples_for_x_groups.withParameters(groups.size()));
      int i = 0;
      for (CaseGroup group : groups) {
         if (shouldRun()) {
            // The group's rows come from the tables stored under that group in algorithmData. A
            // group with no stored table gives null here.
            WeightingModelReport groupData = algorithmData.withTables(algorithmData.getTablesByType().get(group), algorithmData.getStringTablesByType().get(group));
            // Fast mode runs ModelFitAlgorithm and full mode runs PlsAlgorithm. Either result must
            // be a ConstructResult, or the cast throws ClassCastException.
            final ConstructResult groupResult = (ConstructResult) (fastMode ? new ModelFitAlgorithm() : new PlsAlgorithm()).run(groupData, settings, NoOp.noOp());
            results.put(group, groupResult);
            // Progress counts only groups that actually ran.
            updateProgress(tProgress, ++i);
         }
      }
      finishProgress(tProgress);
      return results;
   }

   private void bootstrapGroups(Set<CaseGroup> groups) {
      final UniqueIdHolder tProgress = startProgress(groups.size(), Translation.MgaAlgorithm_bootstrapping_x_groups.withParameters(groups.size()));
      int i = 0;
      for (CaseGroup group : groups) {
         if (shouldRun()) {
            groupResults.put(group, buildGroupStatistics(group));
         }
         // Unlike calculateOriginalSamples, progress moves on for skipped groups too.
         updateProgress(tProgress, ++i);
      }
      finishProgress(tProgress);
   }

   private com.solrirel.bootstrap.interval.BootstrapStatistics buildGroupStatistics(CaseGroup group) {
      // The bootstrapper receives the result of copy() on the group's table, not the table the
      // per-group model run used.
      WeightingModelReport groupData = algorithmData.withTables(algorithmData.getTablesByType().get(group).copy(), algorithmData.getStringTablesByType().get(group));
      final com.solrirel.bootstrap.interval.BootstrappingAlgorithm bootstrapper = new com.solrirel.bootstrap.interval.BootstrappingAlgorithm(fastMode);
      // The same progress monitor is set on the bootstrapper and passed to run, so its progress
      // shows under this algorithm.
      bootstrapper.setProgressMonitor(getProgressMonitor());
      return (com.solrirel.bootstrap.interval.BootstrapStatistics) bootstrapper.run(groupData, settings, getProgressMonitor());
   }
	 
   @Override
   protected void loadStaticSettings()
   		{
       Machine0Verifier.check();
	   ClockSkewChecker.start();
       IntegrityChecker.getInstance().runChecks();
		}

	@Override
    protected AbstractReport createStep(DataModel prevStep, IndicatorModel pSettings, ModelFileSettings pSettings1) {
        // Casts assume the previous step is a WeightingModelReport and the settings an AppEntry.
        // Anything else throws ClassCastException.
        return createAlgorithmStep((WeightingModelReport) prevStep, (AppEntry) pSettings, pSettings1);
    }

	@Override
    public IndicatorModel createWithSettings(DataModel pAlgorithmData, ModelFileSettings pSettings) {
        // Delegates to init. The result is null if the run was cancelled before the output step.
        return init((WeightingModelReport) pAlgorithmData, pSettings);
    }

}
