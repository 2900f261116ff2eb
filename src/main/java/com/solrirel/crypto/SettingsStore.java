/*
 * Loads and saves settings kept in files that sit next to a given file, named by adding an
 * extension to its path. Reading prefers the current JSON file. If that file is missing or
 * unreadable, the legacy XML file is read and migrated; failing both, the given default is
 * returned. App settings migrated from the legacy form are analysed against the given file, which
 * is itself the data file, and then saved. Saving app settings also writes an OK file holding the
 * case count and the covariance flag, and loadCaseStats can rebuild that file or trigger the
 * migration first. Errors are logged or reported instead of thrown, so callers see null or
 * defaults.
 */
package com.solrirel.crypto;

import com.solrirel.api.legacy.settings.LegacyAppSettings;
import com.solrirel.api.resources.OkFileContent;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.client.ApplicationMain2;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ProgressListener;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client2.SettingsFile;
import com.solrirel.licensing.client2.XmlBinder;
import com.solrirel.ui.data.common.ListWriter;
import com.solrirel.util.core.io.TextFiles;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SettingsStore {

    /**
     * The legacy file is deleted only after the current file has parsed, so a broken current file
     * still leaves the legacy data to migrate from; migrateOrLoad itself writes nothing, so any
     * saving after a migration is up to the transformer.
     */
    private static <E, F> E migrateOrLoad(File xmlFile, Class<E> currentClass, Class<F> legacyClass, Function<F, E> transformer, E current) {
        E prefs = SettingsStore.<E>loadCurrentFile(xmlFile, currentClass);
        if (prefs != null) {
            //Current settings were loaded, so delete the old XML settings file
            File legacyFile = resolveFile(xmlFile, SettingsFile.LEGACY_SETTINGS);
            if (legacyFile != null) {
                // deleteQuietly does not throw if the file is missing or cannot be removed.
                FileUtils.deleteQuietly(legacyFile);
            }
            return prefs;
        } else {
            //Try to read old XML settings file, and if that works, migrate settings
            F oldPrefs = SettingsStore.<F>loadLegacyFile(xmlFile, legacyClass);
            if (oldPrefs != null) {
                return transformer.apply(oldPrefs);
            } else {
                //Nothing found? Fall back to the given defaults
                return current;
            }
        }
    }

    private static void writeSettingsFile(File xmlFile, Object settings) {
        File settingsFile = resolveFile(xmlFile, SettingsFile.SETTINGS);
        try {
            if (!settingsFile.exists()) {
                settingsFile.createNewFile();
            }
            byte[] content = JsonUtils.toJsonBytes(settings);
            Files.write(settingsFile.toPath(), content);
        } catch (Throwable ex) {
            // Nothing is rethrown, so a failed save leaves whatever file was there before and the
            // caller cannot tell.
            ErrorReporter.report("PREFS-SAVE-1", ex, xmlFile.getAbsolutePath(), settingsFile.getAbsolutePath());
        }
    }

    public static OkFileContent loadCaseStats(File xmlFile) {
        File okFile = resolveFile(xmlFile, SettingsFile.OK);
        // Runs only when there is no OK file, no current settings, but a legacy file. Migrating
        // goes through analyse and saveAppSettings, which writes the OK file, so the exists check
        // below can then succeed.
        if (!okFile.exists() && !resolveFile(xmlFile, SettingsFile.SETTINGS).exists() && resolveFile(xmlFile, SettingsFile.LEGACY_SETTINGS).exists()) {
            // settings of the older form are taken over first, and the data file analysed with them
            loadAppSettings(xmlFile);
        }
        OkFileContent content;
        if (okFile.exists()) {
            try {
                var okContent = FileUtils.readFileToString(okFile, Charset.forName("UTF-8"));
                // A blank OK file is rebuilt from the stored settings and read again. If the
                // settings are incomplete the rebuild deletes the file, so the second call finds
                // none and returns null; otherwise it finds non-blank JSON, so the recursion stops
                // after one level.
                if (StringUtils.trimToNull(okContent) == null) {
                    saveCaseStatsFromSettings(xmlFile);
                    content = loadCaseStats(xmlFile);
                } else {
                    content = JsonUtils.readJsonFile(okFile, OkFileContent.class);
                }
            } catch (Throwable ex) {
                // Read and parse errors are not logged here; the caller just gets null.
                content = null;
            }
        } else {
            content = null;
        }
        return content;
    }

    public static AppSettings loadAppSettings(File xmlFile) {
        // Only the legacy path runs analyse, with xmlFile passed as the data file; a fresh
        // AppSettings is the fallback when neither file loads.
        return SettingsStore.<AppSettings, LegacyAppSettings>migrateOrLoad(xmlFile, AppSettings.class, LegacyAppSettings.class, legacy -> analyse(xmlFile, AppSettings.migrateFrom(legacy)), new AppSettings());
    }

    /**
     * Settings taken over from the older form: the data file is read with them and its indicators
     * and cases worked out and its groups evaluated, a group on a column the file lacks dropped, as the setup's update does; they are then stored in the current form.
     */
    private static AppSettings analyse(File dataFile, AppSettings settings) {
        try {
            // The data file is parsed with the separator, escape sign, locale and missing-value
            // marker from the migrated settings and the charset detected from the file, with no
            // progress reporting.
            List<ZentitleProvider> items = new CsvTableSource(dataFile, new SimpleObjectProperty<>(settings.getEscapeSign()), new SimpleObjectProperty<>(settings.getLocale()),
                    new SimpleObjectProperty<>(settings.getSeparator()), new SimpleStringProperty(settings.getMissingValue()),
                    new SimpleObjectProperty<>(TextFiles.detectCharset(dataFile))).read(new ProgressListener.NoOpProgressListener());
            ListWriter.write(settings, items);
            ApplicationMain2.evaluateGroups(settings, items);
            // Saving comes last so the stored file holds the results of both steps.
            // saveAppSettings reloads settings through loadAppSettings, and that reload finds the
            // current file just written instead of migrating again.
            saveAppSettings(dataFile, settings);
        } catch (RuntimeException ex) {
            ErrorReporter.logError(ex);
        }
        return settings;
    }

    private static <E> E loadLegacyFile(File xmlFile, Class<E> clazz) {
        File legacyFile = resolveFile(xmlFile, SettingsFile.LEGACY_SETTINGS);
        E obj;
        if (legacyFile != null && legacyFile.exists()) {
            try {
                InputStream inputStream = FileUtils.openInputStream(legacyFile);
                obj = XmlBinder.readXml(inputStream, clazz);
            } catch (Throwable ex) {
                obj = null;
            }
        } else {
            obj = null;
        }
        return obj;
    }

    public static ModelFileSettings loadPreferences(File xmlFile) {
        // The legacy class has the same simple name, hence the qualified name; model settings are
        // migrated without the data-file analysis used for app settings.
        return SettingsStore.<ModelFileSettings, com.solrirel.api.legacy.settings.ModelFileSettings>migrateOrLoad(xmlFile, ModelFileSettings.class, com.solrirel.api.legacy.settings.ModelFileSettings.class, ModelFileSettings::migrateFrom, new ModelFileSettings());
    }

    private static <E> E loadCurrentFile(File xmlFile, Class<E> clazz) {
        File settingsFile = resolveFile(xmlFile, SettingsFile.SETTINGS);
        E obj;
        if (settingsFile.exists()) {
            try {
                obj = JsonUtils.readJsonFile(settingsFile, clazz);
            } catch (Throwable ex) {
                ErrorReporter.logError(ex);
                obj = null;
            }
        } else {
            obj = null;
        }
        return obj;
    }

    public static void saveAppSettings(File xmlFile, AppSettings settings) {
        writeSettingsFile(xmlFile, settings);
        // The OK file is built from settings reloaded from disk, not from the argument, so it
        // matches what was just written, or the older file if that write failed.
        saveCaseStatsFromSettings(xmlFile);
    }

    public static void savePreferences(File xmlFile, ModelFileSettings preferences) {
        writeSettingsFile(xmlFile, preferences);
    }

    //Sibling file: the given file's path plus the settings file's extension
    private static File resolveFile(File xmlFile, SettingsFile settingsFile) {
        // A data file /data/a.csv and an extension "ext" give /data/a.csv.ext; the absolute path
        // is used, so a relative input still resolves to one place.
        return new File(String.format("%s.%s", xmlFile.getAbsolutePath(), settingsFile.getExtension()));
    }

    private static void saveCaseStatsFromSettings(File xmlFile) {
        AppSettings settings = loadAppSettings(xmlFile);
        File okFile = resolveFile(xmlFile, SettingsFile.OK);
        try {
            // Incomplete settings remove the OK file so no stale case count remains; the result of
            // delete is not checked.
            if (settings != null && settings.isComplete()) {
                if (!okFile.exists()) {
                    okFile.createNewFile();
                }
                byte[] content = JsonUtils.toJsonBytes(new OkFileContent(settings.getNumberOfCases(), settings.isCovarianceData()));
                Files.write(okFile.toPath(), content);
            } else {
                okFile.delete();
            }
        } catch (Throwable any) {
            ErrorReporter.logError(any);
        }
    }
}
