package com.solrirel.codesigning;

import java.util.Map;

import org.jdom2.Element;

import com.solrirel.api.model.InteractionApproach;
import com.solrirel.api.model.Standardization;

/**
 * Fills a LinkableVariable from XML. fillExtra casts the target to T and delegates to fillFromXml.
 * fillFromXml looks up the dependent and predictor latent variables by id in the endpoint cache.
 * It then reads the build strategy and the factor treatment as numeric ids, and falls back to
 * defaults when either cannot be read.
 */
abstract class ModelVariableParser<T extends LinkableVariable> extends LatentVariableParser {
	private static final String BUILD_STRATEGY_KEY ="buildStrategy";
	private static final String PREDICTOR_LV_KEY ="predictorLvID";
	private static final String DEPENDENT_LV_KEY ="dependentLvID";
	
	private static final String FACTOR_TREATMENT_KEY ="factorTreatment";
	
	protected void fillFromXml(Element from, T to, Map<Integer, ConnectionEndpoint> cache) {
		// The cached endpoint is cast to LatentVariable, so an id naming another endpoint type
		// throws ClassCastException; the null check runs only when assertions are enabled.
		LatentVariable dependent = (LatentVariable) cache.get(readInt(from,DEPENDENT_LV_KEY,0));
		assert dependent != null;
		to.setDependent(dependent);
		
		LatentVariable predictor = (LatentVariable) cache.get(readInt(from,PREDICTOR_LV_KEY,0));
		assert predictor != null;
		to.setPredictor(predictor);
		
		// A missing attribute (parseLong(null) throws), a non-numeric value, or any exception from
		// fromId all lead to PRODUCT_INDICATOR_APPROACH.
		try {
			var buildStrategy =  from.getAttributeValue(BUILD_STRATEGY_KEY);
			to.setBuildStrategy(InteractionApproach.fromId(Long.parseLong(buildStrategy)));
		}catch (Exception e) {
			to.setBuildStrategy(InteractionApproach.PRODUCT_INDICATOR_APPROACH);
		}
		
		// The same fallback rule applies here: any failure while reading the factor treatment
		// gives MEAN_CENTERED.
		try {
			var factorTreatment =  from.getAttributeValue(FACTOR_TREATMENT_KEY);
			to.setFactorTreatment(Standardization.fromId(Long.parseLong(factorTreatment)));
		}catch (Exception e) {
			to.setFactorTreatment(Standardization.MEAN_CENTERED);
		}
	}
	
	
	@Override
	protected void fillExtra(Element from, ConnectionEndpoint to, Map cache) {
		fillFromXml( from, (T)to, cache);
	}
}
