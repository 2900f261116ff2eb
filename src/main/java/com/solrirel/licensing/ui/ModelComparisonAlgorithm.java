/*
 * Compares a base structural model with an alternative model loaded from another project file.
 * estimate runs compareModels first, which stores both models, the settings, the row count and the
 * list of matched endogenous constructs in fields; createReport later reads the two models from
 * those fields. The constructs are matched between the models, and pairs with differing indicators
 * are dropped. Both models then run through PLS and cross-validation. The cross-validation errors
 * feed a loss test table and an RMSE/MAE table, and the PLS criteria feed a BIC table.
 */
package com.solrirel.licensing.ui;

import static com.solrirel.license6.ModelError.MODELS_NOT_COMPARABLE;
import static com.solrirel.licensing9.Translation.*;
import static com.solrirel.core.MeanCalculator.caseSubsetMeans;
import static com.solrirel.core.MeanCalculator.subtract;
import static com.solrirel.core.MeanCalculator.weightedColumnMeans;
import static com.solrirel.core.ScaleStatistics.pValue;
import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.floatinglicense3.ComparisonResult;
import com.solrirel.floatinglicense3.PlsCrossValidation;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.model.modelfactory.ModelCombination;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ResultsCalculator;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.LatentVariableStrategy;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

/**
 * 比较两个模型: 对两个模型共同且测量模型相同的构建块,
 * 比较预测损失、可见变量的RMSE与MAE以及BIC
 */
public final class ModelComparisonAlgorithm extends AbstractAlgorithm {

	/**
	 * Set by compareModels and reused for both PLS runs and both cross-validations, so both models
	 * are estimated under the same settings.
	 */
	private ModelFileSettings settings;

	/**
	 * The base model passed to compareModels; it also supplies the row count used as the sample
	 * size.
	 */
	private WeightingModelReport model1;

	/**
	 * The alternative model, built by loadAlternativeModel from the comparison file named in the
	 * settings.
	 */
	private WeightingModelReport model2;

	/**
	 * 不同模型中相同的潜变量配对
	 */
	private List<ModelPair> pairs;

	/**
	 * 数据集行数
	 */
	private int rowCount;

	public ModelComparisonAlgorithm() {
		super(AlgorithmType.MODELCOMPARISON);
	}

	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	/**
	 * Reads model1 and model2 from the fields, so compareModels must have run first, and loads the
	 * comparison document a second time.
	 */
	protected AbstractReport<WeightingModelReport, LicenseSettings> createComparison(WeightingModelReport model, LicenseSettings initSettings, ModelFileSettings settings) {
		return new PlsModelComparisonReport(context, model, initSettings, settings, loadComparisonModelFile(settings), model1, model2);
	}

	/**
	 * 加载替代模型, 并配对两个模型中共同且测量模型相同的构建块
	 */
	protected LicenseSettings compareModels(WeightingModelReport model, ModelFileSettings settings) {
		// These fields must be set before buildComparison, which reads all of them.
		this.settings = settings;
		this.model1 = model;
		this.model2 = loadAlternativeModel(settings, model);
		// Taken from the base model only and used as n in every t statistic, with n - 1 degrees of
		// freedom.
		this.rowCount = this.model1.getPrimaryTable().rows();

		// Only constructs that have predecessors, that is endogenous ones, are kept. A construct
		// pairs with each construct of the other model that compareTo rates equal and that is also
		// endogenous.
		List<Construct3> constructs1 = this.model1.getConstructTable().getNodes();
		List<Construct3> constructs2 = this.model2.getConstructTable().getNodes();
		// 两个模型中相同的行为ModelPair: the endogenous constructs of both, whose indicators the cross-validation predicts
		this.pairs = constructs1.stream().filter(row -> !this.model1.getConstructTable().getPredecessors(row).isEmpty())
				.flatMap(row -> constructs2.stream().filter(i -> row.compareTo(i) == 0
						&& !this.model2.getConstructTable().getPredecessors(i).isEmpty())
						.map(i -> new ModelPair(row, i,
								// 相同构建块的可见变量
								this.model1.getConstructIndicatorMap().indicatorsOf(row), this.model2.getConstructIndicatorMap().indicatorsOf(i))))
				.collect(Collectors.toList());

		// 测量模型必须相同
		if (!this.pairs.isEmpty()) {
			// A pair is removed when the indicator counts differ, or when some first-model
			// indicator has no compareTo-equal indicator in the second model. With 3 against 4
			// indicators, the pair is always dropped.
			this.pairs.removeIf(i -> {
				List<Construct2> ms_m1 = i.getFirstIndicators();
				List<Construct2> ms_m2 = i.getSecondIndicators();
				if (ms_m1.size() == ms_m2.size()) {
					return ms_m1.stream().anyMatch(indicator -> {
						return ms_m2.stream().noneMatch(indicator2 -> indicator2.compareTo(indicator) == 0);
					});
				} else {
					return true;
				}
			});
		}
		// If no pair survives, for example when no endogenous construct is shared, comparison is
		// impossible and the MODELS_NOT_COMPARABLE exception is thrown instead of an empty result.
		if (!this.pairs.isEmpty()) {
			return buildComparison();
		} else {
			throw MODELS_NOT_COMPARABLE.createException(
					// 替代模型不具有与基本模型相同的内生潜变量
					AlgorithmDialog_alternative_model_has_no_common_endogenous_lvs.translation());
		}
	}

	/**
	 * Runs PLS on both models, then cross-validation on both, and fills the three result tables.
	 * The order matters: the BIC table needs the PLS results, and the other two tables need the
	 * cross-validation errors.
	 */
	private LicenseSettings buildComparison() {
		// 分别对两个模型运行PLS算法
		LicenseServerSettings results1 = (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(this.model1, this.settings, this.getProgressMonitor());
		LicenseServerSettings results2 = (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(this.model2, this.settings, this.getProgressMonitor());
		// Cancellation is checked once, after both PLS runs. A null return means no result and no
		// cross-validation is run.
		if (!this.shouldContinue()) {
			// 用户取消
			return null;
		} else {
			LicenseSettings result = new LicenseSettings();

			result.setFirstModelResults(results1);
			result.setSecondModelResults(results2);

			ComparisonResult res_model1 = (ComparisonResult) new PlsCrossValidation().createStageEstimator(this.model1, this.settings, this.getProgressMonitor());
			ComparisonResult res_model2 = (ComparisonResult) new PlsCrossValidation().createStageEstimator(this.model2, this.settings, this.getProgressMonitor());

			result.setPredictionTable(buildPredictionTable(res_model1, res_model2));
			result.setRmseTable(buildRmseTable(res_model1, res_model2));
			result.setInformationCriteriaTable(buildInformationCriteriaTable(results1, results2));
			return result;
		}
	}

	/**
	 * 预测重要性表构建
	 */
	private Matrix<String, String> buildPredictionTable(ComparisonResult res_m1, ComparisonResult res_m2) {
		// One row per pair, in pair order, plus a final overall row at index pairs.size().
		List<String> rows = new ArrayList<String>(this.pairs.stream().map(ModelPair::getCaption).collect(Collectors.toList()));
		rows.add(Translation.Predict_overall.translation());
		Matrix<String, String> pres = new Matrix<String, String>(rows, List.of(
				// 平均损失预测模型1
				ModelComparison_Model1.translation(),
				// 预测模型2
				ModelComparison_Model2.translation(),
				// 平均损失差异
				Predict_average_loss_difference.translation(),
				// t值
				Predict_t_value.translation(),
				// p值
				Predict_p_value.translation()));

		// the cross-validation's errors (every fold and repetition, cases in shuffled order) are unweighted, as PREDICT's
		Weighting context = Weighting.defaultInstance;
		/**
		 * 样本残差: the squared prediction errors, the loss the test compares
		 */
		Matrix<String, Construct2> sample_res_m1 = res_m1.getPlsErrors().multiplyElements(res_m1.getPlsErrors());
		Matrix<String, Construct2> sample_res_m2 = res_m2.getPlsErrors().multiplyElements(res_m2.getPlsErrors());
		// For each pair this is a paired t test on the per-case loss difference: t = |mean diff| /
		// sqrt(var diff / n). With mean 0.02, variance 0.04 and n = 100 the denominator is
		// sqrt(0.0004) = 0.02, so t = 1.0 with 99 degrees of freedom.
		for (int i = 0; i < this.pairs.size(); i++) {
			ModelPair pair = this.pairs.get(i);
			// Averages the squared errors of this construct's indicators per case, giving one loss
			// value per case. Each model uses its own construct and indicator objects.
			double[] res_mp1 = caseSubsetMeans(sample_res_m1, pair.getFirstConstruct(), pair.getFirstIndicators(), context);
			double[] res_mp2 = caseSubsetMeans(sample_res_m2, pair.getSecondConstruct(), pair.getSecondIndicators(), context);
			/* 样本残差差异 */
			double[] diff_res_mp12 = subtract(res_mp1, res_mp2);
			double avg_res_mp1 = ScaleStatistics.weightedMean(res_mp1,context);
			double avg_res_mp2 = ScaleStatistics.weightedMean(res_mp2, context);
			double avg_diff_res_mp12 = ScaleStatistics.weightedMean(diff_res_mp12,context);
			double var_diff_res_mp12 = ScaleStatistics.weightedVariance(diff_res_mp12, avg_diff_res_mp12, context);
			// abs makes the test two-sided in magnitude. A zero variance gives Infinity, or NaN
			// when the mean difference is also zero, as Java double division defines.
			double t = abs(avg_diff_res_mp12 / sqrt(var_diff_res_mp12 / rowCount)); // 平均损失差异的t值
			double p = pValue(t, this.rowCount - 1);

			pres.set(i, 0, avg_res_mp1);
			pres.set(i, 1, avg_res_mp2);
			pres.set(i, 2, avg_diff_res_mp12);
			pres.set(i, 3, t);
			pres.set(i, 4, p);
		}

		// The overall row repeats the per-pair statistics over the indicator columns of all pairs
		// together, flattened in pair order. columnIndex maps each indicator to its column in that
		// model's error matrix.
		double[] res_mp1 = weightedColumnMeans(sample_res_m1.selectColumns(pairs.stream().flatMap(i -> i.getFirstIndicators().stream()).mapToInt(sample_res_m1::columnIndex).toArray()), context);
		double[] res_mp2 = weightedColumnMeans(sample_res_m2.selectColumns(pairs.stream().flatMap(i -> i.getSecondIndicators().stream()).mapToInt(sample_res_m2::columnIndex).toArray()), context);
		double[] diff_res_mp12 = subtract(res_mp1, res_mp2);
		double avg_res_mp1 = ScaleStatistics.weightedMean(res_mp1, context);
		double avg_res_mp2 = ScaleStatistics.weightedMean(res_mp2, context);
		double avg_diff_res_mp12 = ScaleStatistics.weightedMean(diff_res_mp12, context);
		double var_diff_res_mp12 = ScaleStatistics.weightedVariance(diff_res_mp12, avg_diff_res_mp12, context);
		double t = abs(avg_diff_res_mp12 / sqrt(var_diff_res_mp12 / rowCount));
		double p = pValue(t, this.rowCount - 1);

		pres.set(this.pairs.size(), 0, avg_res_mp1);
		pres.set(this.pairs.size(), 1, avg_res_mp2);
		pres.set(this.pairs.size(), 2, avg_diff_res_mp12);
		pres.set(this.pairs.size(), 3, t);
		pres.set(this.pairs.size(), 4, p);
		return pres;
	}

	/**
	 * 两个模型在每个共同可见变量上的预测RMSE与MAE
	 */
	private Matrix<Construct2, String> buildRmseTable(ComparisonResult res_m1, ComparisonResult res_m2) {
		// Flattened in the same pair order for both models, so position i in each list names
		// corresponding indicators. The equal-count filter in compareModels keeps the lists the
		// same length.
		List<Construct2> constructs1 = this.pairs.stream().flatMap(i -> i.getFirstIndicators().stream()).collect(Collectors.toList());
		List<Construct2> constructs2 = this.pairs.stream().flatMap(i -> i.getSecondIndicators().stream()).collect(Collectors.toList());
		Matrix<Construct2, String> pres = new Matrix<Construct2, String>(constructs1, List.of(
				ModelComparison_Model1_RMSE.translation(),
				ModelComparison_Model2_RMSE.translation(),
				ModelComparison_Model1_MAE.translation(),
				ModelComparison_Model2_MAE.translation()));

		// Advances in step with i, so row k holds the k-th indicator of the first model.
		AtomicInteger rowIndex = new AtomicInteger();
		// unweighted, as in the prediction table
		Weighting context = Weighting.defaultInstance;

		// 配对时已保证两个模型共同构建块的可见变量个数一致
		assert constructs1.size() == constructs2.size();
		for (int i = 0; i < constructs1.size(); i++) {
			Construct2 indicator1 = constructs1.get(i);
			Construct2 indicator2 = constructs2.get(i);

			// RMSE is sqrt of the mean square error. For errors 1, -1 and 3 the mean square is
			// 11/3 ≈ 3.667, so RMSE ≈ 1.915 and MAE = 5/3 ≈ 1.667.
			double msr_model1 = ScaleStatistics.meanSquare(res_m1.getPlsErrors().getColumn(indicator1), context);
			double mae_model1 = ScaleStatistics.meanAbsolute(res_m1.getPlsErrors().getColumn(indicator1), context);
			double msr_model2 = ScaleStatistics.meanSquare(res_m2.getPlsErrors().getColumn(indicator2), context);
			double mae_model2 = ScaleStatistics.meanAbsolute(res_m2.getPlsErrors().getColumn(indicator2), context);

			pres.set(rowIndex.get(), 0, Math.sqrt(msr_model1));
			pres.set(rowIndex.get(), 1, Math.sqrt(msr_model2));
			pres.set(rowIndex.get(), 2, mae_model1);
			pres.set(rowIndex.get(), 3, mae_model2);

			rowIndex.incrementAndGet();
		}

		pres.setTitle(
				// MV预测模型1和模型2的预测比较
				ModelComparison_MV_prediction_comparison_between_Model1_and_Model2);
		return pres;
	}

	/**
	 * 信息准则比较: 两个模型的BIC及由BIC得出的权重
	 */
	private Matrix<String, String> buildInformationCriteriaTable(LicenseServerSettings results1, LicenseServerSettings results2) {
		// Unlike the prediction table, this table has no overall row, only one row per pair.
		ArrayList<String> rowNames = new ArrayList<String>(this.pairs.stream().map(ModelPair::getCaption).collect(Collectors.toList()));
		Matrix<String, String> pres = new Matrix<String, String>(rowNames, List.of(
				// "贝叶斯信息准则model1", BIC
				ModelComparison_Model1_BIC.translation(),
				// "贝叶斯信息准则model2", BIC
				ModelComparison_Model2_BIC.translation(),
				// "模型1的AIC", AIC
				ModelComparison_Model1_Akaike.translation(),
				// "模型2的AIC", AIC
				ModelComparison_Model2_Akaike.translation()));

		for (int i = 0; i < this.pairs.size(); i++) {
			ModelPair pair = this.pairs.get(i);
			// Only the first column of each construct's model selection criteria row is read, and
			// it is used as the BIC.
			double bic_model1 = results1.getModelSelectionCriteria().getRow(pair.getFirstConstruct())[0];
			double bic_model2 = results2.getModelSelectionCriteria().getRow(pair.getSecondConstruct())[0];
			// Subtracting the smaller BIC makes the lower-BIC model's exponent 0 and the other's
			// negative, so exp cannot overflow for large BIC values.
			double cAIC_model1 = -0.5 * (bic_model1 - min(bic_model1, bic_model2));
			double cAIC_model2 = -0.5 * (bic_model2 - min(bic_model1, bic_model2));
			// Normalised weights that sum to 1. For BIC 100 and 104 the exponents are 0 and -2,
			// exp gives 1 and 0.1353, and the weights are ≈ 0.881 and 0.119.
			double aic_model1 = exp(cAIC_model1) / (exp(cAIC_model1) + exp(cAIC_model2));
			double aic_model2 = exp(cAIC_model2) / (exp(cAIC_model1) + exp(cAIC_model2));

			pres.set(i, 0, bic_model1);
			pres.set(i, 1, bic_model2);
			pres.set(i, 2, aic_model1);
			pres.set(i, 3, aic_model2);
		}
		return pres;
	}

	/**
	 * 按设置中的文件名查找用于比较的替代模型文件
	 */
	private ProjectDocument loadComparisonModelFile(ModelFileSettings settings) {
		// The file name comes from the comparison settings and is resolved through the parent's
		// configuration.
		return getParent().getConfig().getDocument(settings.getModelComparisonAlgorithmSettings().getComparisonModelFileName());
	}

	/**
	 * 加载替代模型, 并检查其可见变量都存在于当前数据中
	 * 
	 * @param settings 当前项目设置
	 * @param baseModel Base model
	 */
	private WeightingModelReport loadAlternativeModel(ModelFileSettings settings, WeightingModelReport baseModel) {
		AppSettingsProvider initSettings = this.getParent();
		ProjectDocument document = loadComparisonModelFile(settings);
		// The alternative model is read from disk each time; its path comes from the project
		// document.
		ModelDocument model = ModelFileService.getInstance()
				.load(document.getFile().toPath());

		// The indicator names of the current data set, the only names the alternative model may
		// use.
		Set<String> indicatorNames = Arrays.stream(initSettings.getSettings().getIndicatorNames())
				.collect(Collectors.toSet());
		model.refreshNames();
		// refreshNames runs first so that getNames reflects the loaded model. Any name missing
		// from the data is collected, and all of them are reported together, comma-joined.
		List<String> unknownNames = model.getNames().stream().filter(k -> {
			return !indicatorNames.contains(k);
		}).collect(Collectors.toList());
		if (!unknownNames.isEmpty()) {
			throw MODELS_NOT_COMPARABLE.createException(
					// 替代模型使用的可见变量不同: %s
					AlgorithmDialog_alternative_model_uses_different_indicators.withParameters(unknownNames.stream().collect(Collectors.joining(","))).translation());
		}

		// If a toggle action is found for the loaded model it is activated; otherwise nothing
		// happens.
		LatentVariableStrategy ls = new LatentVariableStrategy();
		Optional<ToggleAction> reuseModel = ls.findGroupById(model);
		reuseModel.ifPresent(ToggleAction::activate);

		// The base model's indicators-by-key map is handed over so that the alternative model is
		// built against the same data as the base model.
		ModelInfo info = new ModelInfo(AlgorithmType.MODELCOMPARISON, model,
				baseModel.getMagicIndicatorsByKey(), document, settings, document.getFallbackKey(), initSettings, initSettings.getSettings(), null);
		// An alternative model that reports latent variables here is rejected with the Gaussian
		// copula message.
		if (info.hasLatentVariables()) {
			throw MODELS_NOT_COMPARABLE.createException(
					// 替代模型包含高斯copula
					AlgorithmDialog_alternative_model_contains_gaussian_copula.translation());
		}
		// Only the first calculated result is used, and it is cast to the report type the
		// comparison works with.
		return (WeightingModelReport) new ResultsCalculator(info, ProgressReporter.noOp()).calculateResults(false).get(0).getModel();
	}

	@Override
	protected AbstractReport createReport(DataModel model, IndicatorModel indicatorModel, ModelFileSettings settings) {
		// Relies on estimate having returned the LicenseSettings built by compareModels; the cast
		// fails for any other indicator model.
		return createComparison((WeightingModelReport) model, (LicenseSettings) indicatorModel, settings);
	}

	@Override
	protected IndicatorModel estimate(DataModel model, ModelFileSettings settings) {
		// Entry point for estimation. It sets the fields that createReport later depends on.
		return compareModels((WeightingModelReport) model, settings);
	}

}
