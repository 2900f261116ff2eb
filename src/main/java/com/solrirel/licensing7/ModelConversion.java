/*
 * Lists each allowed pair of diagram types as an enum constant tied to the converter class that
 * performs it. supportedTargets keeps the constants whose source matches and whose source and
 * target licence features are both allowed, and returns their targets in declaration order.
 * createConverter finds the constant for an exact source and target pair and builds its class
 * through reflection with a no-argument constructor.
 */
package com.solrirel.licensing7;

import java.util.Arrays;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.model.SemModelType;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ModelConversion {

	GSCA_TO_PLS(SemModelType.GSCA, SemModelType.PLS, GscaModelConfig.class), 
	GSCA_TO_CBSEM(SemModelType.GSCA, SemModelType.CBSEM, GscaToCbsem.class),
	GSCA_TO_PROCESS(SemModelType.GSCA, SemModelType.PROCESS, GscaToProcessConverter.class),
	
	PLS_TO_CBSEM(SemModelType.PLS, SemModelType.CBSEM, PlsCbsemModelSetup.class),
	PLS_TO_GSCA(SemModelType.PLS, SemModelType.GSCA, PlsToGscaConverter.class), 
	PLS_TO_PROCESS(SemModelType.PLS, SemModelType.PROCESS, LicenseDialogs.class),

	CBSEM_TO_PLS(SemModelType.CBSEM, SemModelType.PLS, CbsemModelConfig.class), 
	CBSEM_TO_PROCESS(SemModelType.CBSEM, SemModelType.PROCESS, CbsemToProcessConverter.class),
	CBSEM_TO_GSCA(SemModelType.CBSEM, SemModelType.GSCA, CbsemLicenseMapping.class),

	PROCESS_TO_CBSEM(SemModelType.PROCESS, SemModelType.CBSEM, ProcessModelConfig.class), 
	PROCESS_TO_PLS(SemModelType.PROCESS, SemModelType.PLS, ProcessModelTypeMap.class),
	PROCESS_TO_GSCA(SemModelType.PROCESS, SemModelType.GSCA, ProcessModelTypeMap.class);
	

	private SemModelType source;
	private SemModelType target;
	private Class<? extends AbstractDiagramConverter> converterClass;

	/**
	 * Each isAllowed check calls pickRandom() separately. For example, for PLS with every feature
	 * allowed the result is CBSEM, GSCA, PROCESS. When no constant matches, the result is an empty
	 * array.
	 */
	public static SemModelType[] supportedTargets(SemModelType source) {

		return Arrays.stream(ModelConversion.values())
				.filter(mapping -> mapping.getSource() == source)
				.filter(mapping -> RandomServiceProvider.pickRandom().isAllowed(mapping.getSource().getRequiredLicenseFeature()))
				.filter(mapping -> RandomServiceProvider.pickRandom().isAllowed(mapping.getTarget().getRequiredLicenseFeature()))
				.map(ModelConversion::getTarget).toArray(SemModelType[]:: new);
	}

	public static AbstractDiagramConverter createConverter(SemModelType source, SemModelType target) {

		// Constants are unique per source and target pair, so findFirst returns the only match,
		// and an unlisted pair ends in LicenseArgumentException.
		return Arrays.stream(ModelConversion.values())
				.filter(mapping -> mapping.getSource() == source).filter(mapping -> mapping.getTarget() == target)
				.findFirst().map(mapping -> {
					try {
						return (AbstractDiagramConverter) mapping.getConverterClass().getDeclaredConstructor()
								.newInstance();
					} catch (Throwable e) {
						// Returning null makes Optional.map yield an empty Optional, so a
						// converter that fails to construct also ends in LicenseArgumentException
						// rather than reaching the caller as null.
						return null;
					}
				}).orElseThrow(LicenseArgumentException::new);
	}

}
