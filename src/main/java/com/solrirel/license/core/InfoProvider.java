package com.solrirel.license.core;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public enum InfoProvider implements Settings{

	CBSEM_MANY_BOOTSTRAPPING_SAMPLE_FAILURES(Translation.GlobalWarning_cbsem_bootstrapping_samples_failed,
			"https://docs.vendor.example/faq/product4/cbsem-bootstrapping-issues")



    ;

	@Getter
	private LocalizedMessage label;
	
	@Getter
	private String url;
	
	
	public static InfoProvider findById(String id) {
		if(StringUtils.isBlank(id)) {
			return null;
		}
		
		for(InfoProvider provider : values()) {
			
			if(provider.name().equalsIgnoreCase(id)) {
				return provider;
			}
			
		}
		
		return null;
	}


}
