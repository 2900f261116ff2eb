package com.solrirel.license4;

import java.util.function.Consumer;

import com.solrirel.api.preferences.LicensePreferences;

public interface PreferenceAccessor {

	LicensePreferences getPreferences();

	void applyPreferences(Consumer<LicensePreferences> preferencesUpdater);

}
