package com.solrirel.core.integrity.util.core;

enum EffectSize {
	CE_FDH, CR_FDH;

	public com.solrirel.licensing9.LocalizedMessage getLabelForDisplay() {
		return getLabel();
	}

	public String getId() {
		return name();
	}

	
	public com.solrirel.licensing9.LocalizedMessage getLabel() {
		switch (this) {
		case CE_FDH:
			return com.solrirel.licensing9.Translation.Nca_CE_FDH_effect_size;
		case CR_FDH:
			return com.solrirel.licensing9.Translation.Nca_CR_FDH_effect_size;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
