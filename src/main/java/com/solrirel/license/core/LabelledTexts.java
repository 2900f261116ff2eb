package com.solrirel.license.core;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LabelledTexts implements LicenseStatusSource {
	private final LocalizedMessage label;
	@Getter
	@NonNull
	private LocalizedMessage[] texts;

	@Override
	public boolean isInformational() {
		return true;
	}

	@Override
	public LocalizedMessage getStatusMessage() {
		return label;
	}
}
