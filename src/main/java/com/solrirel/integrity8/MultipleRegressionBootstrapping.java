/*
 * Bootstraps a multiple regression model. runBootstrap first estimates the model once on the full
 * data, then draws one seed per resample and runs each resample through runSamples. recordSample
 * copies each resample's path coefficients, total effects, outer loadings, R² and adjusted R² into
 * BootstrapResult holders, and buildResult turns them into a FimixResults of means, interval
 * tables, biases and p-values. The fields carry state between these steps, so the original sample
 * must exist before initStatistics, and initStatistics must run before any sample is recorded.
 * estimate and createReport are the entry points that cast and delegate.
 */
package com.solrirel.integrity8;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.multipleregression.MultipleRegressionBootstrappingAlgorithmSettings;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.MatrixOps;

import java.util.List;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class MultipleRegressionBootstrapping 
extends AbstractAlgorithm{
  public MultipleRegressionBootstrapping(){
    super(AlgorithmType.MULTIPLE_REGRESSION_BOOTSTRAPPING);
  }
  
  /**
   * Set by runBootstrap and read later by computeOriginalSample, initStatistics and buildResult.
   */
  private Dataset algorithmData;
  private ModelFileSettings settings;
  private MultipleRegressionBootstrappingAlgorithmSettings regressionSettings;
  
  /**
   * Number of resamples, which is also the slot count given to every BootstrapResult holder.
   */
  private int samples;
  
  /**
   * Estimate on the full data; its matrices supply the labels for each holder and the reference
   * values for tables, biases and p-values. createBootstrap passes it to the reporter, so it is
   * only set after runBootstrap has run.
   */
  private AppEntry originalSample;
  
  /**
   * Per-sample path coefficients; ySamples below holds the matching total effects.
   */
  private BootstrapResult<Construct2, Construct2> xSamples;
  private BootstrapResult<Construct2, Construct2> ySamples;
  protected BootstrapResult<Construct2, String> outerLoadings;
  protected BootstrapResult<String, Construct2> rSquare;
  protected BootstrapResult<String, Construct2> rSquareAdjusted;

  /**
   * Returns null when shouldContinue reports false after sampling. The seeds are drawn up front,
   * so the ApplicationEntry for a given index always gets the seed at that index, whatever order
   * the samples run in.
   */
  protected FimixResults runBootstrap(Dataset algorithmData, ModelFileSettings settings){
    assert algorithmData!=null : "algorithmData!=null";
    assert settings!=null : "settings!=null";
    this.algorithmData = algorithmData;
    this.settings = settings;
    
    this.regressionSettings = this.settings.getMultipleRegressionBootstrappingAlgorithmSettings();
    assert regressionSettings != null;
    
    samples = regressionSettings.getSamples();
    
    // Generate Seeds for all bootstrapping runs
    long[] seeds = algorithmData.getRandomSource(regressionSettings.getSeedType()).nextLongs(samples);
    
    // Compute original sample
    computeOriginalSample();
    
    // This part may fail because of OOM errors;
    try{
      // Continue
      if(shouldContinue()){
        // Init statistics
        initStatistics();
      }
      
      // Continue
      if(shouldContinue()){
        // Start bootstrapping samples
        runSamples(
            Translation.BootstrappingAlgorithm_running_samples, samples, regressionSettings.isParallelProcessing(),
                (index)->new ApplicationEntry(algorithmData, this.settings, seeds[index]),
                this::recordSample
          );
            
      }
      
      // Continue
      if(!shouldContinue()) return null;
      
      // Compute result
      return buildResult();
    }
    // Handle out of memory error
    catch(OutOfMemoryError e){
      // Converts running out of heap during the statistics or sampling steps into the model's own
      // error.
      throw ModelError.OUT_OF_MEMORY.createException();
    }
  }
  
  /**
   * The reporter receives the same originalSample that served as the reference for this run.
   */
  protected AbstractReport<Dataset, FimixResults> createBootstrap(
      Dataset dataset,
      FimixResults result,
      ModelFileSettings settings){
    return new MultipleRegressionBootstrapReporter(context, dataset, result, settings, originalSample);
  }

  @Override
  protected void releaseResources(){
    BlocklistScanner.start();
    ClockSkewChecker.start();
    IntegrityChecker.getInstance().runChecks();
    
  }
  
  /**
   * Each holder takes its row and column labels from the original sample. The R² holders instead
   * get one translated row label and use the total-effects column keys, so their columns line up
   * with the model's constructs.
   */
  private void initStatistics(){
    xSamples = new BootstrapResult<>(
        originalSample.getPathCoefficients(),
        samples
      );
    ySamples = new BootstrapResult<>(
        originalSample.getTotalEffects(),
        samples
      );
    rSquare = new BootstrapResult<>(List.of(Translation.ReportCommons_r_square.translation()),
              originalSample.getTotalEffects().getColumnKeys(),
              samples);
    rSquareAdjusted = new BootstrapResult<>(List.of(Translation.PlsAlgorithm_r_square_adjusted.translation()),
        originalSample.getTotalEffects().getColumnKeys(),
        samples);
    outerLoadings = new BootstrapResult<>(
          originalSample.getOuterLoadings(),
          samples
      );
  }
  
  /**
   * Each call writes only into slot sample of every holder. The R² scalars are wrapped in a matrix
   * built from the holder's own labels and keys, so they match the shape set in initStatistics.
   */
  private void recordSample(int sample, AppEntry entry){
    xSamples.setSample(entry.getPathCoefficients(), sample);
    ySamples.setSample(entry.getTotalEffects(), sample);
    outerLoadings.setSample(entry.getOuterLoadings(), sample);
    rSquare.setSample(new Matrix<>(rSquare.getLabels(), rSquare.getColumnKeys(), new double[] { entry.getRSquare() }), sample);
    rSquareAdjusted.setSample(new Matrix<>(rSquareAdjusted.getLabels(), rSquareAdjusted.getColumnKeys(), new double[] { entry.getAdjustedRSquare() }), sample);
  }
  
  /**
   * Runs the plain regression once on algorithmData with a no-op inner reporter, and reports it as
   * a single step of progress.
   */
  private void computeOriginalSample(){
    UniqueIdHolder progress = startProgress(1, Translation.BootstrappingAlgorithm_calculating_original_sample);
    originalSample = new MultipleRegressionAlgorithm(false)
    .createStageEstimator(algorithmData, settings, ProgressReporter.noOp());
    finishProgress(progress);
  }
 
  /**
   * The same sequence repeats for each of the five statistics: means, row and cell interval
   * tables, raw samples, and a filtered table. The interval method, test type and significance
   * level all come from regressionSettings.
   */
  private FimixResults buildResult(){
    FimixResults result = new FimixResults();
    
    result.setDataset(algorithmData);

    BootstrapTables tables = new BootstrapTables(
        regressionSettings.getConfidenceIntervalMethod(),
        regressionSettings.getTestType(),
        regressionSettings.getSignificanceLevel());
    result.setPathMeans(MatrixOps.wrapOps(xSamples));
    result.setPathRows(tables.bootstrapRows(xSamples, originalSample.getPathCoefficients()));
    result.setPathCells(tables.bootstrapCells(xSamples, originalSample.getPathCoefficients()));
    result.setPathSamples(xSamples);
    result.setPathFiltered(tables.bootstrapWithFilter(xSamples, originalSample.getPathCoefficients()));
    
    result.setTotalMeans(MatrixOps.wrapOps(ySamples));
    result.setTotalRows(tables.bootstrapRows(ySamples, originalSample.getTotalEffects()));
    result.setTotalCells(tables.bootstrapCells(ySamples, originalSample.getTotalEffects()));
    result.setTotalSamples(ySamples);
    result.setTotalFiltered(tables.bootstrapWithFilter(ySamples, originalSample.getTotalEffects()));
    
    // The original R² goes into cell (0,0) of a matrix with the same labels as the rSquare holder,
    // so the table builders can pair it with the bootstrap samples.
    Matrix rSquareMatrix = new Matrix<>(List.of(Translation.ReportCommons_r_square.translation()),
        originalSample.getTotalEffects().getColumnKeys());
    rSquareMatrix.set(0, 0, originalSample.getRSquare());
    result.setRSquareMeans(MatrixOps.wrapOps(rSquare));
    result.setRSquareRows(tables.bootstrapRows(rSquare, rSquareMatrix));
    result.setRSquareCells(tables.bootstrapCells(rSquare, rSquareMatrix));
    result.setRSquareSamples(rSquare);
    result.setRSquareFiltered(tables.bootstrapWithFilter(rSquare, rSquareMatrix));
    
    Matrix rSquareAdjustedMatrix = new Matrix<>(List.of(Translation.PlsAlgorithm_r_square_adjusted.translation()),
        originalSample.getTotalEffects().getColumnKeys());
    rSquareAdjustedMatrix.set(0, 0, originalSample.getAdjustedRSquare());
    result.setRSquareAdjustedMeans(MatrixOps.wrapOps(rSquareAdjusted));
    result.setRSquareAdjustedRows(tables.bootstrapRows(rSquareAdjusted, rSquareAdjustedMatrix));
    result.setRSquareAdjustedCells(tables.bootstrapCells(rSquareAdjusted, rSquareAdjustedMatrix));
    result.setRSquareAdjustedSamples(rSquareAdjusted);
    result.setRSquareAdjustedFiltered(tables.bootstrapWithFilter(rSquareAdjusted, rSquareAdjustedMatrix));
    
    result.setOuterLoadingMeans(MatrixOps.wrapOps(outerLoadings));
    result.setOuterLoadingRows(tables.bootstrapRows(outerLoadings, originalSample.getOuterLoadings()));
    result.setOuterLoadingCells(tables.bootstrapCells(outerLoadings, originalSample.getOuterLoadings()));
    result.setOuterLoadingSamples(outerLoadings);
    result.setOuterLoadingFiltered(tables.bootstrapWithFilter(outerLoadings, originalSample.getOuterLoadings()));
    
    // Bias is the bootstrap mean minus the original value. For example, a mean of 0.32 against an
    // original 0.30 gives a bias of 0.02. Biases, p-values and original values are set here only
    // for path coefficients and total effects.
    result.setPathBiases(xSamples.getMean().subtract(originalSample.getPathCoefficients()));
    result.setPathPValues(MatrixOps.computeTestValues(originalSample.getPathCoefficients(), xSamples, regressionSettings.getTestType().getNumber()));
    result.setPathOriginal(originalSample.getPathCoefficients());
    
    result.setTotalBiases(ySamples.getMean().subtract(originalSample.getTotalEffects()));
    result.setTotalPValues(MatrixOps.computeTestValues(originalSample.getTotalEffects(), ySamples, regressionSettings.getTestType().getNumber()));
    result.setTotalOriginal(originalSample.getTotalEffects());
    
    return result;
    
  }

  /**
   * The casts assume the caller passes a Dataset and a FimixResults; any other type fails with
   * ClassCastException.
   */
  @Override
  protected AbstractReport createReport(DataModel model, IndicatorModel indicatorModel,
      ModelFileSettings settings) {
    return createBootstrap((Dataset)model, (FimixResults)indicatorModel, settings);
  }

  /**
   * Delegates to runBootstrap, so a null return there reaches the caller as a null IndicatorModel.
   */
  @Override
  protected IndicatorModel estimate(DataModel model, ModelFileSettings settings) {
    return runBootstrap((Dataset)model, settings);
  }

}
