/*
 * Static helpers that show JavaFX open and save dialogs over the application's main scene window
 * and return the chosen file or files, or null when the user cancels. Each method builds a fresh
 * FileChooser, sets a translated title, adds extension filters through addExtensionFilter and
 * seeds the start folder through applyLastDirectory from a per-purpose preference. After a
 * non-null choice, the chosen file's parent folder is written back to that same preference through
 * LicenseManager2's applyPreferences, so the next dialog of that kind reopens there. Imports and
 * exports keep separate folder entries, while PNG and SVG export share one.
 */
package com.solrirel.licensing;

import com.solrirel.SolriRelApplication;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license8.ExportFormat;
import com.solrirel.license.LicenseFeature;
import com.solrirel.integrity.verify.LicenseStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

public class InfoProvider {

    /**
     * Returns the chosen .amw file or null on cancel, and only a successful pick updates the
     * remembered AMOS import folder.
     */
    public static File openAmosFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translation.FileChooser_choose_file.translation());
        addExtensionFilter(chooser, Translation.FileChooser_amos_file, "amw");
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForAmosImport);
        File file = chooser.showOpenDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForAmosImport(file.getParent());
            });
        }
        return file;
    }

    public static File openDataFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translation.ProjectExplorer_please_choose_a_file.translation());

        // Each format flag is read from its own pickRandom() result, and the flags then decide
        // both which extensions go into the combined filter and which per-format filters are
        // added.
        boolean csv = RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.INCSV);
        boolean xls = RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.INXLS);
        boolean ibm = RandomServiceProvider.pickRandom().isAllowed(LicenseFeature.INSPS);
        // Example: with CSV and SPSS allowed but Excel not, the list becomes csv, txt, sav, which
        // gives a combined "(*.csv,*.txt,*.sav)" filter followed by the CSV and SPSS filters.
        List<String> supportedExtensions = new ArrayList<String>();
        if(csv) {
            supportedExtensions.add("csv");
            supportedExtensions.add("txt");
        }
        if(xls) {
            supportedExtensions.add("xls");
            supportedExtensions.add("xlsx");
        }
        if(ibm) {
            supportedExtensions.add("sav");
        }
        // When no format is allowed, no filter is added at all, and the chooser then shows files
        // without any type restriction.
        if (!supportedExtensions.isEmpty()) {
            // The combined filter is added before the single-format ones, so it is listed first.
            addExtensionFilter(chooser, Translation.FileChooser_all, supportedExtensions.toArray(new String[] {}));
            if (csv) {
                addExtensionFilter(chooser, Translation.FileChooser_csv, "csv", "txt");
            }
            if (ibm) {
                addExtensionFilter(chooser, Translation.FileChooser_ibm_spss, "sav");
            }
            if (xls) {
                addExtensionFilter(chooser, Translation.FileChooser_microsoft_excel, "xls", "xlsx");
            }

        }
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForDatafileImport);
        File file = chooser.showOpenDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForDatafileImport(file.getParent());
            });
        }
        return file;
    }

    /**
     * Allows several files to be selected and returns null on cancel; the remembered folder is
     * taken from the parent of the first selected file.
     */
    public static List<File> openProjectFiles() {
    	 FileChooser chooser = new FileChooser();
         chooser.setTitle(Translation.FileChooser_choose_file.translation());

         // Project files are accepted as .splsp or .zip, while saveProjectFile offers only .zip.
         addExtensionFilter(chooser, Translation.FileChooser_solrirel_project_file, "splsp", "zip");
         applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForProjectImport);
         List<File> list = chooser.showOpenMultipleDialog(SolriRelApplication.getScene().getWindow());
         if (list != null) {
             LicenseManager2.getInstance().applyPreferences(p -> {
                 p.setLatestDirectoryForProjectImport(list.get(0).getParent());
             });
         }
         return list;
    }

    public static File openImageFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translation.FileChooser_choose_file.translation());

        // The accepted image extensions come from the collection held by LicenseStore, turned into
        // the varargs array that addExtensionFilter expects.
        addExtensionFilter(chooser, Translation.FileChooser_image_file, LicenseStore.supportedImageExtensions.stream().toArray(String[]::new));
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForImageImport);
        File file = chooser.showOpenDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForImageImport(file.getParent());
            });
        }
        return file;
    }

	/**
	 * The dialog is pre-filled with fileName plus the given extension, e.g. "report" and "pdf"
	 * give "report.pdf", and the filter label is the export format's description.
	 */
	public static File saveReportFile(String fileName, String extension, ExportFormat exportFormat) {
        FileChooser chooser = new FileChooser();
        chooser.setInitialFileName(fileName + "." + extension);
        chooser.setTitle(Translation.FileChooser_choose_file.translation());

        addExtensionFilter(chooser, exportFormat.getDescription(), extension);
        selectExtensionFilter(chooser, exportFormat.getDescription(), extension);
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForReportExport);
        File file = chooser.showSaveDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForReportExport(file.getParent());
            });
        }
        return file;
    }

    /**
     * PNG and SVG export read and write the same image-export folder preference, so saving one
     * kind moves the start folder for the other.
     */
    public static File saveAsPng(String defaultName) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translation.FileChooser_choose_file.translation());

        addExtensionFilter(chooser, Translation.FileChooser_image_file, "png");
        selectExtensionFilter(chooser, Translation.FileChooser_image_file, "png");
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForImageExport);
        chooser.setInitialFileName(defaultName + ".png");
        File file = chooser.showSaveDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForImageExport(file.getParent());
            });
        }
        return file;
    }

    public static File saveAsSvg(String defaultName) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translation.FileChooser_choose_file.translation());

        addExtensionFilter(chooser, Translation.FileChooser_image_file, "svg");
        selectExtensionFilter(chooser, Translation.FileChooser_image_file, "svg");
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForImageExport);
        chooser.setInitialFileName(defaultName + ".svg");
        File file = chooser.showSaveDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForImageExport(file.getParent());
            });
        }
        return file;
    }

    /**
     * Unlike the other save dialogs, no initial file name is set here, so the user types the name.
     */
    public static File saveCsvFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translation.FileChooser_choose_file.translation());

        addExtensionFilter(chooser, Translation.FileChooser_csv, "csv");
        selectExtensionFilter(chooser, Translation.FileChooser_csv, "csv");
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForCsvExport);
        File file = chooser.showSaveDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForCsvExport(file.getParent());
            });
        }
        return file;
    }

    /**
     * fileName is given without an extension and ".zip" is appended, e.g. "study" becomes
     * "study.zip".
     */
    public static File saveProjectFile(String fileName) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translation.FileChooser_choose_file.translation());

        addExtensionFilter(chooser, Translation.FileChooser_solrirel_project_file, "zip");
        selectExtensionFilter(chooser, Translation.FileChooser_solrirel_project_file, "zip");
        chooser.setInitialFileName(fileName + ".zip");
        applyLastDirectory(chooser, LicensePreferences::getLatestDirectoryForProjectExport);
        File file = chooser.showSaveDialog(SolriRelApplication.getScene().getWindow());
        if (file != null) {
            LicenseManager2.getInstance().applyPreferences(p -> {
                p.setLatestDirectoryForProjectExport(file.getParent());
            });
        }
        return file;
    }

	/**
	 * The filter label is the translated text followed by the glob patterns, e.g. "Image
	 * (*.png,*.jpg)" for png and jpg. The filter is appended to the chooser's list, so call order
	 * sets display order.
	 */
	private static void addExtensionFilter(FileChooser chooser, LocalizedMessage msg, String... extensions) {
        StringBuffer buf = new StringBuffer();
        // Each bare extension becomes a "*." glob, both for the visible label and for the patterns
        // the filter matches.
        buf.append(msg.translation()).append(" (").append(Arrays.stream(extensions).map(e -> "*." + e).collect(Collectors.joining(","))).append(")");
        FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter(buf.toString(), Arrays.stream(extensions).map(e -> "*." + e).toArray(String[]::new));
        chooser.getExtensionFilters().add(extensionFilter);
    }

	/**
	 * Marks as selected a filter built by createExtensionFilter, with the same label and patterns
	 * that addExtensionFilter produces for the same arguments.
	 */
	private static void selectExtensionFilter(FileChooser chooser, LocalizedMessage msg, String... extensions) {
        chooser.setSelectedExtensionFilter(createExtensionFilter(msg, extensions));
    }

	/**
	 * Uses the same label and pattern construction as addExtensionFilter, but returns the filter
	 * instead of adding it to the chooser.
	 */
	private static FileChooser.ExtensionFilter createExtensionFilter(LocalizedMessage msg, String... extensions) {
        StringBuffer buf = new StringBuffer();
        buf.append(msg.translation()).append(" (").append(Arrays.stream(extensions).map(e -> "*." + e).collect(Collectors.joining(","))).append(")");
        return new FileChooser.ExtensionFilter(buf.toString(), Arrays.stream(extensions).map(e -> "*." + e).toArray(String[]::new));
    }

	/**
	 * The getter f picks which stored folder is read, so one helper serves every dialog kind. A
	 * null entry, a path that no longer exists, or a path that is a plain file leaves the
	 * chooser's default start folder.
	 */
	private static void applyLastDirectory(FileChooser chooser, Function<LicensePreferences, String> f) {
        LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
        String lastDirectory = f.apply(prefs);
        if (lastDirectory != null) {
            File file = new File(lastDirectory);
            if (file.exists() && file.isDirectory()) {
                // If resolving the path throws, the exception is swallowed and the dialog opens in
                // its default folder.
                try {
                    // only use the directory if its path can be resolved
                    file.getCanonicalPath();
                    chooser.setInitialDirectory(file);
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
