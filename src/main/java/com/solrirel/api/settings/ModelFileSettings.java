/*
 * Holds one settings object per analysis kind, plus general and data settings, as a single
 * Lombok-generated bean, and maps an AlgorithmType onto those objects. The constructor fills every
 * field with a default instance. getAlgorithmSettings and setAlgorithmSettings read or replace the
 * one object tied to a type. getRelevantSettings returns the group of objects a type draws on,
 * with shared base objects such as plsAlgorithmSettings listed ahead of the type's own.
 * migrateFrom builds a fresh instance and overwrites its fields from the legacy model file
 * settings, passing each part through that part's own migrateFrom.
 */
package com.solrirel.api.settings;

import java.util.List;

import com.solrirel.LicenseArgumentException;
import com.solrirel.Settings;
import com.solrirel.api.settings.batching.BatchAlgorithmSettings;
import com.solrirel.api.settings.bootstrapping.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.bootstrappingProcess.BootstrappingProcessSettings;
import com.solrirel.api.settings.bootstrappingc.ConsistentBootstrappingSettings;
import com.solrirel.api.settings.cbsembasic.CbsemBasicAlgorithmSettings;
import com.solrirel.api.settings.cbsembootstrapping.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.cbsempca.CbsemPcaAlgorithmSettings;
import com.solrirel.api.settings.ctapls.TetradAlgorithmSettings;
import com.solrirel.api.settings.fimix.FimixAlgorithmSettings;
import com.solrirel.api.settings.gscabasic.GscaBasicAlgorithmSettings;
import com.solrirel.api.settings.gscabootstrapping.GscaBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ipa.IpaAlgorithmSettings;
import com.solrirel.api.settings.logisticregression.LogisticRegressionAlgorithmSettings;
import com.solrirel.api.settings.modelcomparison.ModelComparisonAlgorithmSettings;
import com.solrirel.api.settings.multipleregression.MultipleRegressionAlgorithmSettings;
import com.solrirel.api.settings.multipleregression.MultipleRegressionBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.nca.NcaAlgorithmSettings;
import com.solrirel.api.settings.ncapermutation.NcaPermutationAlgorithmSettings;
import com.solrirel.api.settings.ordbootstrapping.OrdBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ordpls.OrdPlsAlgorithmSettings;
import com.solrirel.api.settings.permutation.PermutationAlgorithmSettings;
import com.solrirel.api.settings.permutationc.PermutationcAlgorithmSettings;
import com.solrirel.api.settings.pls.PlsAlgorithmSettings;
import com.solrirel.api.settings.plsc.PlscAlgorithmSettings;
import com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings;
import com.solrirel.api.settings.plspms.PlspmsAlgorithmSettings;
import com.solrirel.api.settings.pos.PosAlgorithmSettings;
import com.solrirel.api.settings.predict.PredictSettings;
import com.solrirel.api.settings.process.ProcessSettings;
import com.solrirel.api.settings.ttest.TTestSettings;
import com.solrirel.api.settings.ttestc.TTestcAlgorithmSettings;
import com.solrirel.license6.AlgorithmType;

import lombok.Data;

/**
 * Lombok derives getters, setters, equals, hashCode and toString from all the fields below. The
 * setters called in setAlgorithmSettings and migrateFrom are these generated ones, so renaming a
 * field renames its accessors and breaks those calls. Because a no-argument constructor is
 * declared explicitly, Lombok adds no constructor of its own.
 */
@Data
public class ModelFileSettings implements Settings {
	/**
	 * No AlgorithmType maps to this field, so it is reached only through its own getter and
	 * setter, never through the type-keyed methods.
	 */
	private GeneralSettings generalSettings;
	/**
	 * Like generalSettings, this sits outside every type switch and is filled from the legacy file
	 * in migrateFrom.
	 */
	private DataSettings dataSettings;
	/**
	 * Appears in the getRelevantSettings list of thirteen types, more than any other field, so
	 * that one instance is shared by all of those lists.
	 */
	private PlsAlgorithmSettings plsAlgorithmSettings;
	private ModelComparisonAlgorithmSettings modelComparisonAlgorithmSettings;
	private PlspcaAlgorithmSettings plsPcaAlgorithmSettings;
	private CbsemPcaAlgorithmSettings cbsemPcaAlgorithmSettings;
	private OrdPlsAlgorithmSettings ordPlsAlgorithmSettings;
	private PlscAlgorithmSettings plscAlgorithmSettings;	
	private OrdBootstrappingAlgorithmSettings ordBootstrappingAlgorithmSettings;
	private BootstrappingAlgorithmSettings bootstrappingAlgorithmSettings;
	/**
	 * Keyed by BOOTSTRAPPINGC, whose relevant list also pulls in the pls, plsc and plain
	 * bootstrapping objects; MGAC lists this object too.
	 */
	private ConsistentBootstrappingSettings bootstrappingcAlgorithmSettings;
	private BootstrappingProcessSettings processBootstrappingAlgorithmSettings;
	private FimixAlgorithmSettings fimixAlgorithmSettings; 
	/**
	 * Served for the MGA type, and tTestcAlgorithmSettings for MGAC. The lower-case leading t
	 * makes Lombok name the accessors getTTestAlgorithmSettings and setTTestAlgorithmSettings,
	 * which is the spelling the calls below use.
	 */
	private TTestSettings tTestAlgorithmSettings;
	private TTestcAlgorithmSettings tTestcAlgorithmSettings;
	private PosAlgorithmSettings posAlgorithmSettings;
	/**
	 * Served for the CTAPLS type, whose relevant list holds only this object.
	 */
	private TetradAlgorithmSettings tetradAlgorithmSettings;
	/**
	 * No AlgorithmType case maps to this field, so it is reached only through its own accessors;
	 * migrateFrom still converts it from the legacy file.
	 */
	private BatchAlgorithmSettings batchAlgorithmSettings;
	private IpaAlgorithmSettings ipaAlgorithmSettings;
	private PermutationAlgorithmSettings permutationAlgorithmSettings;
	private PermutationcAlgorithmSettings permutationcAlgorithmSettings;
	/**
	 * Like batchAlgorithmSettings, this has no AlgorithmType case in any switch and is set only
	 * through its accessors and migrateFrom.
	 */
	private PlspmsAlgorithmSettings plsPmsAlgorithmSettings;
	/**
	 * Tied to PREDICT, and also listed for MODELCOMPARISON, between the pls and model comparison
	 * objects.
	 */
	private PredictSettings predictSettings;
	private MultipleRegressionAlgorithmSettings multipleRegressionAlgorithmSettings;
	private MultipleRegressionBootstrappingAlgorithmSettings multipleRegressionBootstrappingAlgorithmSettings;
	private NcaAlgorithmSettings ncaAlgorithmSettings;
	private NcaPermutationAlgorithmSettings ncaPermutationAlgorithmSettings;
	private LogisticRegressionAlgorithmSettings logisticRegressionAlgorithmSettings;
	/**
	 * Tied to PROCESS, while processBootstrappingAlgorithmSettings is tied to
	 * PROCESS_BOOTSTRAPPING; the relevant list for PROCESS_BOOTSTRAPPING carries both.
	 */
	private ProcessSettings processAlgorithmSettings;
	private CbsemBasicAlgorithmSettings cbsemBasicAlgorithmSettings;
	private CbsemBootstrappingAlgorithmSettings cbsemBootstrappingAlgorithmSettings;
	private GscaBasicAlgorithmSettings gscaBasicAlgorithmSettings;
	private GscaBootstrappingAlgorithmSettings gscaBootstrappingAlgorithmSettings;
	

	/**
	 * Gives every field a non-null default, so a fresh instance can be passed to any type-keyed
	 * method without a null result. This matters most for getRelevantSettings, since List.of
	 * throws NullPointerException on a null element. migrateFrom also relies on this for the
	 * fields it never sets.
	 */
	public ModelFileSettings(){
		generalSettings =  new GeneralSettings();
		dataSettings = new DataSettings();
		plsAlgorithmSettings = new PlsAlgorithmSettings();
		modelComparisonAlgorithmSettings = new ModelComparisonAlgorithmSettings();
		plsPcaAlgorithmSettings= new PlspcaAlgorithmSettings();
		cbsemPcaAlgorithmSettings= new CbsemPcaAlgorithmSettings();
		ordPlsAlgorithmSettings= new OrdPlsAlgorithmSettings();
		plscAlgorithmSettings= new PlscAlgorithmSettings();		
		ordBootstrappingAlgorithmSettings = new OrdBootstrappingAlgorithmSettings();
		bootstrappingAlgorithmSettings= new BootstrappingAlgorithmSettings();
		bootstrappingcAlgorithmSettings = new ConsistentBootstrappingSettings();
		processBootstrappingAlgorithmSettings = new BootstrappingProcessSettings();
		fimixAlgorithmSettings= new FimixAlgorithmSettings();
		tTestAlgorithmSettings= new TTestSettings();
		tTestcAlgorithmSettings= new TTestcAlgorithmSettings();
		posAlgorithmSettings= new PosAlgorithmSettings();
		tetradAlgorithmSettings= new TetradAlgorithmSettings();
		batchAlgorithmSettings= new BatchAlgorithmSettings();
		ipaAlgorithmSettings= new IpaAlgorithmSettings();
		permutationAlgorithmSettings = new PermutationAlgorithmSettings();
		permutationcAlgorithmSettings = new PermutationcAlgorithmSettings();
		plsPmsAlgorithmSettings = new PlspmsAlgorithmSettings();
		predictSettings = new PredictSettings();
		multipleRegressionAlgorithmSettings = new MultipleRegressionAlgorithmSettings();
		multipleRegressionBootstrappingAlgorithmSettings = new MultipleRegressionBootstrappingAlgorithmSettings();
		ncaAlgorithmSettings = new NcaAlgorithmSettings();
		ncaPermutationAlgorithmSettings = new NcaPermutationAlgorithmSettings();
		logisticRegressionAlgorithmSettings =new LogisticRegressionAlgorithmSettings();
		processAlgorithmSettings = new ProcessSettings();
		cbsemBasicAlgorithmSettings = new CbsemBasicAlgorithmSettings();
		cbsemBootstrappingAlgorithmSettings = new CbsemBootstrappingAlgorithmSettings();
		gscaBasicAlgorithmSettings = new GscaBasicAlgorithmSettings();
		gscaBootstrappingAlgorithmSettings = new GscaBootstrappingAlgorithmSettings();
	}
	
	/**
	 * Returns the live field object, not a copy, so edits made through the result change this
	 * instance. A null type throws NullPointerException when the switch reads it.
	 */
	public AbstractAlgorithmSettings getAlgorithmSettings(AlgorithmType type){
		switch(type) {
		case BOOTSTRAPPING: return bootstrappingAlgorithmSettings;
		case BOOTSTRAPPINGC: return bootstrappingcAlgorithmSettings; 
		case CTAPLS: return tetradAlgorithmSettings;
		case FIMIX: return fimixAlgorithmSettings;
		case IPA: return ipaAlgorithmSettings;
		case PERMUTATION: return permutationAlgorithmSettings;
		case PERMUTATIONC: return permutationcAlgorithmSettings;
		case PLS: return plsAlgorithmSettings;
		case PLS_PCA: return plsPcaAlgorithmSettings;
		case CBSEM_PCA: return cbsemPcaAlgorithmSettings;
		case MODELCOMPARISON: return modelComparisonAlgorithmSettings;
		case ORDPLS: return ordPlsAlgorithmSettings;
		case ORDBOOTSTRAPPING: return ordBootstrappingAlgorithmSettings;
		case PLSC: return plscAlgorithmSettings;
		case PREDICT: return predictSettings;
		case PROCESS: return processAlgorithmSettings;
		case PROCESS_BOOTSTRAPPING: return processBootstrappingAlgorithmSettings;
		case POS: return posAlgorithmSettings;
		// MGA and MGAC map to the t-test fields rather than to fields named after the types.
		case MGA: return tTestAlgorithmSettings;
		case MGAC: return tTestcAlgorithmSettings;
		case MULTIPLE_REGRESSION: return multipleRegressionAlgorithmSettings;
		case MULTIPLE_REGRESSION_BOOTSTRAPPING: return multipleRegressionBootstrappingAlgorithmSettings;
		case NECESSARY_CONDITION_ANALYSIS: return ncaAlgorithmSettings;
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION: return ncaPermutationAlgorithmSettings;
		case LOGISTIC_REGRESSION: return logisticRegressionAlgorithmSettings;
		case CBSEM_BASIC: return cbsemBasicAlgorithmSettings;
		case CBSEM_BOOTSTRAPPING: return cbsemBootstrappingAlgorithmSettings;
		case GSCA_BASIC: return gscaBasicAlgorithmSettings;
		case GSCA_BOOTSTRAPPING: return gscaBootstrappingAlgorithmSettings;
		// Reached by any AlgorithmType value without a case above, for example a type tied to
		// batchAlgorithmSettings or plsPmsAlgorithmSettings if one exists. The exception carries
		// no message.
		default:
				throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Replaces the one field tied to type with set, through the Lombok setter. The cast must match
	 * the case: passing a PlsAlgorithmSettings with type FIMIX throws ClassCastException before
	 * anything is stored. A null set passes every cast and stores null, after which
	 * getRelevantSettings throws NullPointerException for any type whose list holds that field.
	 * With no default branch, a type without a case leaves every field as it was and throws
	 * nothing.
	 */
	public void setAlgorithmSettings(AlgorithmType type, AbstractAlgorithmSettings set){
		switch(type) {
		case BOOTSTRAPPING: setBootstrappingAlgorithmSettings((BootstrappingAlgorithmSettings)set); break;
		case BOOTSTRAPPINGC: setBootstrappingcAlgorithmSettings((ConsistentBootstrappingSettings)set); break;
		case CTAPLS: setTetradAlgorithmSettings((TetradAlgorithmSettings)set); break;
		case FIMIX: setFimixAlgorithmSettings((FimixAlgorithmSettings)set); break;
		case IPA: setIpaAlgorithmSettings((IpaAlgorithmSettings)set); break;
		case PERMUTATION: setPermutationAlgorithmSettings((PermutationAlgorithmSettings)set); break;
		case PERMUTATIONC: setPermutationcAlgorithmSettings((PermutationcAlgorithmSettings)set); break;
		case PLS: setPlsAlgorithmSettings((PlsAlgorithmSettings)set); break;
		case PLS_PCA: setPlsPcaAlgorithmSettings((PlspcaAlgorithmSettings)set); break;
		case CBSEM_PCA: setCbsemPcaAlgorithmSettings((CbsemPcaAlgorithmSettings)set); break;
		case MODELCOMPARISON: setModelComparisonAlgorithmSettings((ModelComparisonAlgorithmSettings)set); break;
		case ORDPLS: setOrdPlsAlgorithmSettings((OrdPlsAlgorithmSettings)set); break;
		case ORDBOOTSTRAPPING: setOrdBootstrappingAlgorithmSettings((OrdBootstrappingAlgorithmSettings)set); break;
		case PLSC: setPlscAlgorithmSettings((PlscAlgorithmSettings)set); break;
		case PREDICT: setPredictSettings((PredictSettings)set); break;
		case PROCESS: setProcessAlgorithmSettings((ProcessSettings)set); break;
		case PROCESS_BOOTSTRAPPING: setProcessBootstrappingAlgorithmSettings((BootstrappingProcessSettings)set); break;
		case POS: setPosAlgorithmSettings((PosAlgorithmSettings)set); break;
		case MGA: setTTestAlgorithmSettings((TTestSettings)set); break;
		case MGAC: setTTestcAlgorithmSettings((TTestcAlgorithmSettings)set); break;
		case MULTIPLE_REGRESSION: setMultipleRegressionAlgorithmSettings((MultipleRegressionAlgorithmSettings)set); break;
		case MULTIPLE_REGRESSION_BOOTSTRAPPING: setMultipleRegressionBootstrappingAlgorithmSettings((MultipleRegressionBootstrappingAlgorithmSettings)set); break;
		case NECESSARY_CONDITION_ANALYSIS: setNcaAlgorithmSettings((NcaAlgorithmSettings)set); break;
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION: setNcaPermutationAlgorithmSettings((NcaPermutationAlgorithmSettings)set); break;
		case LOGISTIC_REGRESSION: setLogisticRegressionAlgorithmSettings((LogisticRegressionAlgorithmSettings)set); break;
		case CBSEM_BASIC: setCbsemBasicAlgorithmSettings((CbsemBasicAlgorithmSettings)set); break;
		case CBSEM_BOOTSTRAPPING: setCbsemBootstrappingAlgorithmSettings((CbsemBootstrappingAlgorithmSettings)set); break;
		case GSCA_BASIC: setGscaBasicAlgorithmSettings((GscaBasicAlgorithmSettings)set); break;
		case GSCA_BOOTSTRAPPING: setGscaBootstrappingAlgorithmSettings((GscaBootstrappingAlgorithmSettings)set); break;
				
		}
	}
	
	/**
	 * Returns the objects a type draws on, with base objects first and the type's own object last.
	 * For example, PERMUTATIONC gives four: pls, plsc, permutation, then permutationc. The lists
	 * come from List.of, so their size cannot change, but the elements are the live field objects,
	 * and edits to them reach this instance.
	 */
	public List<AbstractAlgorithmSettings> getRelevantSettings(AlgorithmType type){
		switch(type) {
		case BOOTSTRAPPING: return List.of(plsAlgorithmSettings, bootstrappingAlgorithmSettings);
		case BOOTSTRAPPINGC: return List.of(plsAlgorithmSettings,plscAlgorithmSettings,bootstrappingAlgorithmSettings, bootstrappingcAlgorithmSettings); 
		// CTAPLS is one of eleven types whose list holds only their own object; the others are
		// PLS, PLS_PCA, CBSEM_PCA, ORDPLS, PROCESS, MULTIPLE_REGRESSION,
		// NECESSARY_CONDITION_ANALYSIS, LOGISTIC_REGRESSION, CBSEM_BASIC and GSCA_BASIC.
		case CTAPLS: return List.of(tetradAlgorithmSettings);
		case FIMIX: return List.of(plsAlgorithmSettings, fimixAlgorithmSettings);
		case IPA: return List.of(plsAlgorithmSettings, ipaAlgorithmSettings);
		case PERMUTATION: return List.of(plsAlgorithmSettings, permutationAlgorithmSettings);
		case PERMUTATIONC: return List.of(plsAlgorithmSettings,plscAlgorithmSettings,permutationAlgorithmSettings,permutationcAlgorithmSettings);
		case PLS: return List.of(plsAlgorithmSettings);
		case PLS_PCA: return List.of(plsPcaAlgorithmSettings);
		case CBSEM_PCA: return List.of(cbsemPcaAlgorithmSettings);
		// MODELCOMPARISON pulls in the predict settings as well as the pls base, ahead of its own
		// object.
		case MODELCOMPARISON: return List.of(plsAlgorithmSettings, predictSettings, modelComparisonAlgorithmSettings);
		case ORDPLS: return List.of(ordPlsAlgorithmSettings);
		// The ORDBOOTSTRAPPING list builds on ordPlsAlgorithmSettings rather than
		// plsAlgorithmSettings, just as the PROCESS, regression, NCA, CBSEM and GSCA bootstrapping
		// or permutation types build on their own basic objects.
		case ORDBOOTSTRAPPING: return List.of(ordPlsAlgorithmSettings,ordBootstrappingAlgorithmSettings);
		case PLSC: return List.of(plsAlgorithmSettings,plscAlgorithmSettings);
		case PREDICT: return List.of(plsAlgorithmSettings, predictSettings);
		case PROCESS: return List.of(processAlgorithmSettings);
		case PROCESS_BOOTSTRAPPING: return List.of(processAlgorithmSettings, processBootstrappingAlgorithmSettings);
		// POS draws on the fimix object as well as the pls base, so fimix settings take part in
		// POS runs.
		case POS: return List.of(plsAlgorithmSettings, fimixAlgorithmSettings, posAlgorithmSettings);
		case MGA: return List.of(plsAlgorithmSettings, bootstrappingAlgorithmSettings, tTestAlgorithmSettings);
		// The longest list, with six objects: pls, plsc, bootstrapping, bootstrappingc, tTest and
		// tTestc. It is the MGA list with the plsc, bootstrappingc and tTestc objects added.
		case MGAC: return List.of(plsAlgorithmSettings, plscAlgorithmSettings, bootstrappingAlgorithmSettings, bootstrappingcAlgorithmSettings,tTestAlgorithmSettings,tTestcAlgorithmSettings);
		case MULTIPLE_REGRESSION: return List.of(multipleRegressionAlgorithmSettings);
		case MULTIPLE_REGRESSION_BOOTSTRAPPING: return List.of(multipleRegressionAlgorithmSettings, multipleRegressionBootstrappingAlgorithmSettings);
		case NECESSARY_CONDITION_ANALYSIS: return List.of(ncaAlgorithmSettings);
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION: return List.of(ncaAlgorithmSettings, ncaPermutationAlgorithmSettings);
		case LOGISTIC_REGRESSION: return List.of(logisticRegressionAlgorithmSettings);
		case CBSEM_BASIC: return List.of(cbsemBasicAlgorithmSettings);
		case CBSEM_BOOTSTRAPPING: return List.of(cbsemBasicAlgorithmSettings, cbsemBootstrappingAlgorithmSettings);
		case GSCA_BASIC: return List.of(gscaBasicAlgorithmSettings);
		case GSCA_BOOTSTRAPPING: return List.of(gscaBasicAlgorithmSettings,gscaBootstrappingAlgorithmSettings);		
		// Any AlgorithmType value without a case lands here. This method raises
		// LicenseArgumentException, whereas getAlgorithmSettings raises IllegalArgumentException
		// for the same kind of input.
		default: throw new LicenseArgumentException();
	}
	}
	
	
	
	// Settings that the legacy format does not hold start from their defaults.
	public static ModelFileSettings migrateFrom(com.solrirel.api.legacy.settings.ModelFileSettings legacyFileSettings){
		// Because this starts from the constructor, every field already holds a default. The three
		// fields this method never sets (plsPcaAlgorithmSettings, cbsemPcaAlgorithmSettings and
		// multipleRegressionBootstrappingAlgorithmSettings) keep those defaults.
		ModelFileSettings s = new ModelFileSettings();
		// Each converted part comes from that part's own static migrateFrom, given the matching
		// legacy getter's result; nineteen fields are filled this way. A null legacyFileSettings
		// throws NullPointerException at this first getter call.
		s.setDataSettings(DataSettings.migrateFrom(legacyFileSettings.getDataSettings()));
		s.setGeneralSettings(GeneralSettings.migrateFrom(legacyFileSettings.getGeneralSettings()));
		s.setBatchAlgorithmSettings(BatchAlgorithmSettings.migrateFrom(legacyFileSettings.getBatchAlgorithmSettings()));
		s.setBootstrappingAlgorithmSettings(BootstrappingAlgorithmSettings.migrateFrom(legacyFileSettings.getBootstrappingAlgorithmSettings()));
		s.setBootstrappingcAlgorithmSettings(ConsistentBootstrappingSettings.migrateFrom(legacyFileSettings.getBootstrappingcAlgorithmSettings()));
		s.setFimixAlgorithmSettings(FimixAlgorithmSettings.migrateFrom(legacyFileSettings.getFimixAlgorithmSettings()));
		s.setIpaAlgorithmSettings(IpaAlgorithmSettings.migrateFrom(legacyFileSettings.getIpaAlgorithmSettings()));
		s.setMultipleRegressionAlgorithmSettings(MultipleRegressionAlgorithmSettings.migrateFrom(legacyFileSettings.getMultipleRegressionAlgorithmSettings()));
		s.setPermutationAlgorithmSettings(PermutationAlgorithmSettings.migrateFrom(legacyFileSettings.getPermutationAlgorithmSettings()));
		s.setPermutationcAlgorithmSettings(PermutationcAlgorithmSettings.migrateFrom(legacyFileSettings.getPermutationcAlgorithmSettings()));
		s.setPlsAlgorithmSettings(PlsAlgorithmSettings.migrateFrom(legacyFileSettings.getPlsAlgorithmSettings()));
		// This field and the ten others set from a plain new object below have no legacy
		// counterpart read here. They get another default instance in place of the one the
		// constructor already made.
		s.setModelComparisonAlgorithmSettings(new ModelComparisonAlgorithmSettings());
		s.setOrdPlsAlgorithmSettings(new OrdPlsAlgorithmSettings());
		s.setOrdBootstrappingAlgorithmSettings(new OrdBootstrappingAlgorithmSettings());
		s.setPlscAlgorithmSettings(PlscAlgorithmSettings.migrateFrom(legacyFileSettings.getPlscAlgorithmSettings()));
		s.setPlsPmsAlgorithmSettings(PlspmsAlgorithmSettings.migrateFrom(legacyFileSettings.getPlsPmsAlgorithmSettings()));
		s.setPosAlgorithmSettings(PosAlgorithmSettings.migrateFrom(legacyFileSettings.getPosAlgorithmSettings()));
		s.setPredictSettings(PredictSettings.migrateFrom(legacyFileSettings.getPredictSettings()));
		s.setProcessAlgorithmSettings(new ProcessSettings());
		s.setProcessBootstrappingAlgorithmSettings(BootstrappingProcessSettings.migrateFrom(legacyFileSettings.getProcessBootstrappingAlgorithmSettings()));
		s.setTetradAlgorithmSettings(TetradAlgorithmSettings.migrateFrom(legacyFileSettings.getTetradAlgorithmSettings()));
		s.setTTestAlgorithmSettings(TTestSettings.migrateFrom(legacyFileSettings.getTTestAlgorithmSettings()));
		s.setTTestcAlgorithmSettings(TTestcAlgorithmSettings.migrateFrom(legacyFileSettings.getTTestcAlgorithmSettings()));
		s.setCbsemBasicAlgorithmSettings(new CbsemBasicAlgorithmSettings());
		s.setCbsemBootstrappingAlgorithmSettings(new CbsemBootstrappingAlgorithmSettings());
		s.setGscaBasicAlgorithmSettings(new GscaBasicAlgorithmSettings());
		s.setGscaBootstrappingAlgorithmSettings(new GscaBootstrappingAlgorithmSettings());
		s.setNcaAlgorithmSettings(new NcaAlgorithmSettings());
		s.setNcaPermutationAlgorithmSettings(new NcaPermutationAlgorithmSettings());
		s.setLogisticRegressionAlgorithmSettings(new LogisticRegressionAlgorithmSettings());
		
		// The result carries only new-package settings types in its fields, none of the legacy
		// classes.
		return s;
		
	}
	
}
