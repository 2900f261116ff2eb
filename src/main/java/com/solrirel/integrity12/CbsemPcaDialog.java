package com.solrirel.integrity12;


import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.cbsempca.CbsemPcaAlgorithmSettings;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.licensing9.Translation;

public class CbsemPcaDialog extends DataSettingsDialog<CbsemPcaAlgorithmSettings> {


	public CbsemPcaDialog() {
		super(AlgorithmType.PLS_PCA);
	}

	@Override
	protected CbsemPcaAlgorithmSettings createSettings(ModelFileSettings settings, ModelInfo modelInfo) {
		CbsemPcaAlgorithmSettings result = settings.getCbsemPcaAlgorithmSettings();
		if (result == null) {
			result = new CbsemPcaAlgorithmSettings();
			settings.setCbsemPcaAlgorithmSettings(result);
		}
		return result;
	}

	@Override
	protected void validateSettings(CbsemPcaAlgorithmSettings settings, ModelInfo modelInfo) {		
	}

	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, CbsemPcaAlgorithmSettings settings) {
		view.addDescription(Translation.AlgorithmDialog_no_settings_msg);
	}

}
