package com.solrirel.licensing.core.impl;

import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;

@AllArgsConstructor
public class ZentitleProvider implements LicenseStatusSource {

	@Getter
	private ModelDocument document;

	@Override
	public LocalizedMessage getStatusMessage() {
		return Translation.UNTRANSLATED(document.getNameInReport());
	}

	@Override
	public boolean isPending() {
		return true;
	}

}
