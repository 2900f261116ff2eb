package com.solrirel.crypto;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.diagram.core.LegacyPreferencesMigrator;
import com.solrirel.license4.PreferenceAccessor;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.logging.ErrorReporter;

/**
 * Keeps the user's preferences and writes them to disk after every change. They live in
 * {@value #PREFERENCES_FILE} in the program's home directory: the directory given by the system
 * property of {@link ConfigKey#HOME_DIRECTORY}, else {@code .solrirel} in the user's home. When that
 * file does not exist yet, the preferences of an older version ({@value #LEGACY_PREFERENCES_FILE})
 * are taken over.
 */
public class LicenseManager2 implements PreferenceAccessor {

	static final String PREFERENCES_FILE = "preferences.json";
	static final String LEGACY_PREFERENCES_FILE = "preferences.properties";

	private static LicenseManager2 instance;

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final File file;
	private LicensePreferences preferences;

	public static synchronized LicenseManager2 getInstance() {
		if (instance == null) {
			instance = new LicenseManager2(new File(homeDirectory(), PREFERENCES_FILE));
		}
		return instance;
	}

	/**
	 * Preferences kept in the given file.
	 */
	public LicenseManager2(File file) {
		this.file = file;
		this.preferences = load();
	}

	private static File homeDirectory() {
		if (ConfigKey.HOME_DIRECTORY.isSet()) {
			return new File(ConfigKey.HOME_DIRECTORY.getValue());
		}
		return new File(System.getProperty("user.home"), ".solrirel");
	}

	@Override
	public synchronized LicensePreferences getPreferences() {
		return preferences;
	}

	/**
	 * Changes the preferences and saves them. A change of the number locale or of the fraction
	 * digits is announced with {@link StoreKey#NUMBER_FORMAT_PREFERENCES_UPDATED}.
	 */
	@Override
	public void applyPreferences(Consumer<LicensePreferences> preferencesUpdater) {
		boolean numberFormatChanged;
		synchronized (this) {
			Object locale = preferences.getNumberLocale();
			Object digits = preferences.getFractionDigits();
			preferencesUpdater.accept(preferences);
			numberFormatChanged = !Objects.equals(locale, preferences.getNumberLocale())
					|| !Objects.equals(digits, preferences.getFractionDigits());
			save(preferences);
		}
		if (numberFormatChanged) {
			SimpleEventBus.getInstance().report(StoreKey.NUMBER_FORMAT_PREFERENCES_UPDATED, preferences);
		}
	}

	private LicensePreferences load() {
		if (file.isFile()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				LicensePreferences loaded = gson.fromJson(reader, LicensePreferences.class);
				if (loaded != null) {
					return loaded;
				}
			} catch (IOException | JsonParseException e) {
				ErrorReporter.logError("Could not read the preferences in " + file, e);
			}
			return new LicensePreferences();
		}
		File legacyFile = new File(file.getParentFile(), LEGACY_PREFERENCES_FILE);
		if (legacyFile.isFile()) {
			return migrate(legacyFile);
		}
		return new LicensePreferences();
	}

	private LicensePreferences migrate(File legacyFile) {
		Properties legacyProperties = new Properties();
		try (Reader reader = Files.newBufferedReader(legacyFile.toPath(), StandardCharsets.ISO_8859_1)) {
			legacyProperties.load(reader);
		} catch (IOException e) {
			ErrorReporter.logError("Could not read the old preferences in " + legacyFile, e);
			return new LicensePreferences();
		}
		LicensePreferences migrated = new LicensePreferences();
		new LegacyPreferencesMigrator(migrated, legacyProperties).migrate();
		// The migrator sets every entry it could not take over to null; written without nulls and
		// read back, those entries get their default values.
		LicensePreferences result = gson.fromJson(gson.toJson(migrated), LicensePreferences.class);
		save(result);
		return result;
	}

	private void save(LicensePreferences toSave) {
		try {
			file.getParentFile().mkdirs();
			File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
			try (Writer writer = Files.newBufferedWriter(temporary.toPath(), StandardCharsets.UTF_8)) {
				gson.toJson(toSave, writer);
			}
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			ErrorReporter.logError("Could not save the preferences in " + file, e);
		}
	}
}
